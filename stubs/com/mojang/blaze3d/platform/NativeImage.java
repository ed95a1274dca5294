package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * Stand-in for Blaze3D's image: real pixels, four bytes each in R, G, B, A order, so an int read in
 * native order on a little-endian machine is ABGR. The getters give ARGB.
 */
public class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;
    private final ByteBuffer pixels;

    /**
     * useCalloc is ignored, and allocateDirect always zero-fills, as calloc would in Minecraft.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    }

    /** Decodes PNG or JPEG bytes. */
    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.pixels.putInt((y * image.width + x) * 4, swapRedBlue(decoded.getRGB(x, y)));
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ByteBuffer getPixelBytes() {
        return pixels;
    }

    public int getPixel(int x, int y) {
        return swapRedBlue(pixels.getInt((y * width + x) * 4));
    }

    public int[] getPixels() {
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) argb[i] = swapRedBlue(pixels.getInt(i * 4));
        return argb;
    }

    /**
     * In this stub, close frees nothing and the pixels stay readable; Minecraft's NativeImage
     * frees its native memory and refuses later pixel access.
     */
    @Override
    public void close() {
    }

    private static int swapRedBlue(int colour) {
        return (colour & 0xFF00FF00) | ((colour & 0xFF) << 16) | ((colour >> 16) & 0xFF);
    }
}
