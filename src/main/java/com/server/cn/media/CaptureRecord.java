/*
 * Screen capture encoder that streams the projected screen. start() spawns one worker thread,
 * which builds a MediaCodec encoder through initEncoder, hands its input surface to
 * MediaProjectionUtils, then drains the encoded output and forwards each buffer to
 * RayStreamServer.sendAvData. Keyframes are sent with the last codec-config buffer placed in front
 * of them. A size change from onChangeSize schedules a debounced restart (interrupt, then start)
 * 500 ms later, while bitrate changes and keyframe requests go straight to the running codec as
 * parameters. Encoder creation, parameter changes, restart and teardown synchronize on the static
 * encoderLock, and the drain loop reads mEncoder without taking it.
 */
package com.server.cn.media;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Range;
import android.view.Surface;

import com.alibaba.fastjson.JSON;
import com.rayvision.core.log.L;
import com.server.cn.config.LConfig;
import com.server.cn.jni.RayStreamServer;
import com.server.cn.service.CaptureService;
import com.server.cn.service.MediaProjectionUtils;

import java.nio.ByteBuffer;

/**
 * Encodes the projected screen through a MediaCodec input surface and pushes each encoded buffer
 * to RayStreamServer. Encoder creation, keyframe requests, restarts and teardown all synchronize
 * on encoderLock.
 */
public class CaptureRecord {
    private static final String TAG = "[录制视频]";
    /**
     * Receives the encoder's input surface once the codec has started, so projected frames become
     * encoder input.
     */
    private final MediaProjectionUtils mMediaProjectionUtils;

    public CaptureRecord(MediaProjectionUtils mMediaProjectionUtils) {
        this.mMediaProjectionUtils = mMediaProjectionUtils;
    }
    /**
     * Null whenever no encoder is running; initEncoder's early return and both exit checks in the
     * drain loop key off this field.
     */
    private MediaCodec mEncoder;
    /**
     * Created from the encoder after configure and before start, and released at the end of
     * stopEncoder.
     */
    private Surface mSurface;


    private void log(String log) {
        L.i(TAG, log);
    }

