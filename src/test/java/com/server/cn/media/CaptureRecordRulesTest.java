/*
 * Checks the encoder choice, the format rules and the failure fallbacks that streaming depends on.
 * Each test starts from Phone.reset and registers only the encoders it needs. Encoder choice calls
 * MediaCodecHelper directly. The other tests start a CaptureRecord on a granted projection and
 * read back the formats, parameter updates and releases recorded by Phone's shadows.
 */
package com.server.cn.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.example.raylink_flutter.Phone;
import com.server.cn.config.LConfig;
import com.server.cn.jni.RayStreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/** The rules and error paths the streaming jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CaptureRecordRulesTest {
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC;

    @Before
    public void setUp() {
        Phone.reset();
    }

    @Test
    public void encoderChoice() {
        Phone.addEncoder("OMX.google.h264.encoder", AVC, CodecProfileLevel.AVCProfileHigh);
        Phone.addEncoder("c2.vendor.avc.main", AVC, CodecProfileLevel.AVCProfileMain);
        Phone.addEncoder("c2.vendor.avc.high", AVC, CodecProfileLevel.AVCProfileHigh);
        Phone.addEncoder("c2.android.hevc.encoder", HEVC, CodecProfileLevel.HEVCProfileMain);
        // The plain finder takes the first listed AVC encoder despite its OMX.google. name. The
        // safe finder skips it, and when High is required it also passes over the Main-only
        // encoder.
        assertEquals("OMX.google.h264.encoder", MediaCodecHelper.findFirstEncoder(AVC).getName());
        assertEquals("c2.vendor.avc.main", MediaCodecHelper.findProbableSafeEncoder(AVC, -1).getName());
        assertEquals("c2.vendor.avc.high", MediaCodecHelper.findProbableSafeEncoder(AVC, CodecProfileLevel.AVCProfileHigh).getName());
        // The only HEVC encoder has a c2.android. name, so the safe search finds nothing.
        assertNull(MediaCodecHelper.findProbableSafeEncoder(HEVC, -1));
    }

    @Test
    public void formatRules() throws Exception {
        Phone.addEncoder(Phone.ENCODER, AVC, CodecProfileLevel.AVCProfileHigh);
        Phone.addEncoder("c2.vendor.hevc.encoder", HEVC, CodecProfileLevel.HEVCProfileMain);
        // With 1080P on, a 470x320 screen is expected to yield a 1920x1080 High-profile format,
        // and an interval of 5 is expected to be written as 300.
        LConfig.isUse1080P = true;
        LConfig.iFrameInterval = 5;
        CaptureRecord record = Phone.capture(470, 320);
        Phone.encoder(1);
        record.interrupt();
        MediaFormat format = Phone.Encoders.configured.get(0);
        assertEquals(1920, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1080, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(300, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        assertEquals(CodecProfileLevel.AVCProfileHigh, format.getInteger(MediaFormat.KEY_PROFILE));
        LConfig.useH265 = true;
        record = Phone.capture(470, 320);
        Phone.encoder(2);
        record.interrupt();
        // With H.265 chosen, the format carries no profile key.
        assertFalse(Phone.Encoders.configured.get(1).containsKey(MediaFormat.KEY_PROFILE));
    }

    @Test
    public void failingSetupRetriesOnceAtHalfScale() throws Exception {
        Phone.addEncoder(Phone.ENCODER, AVC, CodecProfileLevel.AVCProfileHigh);
        // Adding the same name again replaces its codec config with one whose configure always
        // throws, so every setup fails.
        ShadowMediaCodec.addEncoder(Phone.ENCODER, new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("no encoder");
            }
        }));
        Phone.capture(640, 360);
        Phone.await(() -> LConfig.encodeScale < 0.5f);
        Thread.sleep(100);
        // Scale is expected to fall from 1.0 to 0.5 on the first failure and to 0.25 after the
        // single retry. Both failed codecs are released, and RayStreamServer hears one parameter
        // update.
        assertEquals(0.25f, LConfig.encodeScale, 0f);
        assertEquals(1, RayStreamServer.videoParamsUpdates);
        assertEquals(2, Phone.Encoders.released.size());
    }

    @Test
    public void unsupportedScaledSizeFallsBackToTheFullSize() throws Exception {
        Phone.addEncoder(Phone.ENCODER, AVC, CodecProfileLevel.AVCProfileHigh);
        LConfig.encodeScale = 0.5f;
        // The test expects half scale to be abandoned here for scale 1.0, configuring the full
        // 16000 width.
        CaptureRecord record = Phone.capture(16000, 16000);
        Phone.encoder(1);
        record.interrupt();
        assertEquals(1.0f, LConfig.encodeScale, 0f);
        assertEquals(16000, Phone.Encoders.configured.get(0).getInteger(MediaFormat.KEY_WIDTH));
    }
}
