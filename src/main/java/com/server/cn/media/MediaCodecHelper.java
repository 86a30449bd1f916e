/*
 * Scans the platform's regular codec list in its listed order and returns the first encoder that
 * accepts a MIME type. It can also skip names starting with OMX.google. or c2.android., and
 * encoders that lack a given profile. Both public finders share one private loop, and null means
 * nothing matched.
 */
package com.server.cn.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Picks the device's encoder for a MIME type.
 */
public class MediaCodecHelper {

    public static MediaCodecInfo findFirstEncoder(String mime) {
        return findEncoder(mime, false, -1);
    }

    /**
     * Passes over the platform's software encoders and, unless requiredProfile is -1, encoders
     * that list no such profile for mime.
     */
    public static MediaCodecInfo findProbableSafeEncoder(String mime, int requiredProfile) {
        return findEncoder(mime, true, requiredProfile);
    }

    /**
     * Filters apply in the order type, name, profile. For example, with OMX.google.h264.encoder, a
     * Main-only vendor AVC encoder and a High vendor AVC encoder listed in that order, a safe
     * search requiring High returns the third.
     */
    private static MediaCodecInfo findEncoder(String mime, boolean safe, int requiredProfile) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || !supportsType(info, mime)) continue;
            if (safe && (info.getName().startsWith("OMX.google.") || info.getName().startsWith("c2.android."))) continue;
            if (requiredProfile != -1 && !hasProfile(info, mime, requiredProfile)) continue;
            return info;
        }
        return null;
    }

    private static boolean supportsType(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) return true;
        }
        return false;
    }

    private static boolean hasProfile(MediaCodecInfo info, String mime, int profile) {
        for (MediaCodecInfo.CodecProfileLevel profileLevel : info.getCapabilitiesForType(mime).profileLevels) {
            if (profileLevel.profile == profile) return true;
        }
        return false;
    }
}
