/*
 * Creates a named display by calling the hidden static createDisplay on
 * android.view.SurfaceControl through reflection, rethrowing any failure as RuntimeException.
 */
package com.server.cn.media;

import android.os.IBinder;

/**
 * Reaches the framework's hidden android.view.SurfaceControl display calls by reflection.
 */
public class SurfaceControl {

    public static IBinder createDisplay(String name, boolean secure) {
        try {
            return (IBinder) android.view.SurfaceControl.class.getMethod("createDisplay", String.class, boolean.class).invoke(null, name, secure);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
