package com.example.raylink_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.Surface;

import com.server.cn.config.LConfig;
import com.server.cn.jni.RayStreamServer;
import com.server.cn.media.CaptureRecord;
import com.server.cn.service.CaptureService;
import com.server.cn.service.MediaProjectionUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's part that Robolectric leaves to the caller: the device's encoders, the user's consent
 * to capture the screen, and the frames the screen would draw into the encoder. The start and the
 * tests share it.
 */
public class Phone {
    public static final String ENCODER = "c2.qti.avc.encoder";

    /** Registers an encoder of mime as one of the device's, listing profile at level 4. */
    public static void addEncoder(String name, String mime, int profile) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = profile;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                Encoders.configured.add(format);
            }
        }));
    }

    /** Launches MainActivity and answers its capture request; returns the service it asked for, started. */
    public static ServiceController<CaptureService> launch(boolean consent) {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, token());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return service == null ? null : Robolectric.buildService(CaptureService.class, service).create().startCommand(0, 1);
    }

    /** The result the system's consent dialog hands back: a projection token that answers false, 0 or null. */
    public static Intent token() {
        Class<?> projection;
        try {
            projection = Class.forName("android.media.projection.IMediaProjection");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        IInterface system = (IInterface) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[]{projection}, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            return type == boolean.class ? false : type == int.class ? 0 : null;
        });
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return system;
            }
        };
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /** Waits up to five seconds for done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }

    /** Waits for the nth encoder started since the last reset. */
    public static MediaCodec encoder(int n) throws InterruptedException {
        await(() -> Encoders.started.size() >= n);
        return Encoders.started.get(n - 1);
    }

    /** Starts a CaptureRecord on the granted projection of a screen of the given size. */
    public static CaptureRecord capture(int width, int height) {
        LConfig.vedioWidth = LConfig.screenW = width;
        LConfig.vedioHeight = LConfig.screenH = height;
        CaptureRecord record = new CaptureRecord(new MediaProjectionUtils(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, token()));
        record.start();
        return record;
    }

    /** Turns the screen to the given qualifiers and tells the service, as the system would. */
    public static void turn(ServiceController<CaptureService> service, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        service.get().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    /** Queues a buffer into the encoder as the screen would, with the given flags. */
    public static void draw(MediaCodec encoder, int flags, byte[] bytes) {
        int index = encoder.dequeueInputBuffer(1_000_000);
        encoder.getInputBuffer(index).put(bytes);
        encoder.queueInputBuffer(index, 0, bytes.length, 0, flags);
    }

    /** Clears what the last run left in the static state: the encoders, the stand-in and the settings. */
    public static void reset() {
        LConfig.useH265 = LConfig.isUse1080P = false;
        LConfig.bit = 4000;
        LConfig.iFrameInterval = 300;
        LConfig.encodeScale = 1.0f;
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        Encoders.started.clear();
        Encoders.configured.clear();
        Encoders.parameters.clear();
        Encoders.released.clear();
        RayStreamServer.sentData.clear();
        RayStreamServer.sentKeyFrames.clear();
        RayStreamServer.videoParamsUpdates = 0;
    }

    /** Records what the app does to the device's encoders. */
    @Implements(MediaCodec.class)
    public static class Encoders extends ShadowMediaCodec {
        public static final List<MediaCodec> started = Collections.synchronizedList(new ArrayList<>());
        public static final List<MediaFormat> configured = Collections.synchronizedList(new ArrayList<>());
        public static final List<Bundle> parameters = Collections.synchronizedList(new ArrayList<>());
        public static final List<MediaCodec> released = Collections.synchronizedList(new ArrayList<>());
        public volatile Thread drainer;
        @RealObject
        private MediaCodec codec;

        @Override
        @Implementation
        protected void native_start() {
            super.native_start();
            started.add(codec);
        }

        @Override
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            drainer = Thread.currentThread();
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }

        @Implementation
        protected void setParameters(Bundle params) {
            parameters.add(params);
        }

        @Implementation
        protected void native_release() {
            released.add(codec);
        }
    }
}
