package com.server.cn.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native stream server, whose library is not to be had. It sends nothing: it keeps
 * what it is given, where a run or a test can read it back.
 */
public class RayStreamServer {
    public static final List<byte[]> sentData = Collections.synchronizedList(new ArrayList<>());
    public static final List<Boolean> sentKeyFrames = Collections.synchronizedList(new ArrayList<>());
    public static volatile int videoParamsUpdates;

    public static synchronized void sendAvData(byte[] data, int len, boolean isVideo, boolean isKeyFrame, long timeMs, int extra) {
        sentData.add(Arrays.copyOf(data, len));
        sentKeyFrames.add(isKeyFrame);
    }

    public static synchronized void sendVideoParamsUpdate() {
        videoParamsUpdates++;
    }
}
