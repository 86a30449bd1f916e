/*
 * Runs the screen-capture consent flow. onCreate launches the system's capture-permission request
 * at once. onActivityResult hands an approved result code and intent to CaptureService as a
 * foreground service, then closes the activity either way.
 */
package com.example.raylink_flutter;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.server.cn.service.CaptureService;

/**
 * Asks the user to let the screen be captured and, on consent, starts CaptureService.
 */
public class MainActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            startForegroundService(new Intent(this, CaptureService.class)
                    .putExtra(CaptureService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(CaptureService.EXTRA_DATA, data));
        }
        // Finishing after every result, refusal included, leaves no screen behind, and a refusal
        // starts no service.
        finish();
    }
}
