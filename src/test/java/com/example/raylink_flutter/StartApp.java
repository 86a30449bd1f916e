/*
 * Runs the whole app once under Robolectric for inspection and asserts nothing. It registers one
 * AVC encoder, grants consent and feeds three encoder outputs. It prints what reached
 * RayStreamServer and the displays present, then turns to landscape and prints the restarted
 * encoder's size.
 */
package com.example.raylink_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Display;

import com.server.cn.jni.RayStreamServer;
import com.server.cn.service.CaptureService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Starts the app with Robolectric as its host, playing the phone's part, and prints what it streams.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Phone.reset();
        Phone.addEncoder(Phone.ENCODER, MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        ServiceController<CaptureService> service = Phone.launch(true);
        MediaCodec encoder = Phone.encoder(1);
        // StreamingTest expects a config buffer to be joined to the following key frame as one
        // send, so three buffers give at least two sends to wait for.
        Phone.draw(encoder, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, new byte[]{0, 0, 0, 1, 103});
        Phone.draw(encoder, MediaCodec.BUFFER_FLAG_KEY_FRAME, new byte[]{0, 0, 0, 1, 101, 1, 2});
        Phone.draw(encoder, 0, new byte[]{0, 0, 0, 1, 65, 3});
        Phone.await(() -> RayStreamServer.sentData.size() >= 2);
        for (int i = 0; i < RayStreamServer.sentData.size(); i++) {
            System.out.println("sent " + RayStreamServer.sentData.get(i).length + " bytes, key frame " + RayStreamServer.sentKeyFrames.get(i));
        }
        for (Display display : RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplays()) {
            System.out.println("display " + display.getName() + " " + display.getWidth() + "x" + display.getHeight());
        }
        Phone.turn(service, "+land");
        // Idling the main looper for 500 ms lets work posted to it after the turn run, and the
        // second encoder waits on that work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Phone.encoder(2);
        MediaFormat format = Phone.Encoders.configured.get(1);
        System.out.println("after the turn: encoder " + format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT));
        service.destroy();
    }
}
