/*
 * Keeps one `DynamicTexture` registered under a fixed id and refills it from ARGB int frames.
 * `update` rebuilds the texture whenever the frame size changes. It then swaps the colour channels
 * into a reusable scratch array, writes them into the native image's pixel buffer and uploads.
 * Once per texture size, it compares the middle pixel against the source and logs the result.
 * `close` releases the id from the texture manager and zeroes the size, and `hasPicture` is true
 * only between a successful resize and the next close.
 */
package io.github.taltevio.screenshare.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import io.github.taltevio.screenshare.VoiceChatScreenShare;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class StreamTexture implements AutoCloseable {

    private final Identifier id;

    private @Nullable DynamicTexture texture;

    private int width;
    private int height;

    /**
     * Scratch buffer reused across frames; it is reallocated only when the pixel count changes.
     */
    private int[] converted = new int[0];
    /**
     * Reset on every resize, so the middle-pixel check runs once for each new texture size.
     */
    private boolean verified;

    public StreamTexture(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    public boolean hasPicture() {
        return texture != null;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public void update(int[] argb, int frameWidth, int frameHeight) {
        if (frameWidth <= 0 || frameHeight <= 0) {
            return;
        }

        // Frames with a non-positive size were rejected above, so `resize` only ever sees a real
        // size.
        if (texture == null || width != frameWidth || height != frameHeight) {
            resize(frameWidth, frameHeight);
        }

        var active = texture;
        // The image can be null, and in that case the frame is skipped without touching the
        // scratch buffer.
        var image = active.getPixels();
        if (image == null) {
            return;
        }

        int pixels = frameWidth * frameHeight;
        if (converted.length != pixels) {
            converted = new int[pixels];
        }

        // Swap the red and blue channels: ARGB in, ABGR as the native image stores it
        for (int i = 0; i < pixels; i++) {
            int colour = argb[i];
            // Worked example: 0xFF112233 keeps 0xFF002200, moves 0x33 up to 0x330000 and brings
            // 0x11 down, giving 0xFF332211. The mask after the shift drops the sign bits that the
            // arithmetic shift copies in from alpha.
            converted[i] = (colour & 0xFF00FF00) | ((colour & 0xFF) << 16) | ((colour >> 16) & 0xFF);
        }

        // The duplicate leaves the image's own buffer position untouched, and native byte order
        // makes each int land in memory the way the native image lays out its pixels. The
        // `Math.min` below keeps the write inside the buffer.
        ByteBuffer bytes = image.getPixelBytes().duplicate().order(ByteOrder.nativeOrder());
        IntBuffer ints = bytes.asIntBuffer();
        ints.put(converted, 0, Math.min(pixels, ints.remaining()));

        // The pixels only reach the GPU on upload, so the write into the image must come first.
        active.upload();
        verifyOnce(image, argb);
    }

    private void verifyOnce(NativeImage image, int[] argb) {
        if (verified) {
            return;
        }
        verified = true;

        // Index of the centre pixel in row-major order: for a 4x2 frame, (2/2)*4 + 4/2 = 6, which
        // is pixel (2, 1) in the image.
        int middle = (height / 2) * width + (width / 2);
        int source = argb[Math.min(middle, argb.length - 1)];
        int stored = image.getPixel(width / 2, height / 2);

        if (source != stored) {
            VoiceChatScreenShare.LOGGER.warn("Pixels are not landing in the texture at {}x{}: source {} stored {}", width, height, String.format("%08X", source), String.format("%08X", stored));
        } else {
            VoiceChatScreenShare.LOGGER.debug("Texture upload verified at {}x{}", width, height);
        }
    }

    private void resize(int frameWidth, int frameHeight) {
        // The old texture is released before the new one is registered under the same id, so the
        // texture manager never holds two textures for it.
        close();

        width = frameWidth;
        height = frameHeight;
        verified = false;
        texture = new DynamicTexture(id::toString, frameWidth, frameHeight, false);
        Minecraft.getInstance().getTextureManager().register(id, texture);
    }

    @Override
    public void close() {
        // Releasing the id and closing the texture only happen once, because the field is cleared
        // afterwards. The size is reset even when there was no texture.
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(id);
            texture.close();
            texture = null;
        }
        width = 0;
        height = 0;
    }
}
