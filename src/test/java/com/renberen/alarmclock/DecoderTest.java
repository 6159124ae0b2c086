/*
 * Plain JVM unit tests, with no Robolectric runner, for the decoder helpers and the native ad
 * options. They check the order and bounds of bit reading, and the character-set guess from byte
 * statistics and from hints. They also cover perspective transforms and their inverse, the bit
 * count and structured-append flag of a decode result, and that built ad options keep their
 * defaults and ignore later builder changes.
 */
package com.renberen.alarmclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import app.ads.api.NativeAdOptions;
import app.decoder.BitSource;
import app.decoder.DecodeResult;
import app.decoder.DetectionResult;
import app.decoder.PerspectiveTransform;
import app.decoder.TextEncodingDetector;
import video.VideoOptions;

/**
 * The carried-along decoder helpers and native ad options; plain JVM code.
 */
public class DecoderTest {

    @Test
    public void bitSourceReadsMostSignificantFirstAcrossByteBoundaries() {
        // The source holds the bits 10110011 01011100 11111111, 24 in all.
        BitSource source = new BitSource(new byte[]{(byte) 0b10110011, (byte) 0b01011100, (byte) 0xFF});

        assertEquals(0b101, source.readBits(3));
        // The next seven bits are the five left in the first byte, 10011, followed by the top two
        // of the second byte, 01, which gives 1001101.
        assertEquals(0b1001101, source.readBits(7));
        // Ten bits have been read, so the cursor sits two bits into byte 1, with 24 - 10 = 14 bits
        // available.
        assertEquals(1, source.getByteOffset());
        assertEquals(2, source.getBitOffset());
        assertEquals(14, source.available());
        // These are the last six bits of byte 1, 011100, followed by all eight ones of byte 2.
        assertEquals(0b01110011111111, source.readBits(14));
        // No bits are left, so even a one-bit read is rejected.
        assertThrows(IllegalArgumentException.class, () -> source.readBits(1));
    }

    @Test
    public void encodingGuessesFollowTheByteStatistics() {
        assertEquals("UTF8", TextEncodingDetector.detectEncoding("héllo".getBytes(StandardCharsets.UTF_8), null));
        assertEquals("ISO8859_1", TextEncodingDetector.detectEncoding("café".getBytes(StandardCharsets.ISO_8859_1), null));
        assertEquals("SJIS", TextEncodingDetector.detectEncoding("日本語".getBytes(Charset.forName("Shift_JIS")), null));
        // Text that is pure ASCII is expected back as ISO8859_1, not UTF8.
        assertEquals("ISO8859_1", TextEncodingDetector.detectEncoding("plain".getBytes(StandardCharsets.US_ASCII), null));
        assertEquals("SJIS", TextEncodingDetector.detectEncoding(new byte[0], null));
        // A CHARACTER_SET hint is returned as given and takes precedence over the byte statistics.
        assertEquals("UTF-16", TextEncodingDetector.detectEncoding(new byte[]{(byte) 0xE9},
                Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-16")));
    }

    @Test
    public void perspectiveTransformMapsTheUnitSquareOntoAQuadrilateralAndBack() {
        float[] points = {0, 0, 1, 0, 1, 1, 0, 1, 0.5f, 0.5f};
        // Mapping the unit square onto itself is the identity, so all five points, the centre
        // included, stay where they are.
        PerspectiveTransform.squareToQuadrilateral(0, 0, 1, 0, 1, 1, 0, 1).transformPoints(points);
        assertArrayEquals(new float[]{0, 0, 1, 0, 1, 1, 0, 1, 0.5f, 0.5f}, points, 1e-6f);

        float[] corners = {0, 0, 1, 0, 1, 1, 0, 1};
        // The source corners, taken in the order (0,0), (1,0), (1,1), (0,1), land on the target
        // corners in the same order.
        PerspectiveTransform.quadrilateralToQuadrilateral(0, 0, 1, 0, 1, 1, 0, 1,
                10, 10, 20, 10, 25, 30, 5, 30).transformPoints(corners);
        assertArrayEquals(new float[]{10, 10, 20, 10, 25, 30, 5, 30}, corners, 1e-3f);

        // The inverse mapping from that quadrilateral brings the moved corners back onto the unit
        // square, to within 1e-4.
        PerspectiveTransform.quadrilateralToSquare(10, 10, 20, 10, 25, 30, 5, 30).transformPoints(corners);
        assertArrayEquals(new float[]{0, 0, 1, 0, 1, 1, 0, 1}, corners, 1e-4f);
    }

    @Test
    public void decodeResultCountsEveryRawBitAndNeedsBothStructuredAppendValues() {
        DecodeResult plain = new DecodeResult(new byte[26], "text", null, "M");
        // 26 raw bytes make 26 × 8 = 208 bits.
        assertEquals(208, plain.getNumBits());
        assertFalse(plain.hasStructuredAppend());
        // With no raw bytes at all, the count is zero bits.
        assertEquals(0, new DecodeResult(null, "", null, "L").getNumBits());
        // With a second value of -1 the flag stays off, while a second value of 0 turns it on.
        assertFalse(new DecodeResult(null, "", null, "L", 2, -1).hasStructuredAppend());
        assertTrue(new DecodeResult(null, "", null, "L", 2, 0).hasStructuredAppend());

        ResultPoint[] points = {new ResultPoint(1, 2)};
        // The detection result hands back the very array it was given.
        assertSame(points, new DetectionResult(new BitMatrix(21), points).getPoints());
    }

    @Test
    public void nativeAdOptionsKeepTheirDefaultsAndAreASnapshotOfTheBuilder() {
        NativeAdOptions.Builder builder = new NativeAdOptions.Builder();
        // Built before any setter is called, so it holds the builder's defaults.
        NativeAdOptions defaults = builder.build();
        assertEquals(1, defaults.getAdChoicesPlacement());
        assertEquals(-1, defaults.getImageOrientation());
        assertEquals(null, defaults.getVideoOptions());

        VideoOptions video = new VideoOptions();
        NativeAdOptions set = builder.setAdChoicesPlacement(3).setMediaAspectRatio(2).setStartMuted(true)
                .setRequestMultipleImages(true).setReturnUrlsForImageAssets(true).setVideoOptions(video).build();
        // Changing the builder after build must not reach the options already built. The checks
        // below read 3 from set and still 1 from defaults.
        builder.setAdChoicesPlacement(0);

        assertEquals(3, set.getAdChoicesPlacement());
        assertEquals(2, set.getMediaAspectRatio());
        assertTrue(set.getStartMuted() && set.getRequestMultipleImages() && set.getReturnUrlsForImageAssets());
        assertSame(video, set.getVideoOptions());
        assertEquals(1, defaults.getAdChoicesPlacement());
    }
}
