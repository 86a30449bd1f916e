/*
 * Works on a display token from SurfaceControl.createDisplay. destroyDisplay reaches the hidden
 * static method by reflection, while setDisplaySurface applies surface, projection and layer stack
 * together in one transaction.
 */
package com.server.cn.media;

import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

/**
 * Points a display made by SurfaceControl.createDisplay at a surface, and destroys it.
 */
public class RecordUtil {

    public static void destroyDisplay(IBinder display) {
        try {
            android.view.SurfaceControl.class.getMethod("destroyDisplay", IBinder.class).invoke(null, display);
        } catch (Exception e) {
            // Any reflective failure, including a missing method, is rethrown as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static void setDisplaySurface(IBinder display, Surface surface, int orientation, Rect deviceRect, Rect displayRect, int layerStack) {
        android.view.SurfaceControl.Transaction transaction = new android.view.SurfaceControl.Transaction();
        transaction.setDisplaySurface(display, surface);
        transaction.setDisplayProjection(display, orientation, deviceRect, displayRect);
        transaction.setDisplayLayerStack(display, layerStack);
        transaction.apply();
    }
}
