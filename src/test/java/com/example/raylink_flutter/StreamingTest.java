/*
 * Exercises each streaming behaviour end to end through MainActivity, CaptureService and
 * CaptureRecord. Phone plays the device's encoders, consent and screen frames, and RayStreamServer
 * records what is sent. Each test starts from Phone.reset with one High-profile AVC encoder
 * registered. Tests that start capture end it with service.destroy or record.interrupt so the
 * encoder thread stops.
 */
package com.example.raylink_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Display;

import com.server.cn.config.LConfig;
import com.server.cn.jni.RayStreamServer;
import com.server.cn.media.CaptureRecord;
import com.server.cn.service.CaptureService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

/** Each job once, through the app as it joins itself. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    @Before
    public void setUp() {
        Phone.reset();
        Phone.addEncoder(Phone.ENCODER, MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
    }

    @Test
    public void streamingStartsOnConsent() throws Exception {
        // At the default density this gives a 384x640 real size, so scale 0.5 yields the 192x320
        // encoder and virtual display asserted below.
        RuntimeEnvironment.setQualifiers("w384dp-h640dp");
        LConfig.encodeScale = 0.5f;
        ServiceController<CaptureService> service = Phone.launch(true);
        MediaCodec encoder = Phone.encoder(1);
        MediaFormat format = Phone.Encoders.configured.get(0);
        assertEquals(192, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(320, format.getInteger(MediaFormat.KEY_HEIGHT));
        DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        // The virtual display appears asynchronously, so it is awaited; index 0 is the default
        // display.
        Phone.await(() -> displays.getDisplays().length > 1);
        Display display = displays.getDisplays()[1];
        assertEquals(192, display.getWidth());
        assertEquals(320, display.getHeight());
        Phone.draw(encoder, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, new byte[]{7, 8});
        Phone.draw(encoder, MediaCodec.BUFFER_FLAG_KEY_FRAME, new byte[]{1});
        Phone.draw(encoder, 0, new byte[]{2, 3});
        Phone.await(() -> RayStreamServer.sentData.size() >= 2);
        // The config bytes are prepended to the next key frame and sent as one key-flagged packet:
        // {7,8} then {1} gives {7,8,1}.
        assertArrayEquals(new byte[]{7, 8, 1}, RayStreamServer.sentData.get(0));
        assertTrue(RayStreamServer.sentKeyFrames.get(0));
        assertArrayEquals(new byte[]{2, 3}, RayStreamServer.sentData.get(1));
        assertFalse(RayStreamServer.sentKeyFrames.get(1));
        service.destroy();
    }

    @Test
    public void keyFrameIsRequested() throws Exception {
        CaptureRecord record = Phone.capture(320, 470);
        Phone.encoder(1);
        record.requestKeyFrame();
        // requestKeyFrame reaches the codec through setParameters, which the Encoders shadow
        // records.
        assertTrue(Phone.Encoders.parameters.get(0).containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME));
        record.interrupt();
    }

    @Test
    public void turnRestartsOnceAtTheSwappedSize() throws Exception {
        ServiceController<CaptureService> service = Phone.launch(true);
        Phone.encoder(1);
        // Three quick turns, ending in landscape, must still yield exactly one restart at the last
        // orientation.
        for (String orientation : new String[]{"+land", "+port", "+land"}) {
            Phone.turn(service, orientation);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Phone.encoder(2);
        // The extra sleep gives any further restart time to appear before the configured formats
        // are counted.
        Thread.sleep(200);
        assertEquals(2, Phone.Encoders.configured.size());
        // The default 320x470 portrait size swaps to 470x320.
        assertEquals(470, Phone.Encoders.configured.get(1).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(320, Phone.Encoders.configured.get(1).getInteger(MediaFormat.KEY_HEIGHT));
        // Two displays means the restart reused the existing virtual display instead of creating
        // another.
        assertEquals(2, RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplays().length);
        service.destroy();
    }

    @Test
    public void restartEndsTheOldCaptureThreadMidFrame() throws Exception {
        CaptureRecord record = Phone.capture(320, 470);
        MediaCodec first = Phone.encoder(1);
        Phone.Encoders firstShadow = Shadow.extract(first);
        Phone.await(() -> firstShadow.drainer != null);
        Thread old = firstShadow.drainer;
        Phone.Encoders next;
        // Holding RayStreamServer's class lock blocks the old drain thread inside synchronized
        // sendAvData, so the restart happens while that thread is mid-frame.
        synchronized (RayStreamServer.class) {
            Phone.draw(first, 0, new byte[]{1});
            Phone.await(() -> old.getState() == Thread.State.BLOCKED);
            record.onChangeSize(470, 320);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            next = Shadow.extract(Phone.encoder(2));
            Phone.Encoders started = next;
            Phone.await(() -> started.drainer != null);
        }
        // Once the lock is released, the old thread must finish and exit, and a different thread
        // must drain the new encoder.
        old.join(5000);
        assertFalse(old.isAlive());
        assertNotSame(old, next.drainer);
        record.interrupt();
    }

    @Test
    public void bitrateChangeReachesTheRunningAndTheNextEncoder() throws Exception {
        CaptureRecord record = Phone.capture(320, 470);
        Phone.encoder(1);
        record.updateBitrate(2000);
        // 2000 kbps reaches the running encoder as 2,000,000 bits per second, and the restarted
        // encoder's format keeps it.
        assertEquals(2_000_000, Phone.Encoders.parameters.get(0).getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE));
        record.onChangeSize(470, 320);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Phone.encoder(2);
        assertEquals(2_000_000, Phone.Encoders.configured.get(1).getInteger(MediaFormat.KEY_BIT_RATE));
        record.interrupt();
    }

    @Test
    public void destroyingTheServiceStopsStreaming() throws Exception {
        ServiceController<CaptureService> service = Phone.launch(true);
        MediaCodec codec = Phone.encoder(1);
        Phone.Encoders encoder = Shadow.extract(codec);
        Phone.await(() -> encoder.drainer != null);
        service.destroy();
        // Destroying the service must end the drain thread and release the codec.
        encoder.drainer.join(5000);
        assertFalse(encoder.drainer.isAlive());
        assertTrue(Phone.Encoders.released.contains(codec));
    }

    @Test
    public void refusedConsentStartsNoService() {
        // launch returns null because a refused request starts no service.
        assertNull(Phone.launch(false));
    }
}
