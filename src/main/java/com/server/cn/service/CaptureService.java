/*
 * Runs capture as a foreground service. onStartCommand posts a low-importance notification,
 * records the real screen size in LConfig, builds a MediaProjectionUtils from the consent result
 * MainActivity passed, and starts CaptureRecord. Configuration changes forward the new real size
 * to the running record, and onDestroy interrupts it. The static main-looper handler is shared so
 * that projection callbacks run on the main thread.
 */
package com.server.cn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;

import com.server.cn.config.LConfig;
import com.server.cn.media.CaptureRecord;

/**
 * The foreground service that holds the screen projection and runs CaptureRecord on it.
 */
public class CaptureService extends Service {
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_DATA = "data";
    private static final String CHANNEL_ID = "capture";
    public static Handler handler = new Handler(Looper.getMainLooper());
    private CaptureRecord captureRecord;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen capture", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Screen capture")
                .build();
        // The media-projection foreground service type can only be passed from Q on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
        Point size = realSize();
        // Set before the projection and record are built, since MediaProjectionUtils sizes the
        // virtual display from vedioWidth and vedioHeight times encodeScale.
        LConfig.vedioWidth = LConfig.screenW = size.x;
        LConfig.vedioHeight = LConfig.screenH = size.y;
        captureRecord = new CaptureRecord(new MediaProjectionUtils(this, intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent.getParcelableExtra(EXTRA_DATA)));
        captureRecord.start();
        // A killed service is not restarted, because a restart would arrive without the consent
        // extras.
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Null until onStartCommand has run, so earlier configuration changes are ignored.
        if (captureRecord != null) {
            Point size = realSize();
            captureRecord.onChangeSize(size.x, size.y);
        }
    }

    @Override
    public void onDestroy() {
        if (captureRecord != null) captureRecord.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Point realSize() {
        Point size = new Point();
        getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        return size;
    }
}
