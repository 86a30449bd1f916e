package com.server.cn.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.Surface;

import com.server.cn.config.LConfig;

/**
 * Mirrors the screen into the encoder's input surface through the MediaProjection the user granted.
 */
public class MediaProjectionUtils {
    private final Context context;
    private final MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    public MediaProjectionUtils(Context context, int resultCode, Intent data) {
        this.context = context;
        mediaProjection = context.getSystemService(MediaProjectionManager.class).getMediaProjection(resultCode, data);
        // Android 14 refuses a virtual display until a callback is registered.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, CaptureService.handler);
    }

    /**
     * A projection makes only one virtual display, so after a restart the display is resized and
     * given the new encoder's surface.
     */
    public void setSurface(Surface surface) {
        int width = (int) (LConfig.vedioWidth * LConfig.encodeScale);
        int height = (int) (LConfig.vedioHeight * LConfig.encodeScale);
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (virtualDisplay == null) {
            virtualDisplay = mediaProjection.createVirtualDisplay("push", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        } else {
            virtualDisplay.resize(width, height, dpi);
            virtualDisplay.setSurface(surface);
        }
    }
}