    /**
     * The encoded size is the configured size times encodeScale, truncated by the int cast:
     * 1280x720 at 0.5 gives 640x360. isUse1080P replaces it with a fixed size that ignores the
     * scale. The profile and level arguments are written only for AVC.
     */
    private MediaFormat initFormat(int profile, int profileLevel) {

        String vcodec = LConfig.useH265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        log("vedioWidth=" + LConfig.vedioWidth + "  vedioHeight=" + LConfig.vedioHeight + " encodeScale=" + LConfig.encodeScale);
        MediaFormat videoFormat = MediaFormat.createVideoFormat(vcodec, (int) (LConfig.vedioWidth * LConfig.encodeScale), (int) (LConfig.vedioHeight * LConfig.encodeScale));
        // Only a width strictly greater than the height counts as landscape, so a square source
        // gets 1080x1920.
        if (LConfig.isUse1080P) {
            if (LConfig.vedioWidth > LConfig.vedioHeight) {
                videoFormat = MediaFormat.createVideoFormat(vcodec, 1920, 1080);
            } else {
                videoFormat = MediaFormat.createVideoFormat(vcodec, 1080, 1920);
            }
        }
        //设置视频参数
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // LConfig.bit is in kbps and the codec wants bps, so 4000 becomes 4,000,000; the string
        // key "max-bitrate" is set to the same value.
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, LConfig.bit * 1000);
        videoFormat.setInteger("max-bitrate", LConfig.bit * 1000);
        log("bit=" + LConfig.bit + "  fps=" + LConfig.fps);
        // Intervals below 10 are replaced by 300 and written back into LConfig, so every later
        // encoder also gets 300.
        if (LConfig.iFrameInterval < 10) LConfig.iFrameInterval = 300;
        log("iFrameInterval=" + LConfig.iFrameInterval);

        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, LConfig.fps);
        // KEY_MAX_FPS_TO_ENCODER exists only from API 29, hence the version gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            videoFormat.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, LConfig.fps);
        }

        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, LConfig.iFrameInterval);
        // The value is in microseconds: when the surface gets no new frame for 100 ms, the encoder
        // repeats the previous one, so output keeps flowing on a static screen.
        videoFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000L);
        if (!LConfig.useH265) {
            log("format profile = " + profile + " level=" + profileLevel);
            videoFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
            videoFormat.setInteger(MediaFormat.KEY_LEVEL, profileLevel);
        }
        // KEY_VIDEO_QP_P_MAX exists only from API 31; 51 is the highest QP in H.264 and H.265. The
        // next line repeats the same cap under a vendor-named string key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            videoFormat.setInteger(MediaFormat.KEY_VIDEO_QP_P_MAX, 51);
        }
        videoFormat.setInteger("vendor.qti-ext-enc-qp-range.qp-p-max", 51);
        //内部刷新频率
        videoFormat.setInteger(MediaFormat.KEY_INTRA_REFRESH_PERIOD, 30 * LConfig.fps);

        return videoFormat;
    }

    /**
     * Static, so every instance and any outside caller share this one monitor.
     */
    public static final Object encoderLock = new Object();

    /**
     * Returns at once while an encoder exists. If no encoder is found, one device model falls back
     * to a software AVC codec by name; otherwise it returns with mEncoder still null, and the
     * drain loop then exits on its first check. The MediaCodec API requires the order configure,
     * createInputSurface, start.
     */
    private void initEncoder() {
        synchronized (encoderLock) {
            try {
                if (mEncoder != null) return;
                log("init mEncoder   useH265=" + LConfig.useH265);
                String mMime = LConfig.useH265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
                MediaCodecInfo mediaCodecInfo;
                if (LConfig.useH265) {
                    mediaCodecInfo = MediaCodecHelper.findProbableSafeEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, -1);
                } else
                    mediaCodecInfo = MediaCodecHelper.findFirstEncoder(mMime);
                String mediaCodecInfoName = null;
                if (mediaCodecInfo != null) {
                    mediaCodecInfoName = mediaCodecInfo.getName();
                } else {
                    log("init mEncoder error");
                    if (Build.MODEL.equals("PFUM10") && !LConfig.useH265)
                        mediaCodecInfoName = "OMX.google.h264.encoder";
                    else
                        return;
                }
                // These locals carry the capability probe's decisions; while the flags stay false,
                // the values from initFormat are left untouched.
                int profile = 0;
                int profileLevel = 0;
                boolean setLevel = false;
                boolean setProfile = false;
                boolean setBitrateModeCBR = false;
                // The probe has its own catch, so an exception is only logged and creation goes on
                // with whatever flags were set before it.
                try {

                if (mediaCodecInfo != null) {
                    MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(mMime);
                    if (codecCapabilities != null) {
                        boolean isSupportedProfileLevel = false;
                        if (codecCapabilities.profileLevels != null) {
                            MediaCodecInfo.CodecProfileLevel fallbackProfileLevel = null;
                            // Each advertised pair is logged. Later entries overwrite earlier
                            // ones, so the fallback ends up as the last entry whose profile value
                            // is below 10; the test on the next line sets the flag.
                            for (MediaCodecInfo.CodecProfileLevel advertisedProfileLevel : codecCapabilities.profileLevels) {
                                log("支持  profile=" + advertisedProfileLevel.profile + " level=" + advertisedProfileLevel.level);
                                if (advertisedProfileLevel.profile < 10) {
                                    fallbackProfileLevel = advertisedProfileLevel;
                                }
                                if (advertisedProfileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh || MediaCodecInfo.CodecProfileLevel.HEVCProfileMain < advertisedProfileLevel.level) {
                                    isSupportedProfileLevel = true;
                                }
                            }
                            // The fallback is forced only when no entry set the flag and a
                            // fallback exists; its level is capped at the value of
                            // HEVCProfileMain.
                            if (!isSupportedProfileLevel && fallbackProfileLevel != null) {
                                log("设置  profile=" + fallbackProfileLevel.profile + " level=" + fallbackProfileLevel.level);
                                setProfile = true;
                                profile = fallbackProfileLevel.profile;
                                setLevel = true;
                                profileLevel = Math.min(MediaCodecInfo.CodecProfileLevel.HEVCProfileMain, fallbackProfileLevel.level);
                            } else {
                                profileLevel = 0;
                                profile = 0;
                            }
                        } else {
                            profileLevel = 0;
                            profile = 0;
                        }

                            MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecCapabilities.getEncoderCapabilities();
                            // When CBR is supported, KEY_BITRATE_MODE is set to CBR after the
                            // format is built; otherwise the codec keeps its default mode.
                            boolean bitrateModeCBR = encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

                        if (bitrateModeCBR) {
                            log("设置CBR模式 ");
                            setBitrateModeCBR = true;
                        } else {
                            log("不支持设置 编码模式 ");
                        }
                        final MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();

                        if (videoCapabilities != null) {
                            // These ranges are only logged; only the isSizeSupported result below
                            // changes the outcome.
                            final Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
                            final Range<Integer> supportedFrameRates = videoCapabilities.getSupportedFrameRates();
                            final Range<Integer> supportedWidths = videoCapabilities.getSupportedWidths();
                            final Range<Integer> supportedHeights = videoCapabilities.getSupportedHeights();
                            L.i(TAG, "support bitrate range = " + bitrateRange.toString());
                            L.i(TAG, "support frameRates range = " + supportedFrameRates.toString());
                            L.i(TAG, "support widths range = " + supportedWidths.toString());
                            L.i(TAG, "support heights range = " + supportedHeights.toString());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                L.i(TAG, "support performancePoints range = " + JSON.toJSONString(videoCapabilities.getSupportedPerformancePoints()));
                            }
                            // Checks the scaled size, for example 1920x1080 at a scale of 0.75,
                            // which gives 1440x810.
                            boolean isSupported = videoCapabilities.isSizeSupported((int) (LConfig.vedioWidth * LConfig.encodeScale), (int) (LConfig.vedioHeight * LConfig.encodeScale));
                            L.i(TAG, "support widths size = " + isSupported);
                            // An unsupported scaled size resets encodeScale to 1.0, and the encoder
                            // is built at the full size. 1080P mode and a scale of exactly 1.0 skip
                            // this check.
                            if (!LConfig.isUse1080P && LConfig.encodeScale != 1.0F && !isSupported) {
                                L.i(TAG, "不支持自定义分辨率 ", (int) (LConfig.vedioWidth * LConfig.encodeScale), (int) (LConfig.vedioHeight * LConfig.encodeScale));
                                LConfig.encodeScale = 1.0F;
                            }
                        }

                    }

                }

                    } catch (Exception e) {
                        L.i(TAG, "SupportedVendorParameters error = ", L.getExceptionString(e));

                    }

                log("mediaCodecInfo name=" + mediaCodecInfoName);
                // An unknown or unusable name throws here, which sends control to the outer catch
                // and its scale-halving retry.
                mEncoder = MediaCodec.createByCodecName(mediaCodecInfoName);

                log("encode name = " + mEncoder.getName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (mEncoder != null) {
                        log("SupportedVendorParameters = " + JSON.toJSONString(mEncoder.getSupportedVendorParameters()));
                    }
                }

                MediaFormat videoFormat;
                // The single codec name matched here gets Main profile and Level 2, and every
                // other codec gets High profile and Level 1. The probe's fallback can still
                // replace both values below.
                if (mediaCodecInfoName.equals("OMX.rk.video_encoder.avc")) {
                    videoFormat = initFormat(MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel2);
                } else {
                    videoFormat = initFormat(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel1);
                }
                // These values are applied after initFormat, so the probe's results override its
                // defaults.
                if (setBitrateModeCBR)
                    videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                if (setLevel) videoFormat.setInteger(MediaFormat.KEY_LEVEL, profileLevel);
                if (setProfile) videoFormat.setInteger(MediaFormat.KEY_PROFILE, profile);

                // No output surface and no crypto are passed, because input arrives through the
                // surface created next, not through byte buffers.
                mEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);


                    log("init mSurface");
                    mSurface = mEncoder.createInputSurface();
                mEncoder.start();
                L.i(TAG, "mEncoder start");
                // The surface is handed over only after start, so projection frames reach an
                // encoder that is already running.
                mMediaProjectionUtils.setSurface(mSurface);

                return;
            } catch (Exception e) {
                // Any failure halves encodeScale and retries while it stays at or above 0.5, so
                // 1.0 gets one retry at 0.5 and the next failure (0.25) stops. The recursive call
                // re-enters encoderLock, which Java monitors allow, and mEncoder is released and
                // nulled first so the retry passes the early return.
                if (mEncoder != null) mEncoder.release();
                mEncoder = null;
                L.i(TAG, "onCaptured error: ", L.getExceptionString(e));
                LConfig.encodeScale = LConfig.encodeScale / 2f;
                if (LConfig.encodeScale >= 0.5f) {
                    // This call runs before each retry, when the halved encodeScale is already
                    // stored in LConfig.
                    RayStreamServer.sendVideoParamsUpdate();
                    initEncoder();
                }
            }

        }
    }

    /**
     * Does nothing when no encoder exists. It runs under the lock, so it never reaches a codec in
     * the middle of teardown. An IllegalStateException from a codec that is not running is logged
     * and swallowed.
     */
    public void requestKeyFrame() {
        synchronized (encoderLock) {

            if (mEncoder != null) {
                try {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0); //通知mcodec产生关键帧
                    mEncoder.setParameters(params);
                } catch (IllegalStateException e) {
                    log("requestKeyFrame failed :" + e.getMessage());
                }
            }
        }
    }

    /**
     * With no encoder, a new size is only stored, and the next initEncoder picks it up. With a
     * running encoder, a changed size is stored and a restart is scheduled; an unchanged size does
     * nothing.
     */
    public void onChangeSize(int w, int h) {
        if (mEncoder == null) {
            log("onChangeSize11 w=" + w + " h=" + h);
            // A change in either width or height is stored.
            if (LConfig.vedioWidth != w || LConfig.vedioHeight != h) {
                LConfig.vedioWidth = w;
                LConfig.vedioHeight = h;
            }
            return;
        }

        if (LConfig.vedioWidth != w || LConfig.vedioHeight != h) {
            LConfig.vedioWidth = w;
            LConfig.vedioHeight = h;
            log("onChangeSize22 w=" + w + " h=" + h);

            // Removing the pending callback first collapses a burst of changes into one restart:
            // changes at 0 ms and 300 ms give a single restart at 800 ms.
            CaptureService.handler.removeCallbacks(runnable);
            CaptureService.handler.postDelayed(runnable, 500);
        }
    }

    /**
     * Kept as one instance so that removeCallbacks can find the pending post by identity.
     */
    private final Runnable runnable = this::restart;

    /**
     * interrupt() and start() run under encoderLock, and stopEncoder re-enters the same lock.
     */
    private void restart() {
        synchronized (encoderLock) {
            log("restart");
            // interrupt clears the thread field, which start needs: with a non-null field, start
            // would do nothing.
            interrupt();
            start();
        }
    }

    /**
     * The worker; start creates a new one only while this is null, so repeated start calls are
     * no-ops.
     */
    private Thread thread;

    public void start() {
        log("-----start----");
        if (thread == null) {
            log("thread start");
            thread = new Thread(() -> {

                MediaCodec.BufferInfo bufferInfo;

                log("准备录屏，推流");

                // Runs on the worker thread, so codec creation and its retries never block the
                // caller of start.
                initEncoder();
                log("开始录屏，推流");

                try {
                    bufferInfo = new MediaCodec.BufferInfo();
                    // With preTs at 0, the first pass through the 5-second check always logs,
                    // counting only that first frame.
                    long preTs = 0;
                    long outVideoDataLen = 0;
                    int outVideoFrameCount = 0;
                    boolean first = true;
                    while (true) {
                        // interrupt() interrupts this thread before a restart starts the next one;
                        // an interrupted thread ends the loop.
                        if (Thread.currentThread().isInterrupted()) break;
                        // The loop dequeues and releases through this local copy and re-reads the
                        // field to notice when stopEncoder has set it to null.
                        MediaCodec encoder = mEncoder;
                        if (encoder == null) {
                            log("1 mEncoder = null");
                            break;
                        }
                        // A timeout of -1 blocks until output is ready; negative results such as
                        // format-change notices skip the inner loop, and the outer loop dequeues
                        // again.
                        int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, -1);

                        if (first) log("第一次进入 outputBufferIndex=" + outputBufferIndex);

                        while (outputBufferIndex >= 0) {
                            if (mEncoder == null) {
                                break;
                            }
                            // The encoded bytes are copied into a fresh array of exactly
                            // bufferInfo.size bytes before the codec buffer is released.
                            ByteBuffer outputBuffer = encoder.getOutputBuffers()[outputBufferIndex];
                            byte[] outData = new byte[bufferInfo.size];
                            outputBuffer.get(outData);
                            //保存pps sps，后面拼接到关键帧前
                            if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {

                                // Each config buffer replaces the previous one, and every later
                                // keyframe is prefixed with it.
                                this.mConfigByte = outData;

                            } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                                //关键帧，在收到关键帧之前必须要收到config_flag
                                byte[] keyframe = new byte[bufferInfo.size + mConfigByte.length];
                                // A 30-byte config buffer and a 50,000-byte keyframe give a
                                // 50,030-byte array, with the config bytes first.
                                System.arraycopy(mConfigByte, 0, keyframe, 0, mConfigByte.length);
                                System.arraycopy(outData, 0, keyframe, mConfigByte.length, outData.length);
                                outVideoDataLen = outVideoDataLen + keyframe.length;
                                outVideoFrameCount++;
                                // Both branches make the same call, and test mode only adds a log
                                // line. The timestamp is wall-clock milliseconds, not
                                // bufferInfo.presentationTimeUs.
                                if (LConfig.isTest) {
                                    L.i2(TAG, "sendAvData   1=--------------- ");
                                    RayStreamServer.sendAvData(keyframe, keyframe.length, true, true, System.currentTimeMillis(), 0);
                                } else {
                                    RayStreamServer.sendAvData(keyframe, keyframe.length, true, true, System.currentTimeMillis(), 0);
                                }


                            } else {
                                //普通帧
                                outVideoDataLen = outVideoDataLen + outData.length;
                                outVideoFrameCount++;
                                if (LConfig.isTest) {
                                    L.i2(TAG, "sendAvData 2= " + outData.length / 1024 + "KB ");
                                    RayStreamServer.sendAvData(outData, outData.length, true, false, System.currentTimeMillis(), 0);
                                } else {
                                    RayStreamServer.sendAvData(outData, outData.length, true, false, System.currentTimeMillis(), 0);
                                }
                            }

                            // If stopEncoder cleared the field during the send, this buffer is not
                            // handed back to the codec and the inner loop ends.
                            if (mEncoder == null) break;
                            if (first) log("第一次帧大小 outData.length=" + outData.length);
                            // Returning the buffer with render false gives it back to the codec,
                            // which would otherwise run out of output buffers.
                            encoder.releaseOutputBuffer(outputBufferIndex, false);
                            outputBuffer.clear();


                            long ts = System.currentTimeMillis();
                            if ((ts - preTs) > 5000) {
                                // Dividing by 5 gives per-second averages: 2,560,000 bytes and 150
                                // frames log 500 KB and 30 fps. The window is checked only once
                                // per buffer, so it can run longer than 5 s.
                                log("5秒流量 data_len = " + outVideoDataLen / 1024 / 5 + "KB " + outVideoFrameCount / 5 + " fps");
                                preTs = ts;
                                outVideoDataLen = 0;
                                outVideoFrameCount = 0;
                            }
                            // A 10 microsecond timeout drains the buffers that are already ready,
                            // then returns to the blocking dequeue at the top.
                            outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10);
                            if (first) {
                                log("第二次帧 outputBufferIndex=" + outputBufferIndex);
                                first = false;
                            }
                        }
                        first = false;

                    }
                } catch (OutOfMemoryError e) {
                    // Each of these catches ends the worker, and the thread field is cleared only
                    // by interrupt, so start creates no new worker until interrupt has run.
                    log("OutOfMemoryError e=" + e.getMessage());
                } catch (IllegalStateException e) {
                    log("IllegalStateException vedio e=" + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    log("vedio e=" + e.getMessage());
                }
                log("vedio end");
            });
            thread.start();
        }
    }

    /**
     * The latest codec-config buffer; it stays null until the first one arrives.
     */
    private byte[] mConfigByte = null;

    /**
     * Token from SurfaceControl.createDisplay in initDisplay; stopEncoder destroys it and clears
     * the field.
     */
    private IBinder display;

    /**
     * Stores the kbps value in LConfig so the next format uses it, and passes the running encoder
     * the bps value, so 2000 becomes 2,000,000.
     */
    public void updateBitrate(int bit) {
        synchronized (encoderLock) {
            LConfig.bit = bit;
            if (mEncoder != null) {
                try {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bit * 1000);
                    mEncoder.setParameters(params);
                } catch (IllegalStateException e) {
                    log("updateBitrate failed :" + e.getMessage());
                }
            }
        }
    }

    /**
     * The thread is interrupted before the encoder is stopped, so the loop sees the interrupt on
     * its next check.
     */
    public void interrupt() {
        log("interrupt");
        if (thread != null) {
            log("thread interrupt");
            thread.interrupt();
            // Clearing the field lets the next start create a fresh worker.
            thread = null;
        }
        stopEncoder();
    }

    /**
     * The encoder is torn down in the order end-of-stream, flush, stop, release. If any step
     * throws, the field is cleared without calling release. Calling this again with nothing
     * running only releases mSurface once more.
     */
    private void stopEncoder() {
        synchronized (encoderLock) {
            if (display != null) {
                RecordUtil.destroyDisplay(display);
                display = null;
            }
            try {
                log("stopEndode start");
                if (mEncoder != null) {
                    // signalEndOfInputStream applies only to surface-input encoders, which is the
                    // kind initEncoder configures.
                    mEncoder.signalEndOfInputStream();
                    mEncoder.flush();
                    mEncoder.stop();
                    mEncoder.release();

                    mEncoder = null;
                    log("stopEndode  stop Encoder  success");
                }
            } catch (Exception e) {
                e.printStackTrace();
                mEncoder = null;
            }
            log("stopEndode end ---");
            if (mSurface != null) {
                mSurface.release();
            }
        }
    }

    /**
     * Creates a virtual display named "push" that maps the full screen rectangle into the scaled
     * video rectangle on the given surface at rotation 0: a 1080x2400 screen at scale 0.5 maps to
     * 540x1200.
     */
    private void initDisplay(Surface surface) {
        display = SurfaceControl.createDisplay("push", true);
        Rect screenRect = new Rect(0, 0, LConfig.screenW, LConfig.screenH);
        Rect videoRect = new Rect(0, 0, (int) (LConfig.vedioWidth * LConfig.encodeScale), (int) (LConfig.vedioHeight * LConfig.encodeScale));
        log("initDisplay outVedioWidth=" + LConfig.vedioWidth * LConfig.encodeScale + "  outVedioHeight=" + LConfig.vedioHeight * LConfig.encodeScale);
        RecordUtil.setDisplaySurface(display, surface, Surface.ROTATION_0, screenRect, videoRect, 0);
    }


}
