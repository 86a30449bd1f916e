package com.server.cn.config;

/**
 * The capture settings CaptureRecord reads and writes. The sizes stay 0 until CaptureService sets
 * them from the screen.
 */
public class LConfig {
    public static boolean useH265 = false;
    public static boolean isUse1080P = false;
    public static boolean isTest = false;
    public static int vedioWidth;
    public static int vedioHeight;
    public static int screenW;
    public static int screenH;
    // kbps
    public static int bit = 4000;
    public static int fps = 30;
    public static int iFrameInterval = 300;
    public static float encodeScale = 1.0f;
}
