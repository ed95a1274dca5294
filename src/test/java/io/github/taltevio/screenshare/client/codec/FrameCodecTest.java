/*
 * Runs single-colour pictures through FrameEncoder and FrameDecoder. The first encode is a
 * keyframe carrying all tiles, and an unchanged picture encodes to null. Later pictures carry only
 * the tiles that differ. The decoder has a canvas only after a keyframe of the current size, so a
 * delta before it, or of another size, is refused and leaves no canvas.
 */
package io.github.taltevio.screenshare.client.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.taltevio.screenshare.client.capture.CapturedFrame;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FrameCodecTest {

    private static CapturedFrame picture(int width, int height, int argb) {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, argb);
        return new CapturedFrame(width, height, pixels);
    }

    @Test
    void onlyChangedTilesAreSentAfterTheKeyframe() throws IOException {
        FrameEncoder encoder = new FrameEncoder(160, 90);
        EncodedFrame first = encoder.encode(picture(160, 90, 0xFF204060));
        assertTrue(first.keyframe());
        assertEquals(6, first.tileCount());
        assertNull(encoder.encode(picture(160, 90, 0xFF204060)), "nothing changed");

        CapturedFrame changed = picture(160, 90, 0xFF204060);
        // Only the pixel at (150, 70) changes, and it lies in the last of the six tiles, index 5.
        changed.argb()[70 * 160 + 150] = 0xFFFFFFFF;
        EncodedFrame delta = encoder.encode(changed);
        assertFalse(delta.keyframe());
        assertArrayEquals(new int[] {5}, delta.tileIndices());
        assertEquals(1, delta.frameId());

        // A picture of another size is scaled to the broadcast size: a 2x larger one averages down.
        EncodedFrame scaled = encoder.encode(picture(320, 180, 0xFF808080));
        assertEquals(160, scaled.width());
        // Each 2x2 block of 0xFF808080 averages to the same colour, so the first scaled pixel is
        // unchanged.
        assertEquals(0xFF808080, encoder.scaledPixels()[0]);
        encoder.requestKeyframe();
        // This picture matches the last one and would not give a keyframe on its own, so
        // requestKeyframe is what forces a full picture here.
        assertTrue(encoder.encode(picture(320, 180, 0xFF808080)).keyframe());
    }

    @Test
    void theDecoderWaitsForAKeyframeAtEverySize() throws IOException {
        FrameEncoder encoder = new FrameEncoder(128, 64);
        EncodedFrame key = encoder.encode(picture(128, 64, 0xFF00FF00));
        EncodedFrame delta = encoder.encode(picture(128, 64, 0xFFFF0000));
        FrameDecoder decoder = new FrameDecoder();
        // A delta that arrives before any keyframe is refused and creates no canvas.
        assertFalse(decoder.apply(delta));
        assertNull(decoder.canvas());
        assertTrue(decoder.apply(key));
        assertTrue(decoder.apply(delta));
        // The pixel checked is the centre one, (64, 32), at index 32 * 128 + 64, and red is
        // checked with a margin because JPEG is lossy.
        int red = decoder.canvas()[32 * 128 + 64];
        assertTrue((red >> 16 & 0xFF) > 200 && (red >> 8 & 0xFF) < 50, Integer.toHexString(red));

        // The size changes to 64x64 while keyframe is false, so the decoder drops its canvas
        // instead of patching the wrong size.
        EncodedFrame resized = new EncodedFrame(9, 0, 64, 64, false, delta.tileIndices(), delta.atlasJpeg());
        assertFalse(decoder.apply(resized));
        assertNull(decoder.canvas());
    }
}
