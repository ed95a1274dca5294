/*
 * Encodes a BufferedImage to JPEG in memory with the first ImageIO writer at fixed quality. It
 * decodes JPEG bytes to a row-major pixel array, trying ImageIO first and then Minecraft's
 * NativeImage. The first successful decoder is logged once per run. When both decoders fail, the
 * IOException carries the byte count, the leading bytes in hex and whether a JPEG start marker is
 * present.
 */
package io.github.taltevio.screenshare.client.codec;

import com.mojang.blaze3d.platform.NativeImage;

import io.github.taltevio.screenshare.VoiceChatScreenShare;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * JPEG encode and decode.
 *
 * <p>Decoding tries ImageIO first and falls back to Minecraft's own decoder when ImageIO can't read
 * the image. Encoding uses the first JPEG writer ImageIO offers.
 */
public final class JpegCodec
{
    private static final float QUALITY = 0.75f;

    /**
     * volatile so a flag set on one decoding thread is seen by the others.
     */
    private static volatile boolean reportedPath;

    /**
     * This setting is JVM-wide and runs once, on class load, before any encode or decode.
     */
    static
    {
        // Bypass the disk cache.
        ImageIO.setUseCache(false);
    }

    /**
     * Decoded pixels, row-major.
     */
    public record Decoded(int width, int height, int[] argb) {}

    private JpegCodec() {}

    public static byte[] encode(BufferedImage image) throws IOException
    {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext())
        {
            throw new IOException("No JPEG encoder available in this Java runtime");
        }

        ImageWriter writer = writers.next();
        try
        {
            ImageWriteParam params = writer.getDefaultWriteParam();
            // ImageWriteParam accepts a compression quality only in explicit mode; otherwise
            // setCompressionQuality throws.
            params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            params.setCompressionQuality(QUALITY);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the stream flushes it into bytes before toByteArray reads them.
            try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(bytes))
            {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(image, null, null), params);
            }
            return bytes.toByteArray();
        }
        finally
        {
            // Releases the writer whether the write succeeded or threw.
            writer.dispose();
        }
    }

    public static Decoded decode(byte[] jpeg) throws IOException
    {
        if (jpeg.length == 0)
        {
            throw new IOException("Empty image");
        }

        Decoded viaImageIo = tryImageIo(jpeg);
        if (viaImageIo != null)
        {
            report("ImageIO");
            return viaImageIo;
        }

        Decoded viaNativeImage = tryNativeImage(jpeg);
        if (viaNativeImage != null)
        {
            report("Minecraft's own decoder");
            return viaNativeImage;
        }

        throw new IOException("Neither decoder could read " + describe(jpeg));
    }

    private static Decoded tryImageIo(byte[] jpeg)
    {
        try
        {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            // ImageIO.read returns null when no reader recognises the data, and that counts as a
            // failure.
            if (image == null) return null;

            int width = image.getWidth();
            int height = image.getHeight();
            int[] argb = new int[width * height];
            image.getRGB(0, 0, width, height, argb, 0, width);
            return new Decoded(width, height, argb);
        }
        catch (IOException | RuntimeException e)
        {
            // Failures are swallowed so decode can try the next path and report one summary.
            return null;
        }
    }

    private static Decoded tryNativeImage(byte[] jpeg)
    {
        // try-with-resources closes the native image when the block exits.
        try (NativeImage image = NativeImage.read(jpeg))
        {
            return new Decoded(image.getWidth(), image.getHeight(), image.getPixels());
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    private static void report(String path)
    {
        if (!reportedPath)
        {
            reportedPath = true;
            VoiceChatScreenShare.LOGGER.info("Decoding video with {}", path);
        }
    }

    private static String describe(byte[] jpeg)
    {
        StringBuilder head = new StringBuilder();
        // Hex of up to the first 4 bytes; a 3-byte input gives "FF D8 FF".
        for (int i = 0; i < Math.min(4, jpeg.length); i++)
        {
            head.append(String.format("%02X ", jpeg[i]));
        }

        // FF D8 is the JPEG start marker; it tells a failing decoder apart from bytes that aren't JPEG at all.
        boolean looksLikeJpeg = jpeg.length > 2 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8;
        // For example: "1200 bytes starting FF D8 FF E0 (a valid JPEG header, so the decoder is
        // the problem)".
        return jpeg.length + " bytes starting " + head.toString().trim()
                + (looksLikeJpeg ? " (a valid JPEG header, so the decoder is the problem)" : " (not a JPEG header)");
    }
}
