package io.github.taltevio.screenshare.client.codec;

import io.github.taltevio.screenshare.client.capture.CapturedFrame;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Turns raw frames into {@link EncodedFrame}s.
 *
 * <p>Only changed {@linkplain #TILE_SIZE tiles} are sent, packed side by side and compressed as a
 * single JPEG.
 */
public class FrameEncoder
{
    /** Tile edge in pixels. */
    public static final int TILE_SIZE = 64;

    /** Force a full frame this often. */
    private static final int KEYFRAME_INTERVAL = 60;

    private final FrameScaler scaler = new FrameScaler();
    private final int targetWidth;
    private final int targetHeight;
    private final int columns;
    private final int rows;

    /** Hash of each tile last sent, so an identical tile is skipped. */
    private long[] tileHashes;

    /** Scratch atlas buffer, reused frame to frame. */
    private int[] atlas = new int[0];

    /** The most recently encoded frame, after scaling. */
    private int[] lastScaled = new int[0];

    private int frameId;
    private int framesSinceKeyframe = Integer.MAX_VALUE;

    public FrameEncoder(int targetWidth, int targetHeight)
    {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.columns = ceilDiv(targetWidth, TILE_SIZE);
        this.rows = ceilDiv(targetHeight, TILE_SIZE);
        this.tileHashes = new long[columns * rows];
        Arrays.fill(tileHashes, Long.MIN_VALUE);
    }

    /**
     * Sends the next frame as a full keyframe.
     */
    public void requestKeyframe()
    {
        framesSinceKeyframe = Integer.MAX_VALUE;
    }

    /**
     * The frame the last {@link #encode} call scaled.
     */
    public int[] scaledPixels()
    {
        return lastScaled;
    }

    /**
     * @return null when nothing changed since the last frame, in which case there is no
     * point sending anything.
     */
    public @Nullable EncodedFrame encode(CapturedFrame frame) throws IOException
    {
        int[] pixels = scaler.scale(frame.argb(), frame.width(), frame.height(), targetWidth, targetHeight);
        this.lastScaled = pixels;

        boolean keyframe = framesSinceKeyframe >= KEYFRAME_INTERVAL;

        int[] changed = findChangedTiles(pixels, keyframe);
        if (changed.length == 0)
        {
            framesSinceKeyframe++;
            return null;
        }

        byte[] jpeg = compressAtlas(pixels, changed);
        framesSinceKeyframe = keyframe ? 0 : framesSinceKeyframe + 1;

        return new EncodedFrame(frameId++, System.currentTimeMillis(), targetWidth, targetHeight, keyframe, changed, jpeg);
    }

    /**
     * Returns the tiles whose hash differs from the one last sent, or every tile on a keyframe,
     * and records the new hashes.
     */
    private int[] findChangedTiles(int[] pixels, boolean keyframe)
    {
        int[] changed = new int[tileHashes.length];
        int count = 0;

        for (int tile = 0; tile < tileHashes.length; tile++)
        {
            long hash = hashTile(pixels, tile);
            if (keyframe || hash != tileHashes[tile])
            {
                tileHashes[tile] = hash;
                changed[count++] = tile;
            }
        }

        return Arrays.copyOf(changed, count);
    }

    private long hashTile(int[] pixels, int tile)
    {
        int startX = (tile % columns) * TILE_SIZE;
        int startY = (tile / columns) * TILE_SIZE;
        int endX = Math.min(startX + TILE_SIZE, targetWidth);
        int endY = Math.min(startY + TILE_SIZE, targetHeight);

        long hash = 0xcbf29ce484222325L;
        for (int y = startY; y < endY; y++)
        {
            int row = y * targetWidth;
            for (int x = startX; x < endX; x++)
            {
                hash = (hash ^ pixels[row + x]) * 0x100000001b3L;
            }
        }
        return hash;
    }

    /**
     * Packs the changed tiles into a near-square atlas and gives back JPEG bytes.
     */
    private byte[] compressAtlas(int[] pixels, int[] changed) throws IOException
    {
        int atlasColumns = (int) Math.ceil(Math.sqrt(changed.length));
        int atlasRows = ceilDiv(changed.length, atlasColumns);
        int atlasWidth = atlasColumns * TILE_SIZE;
        int atlasHeight = atlasRows * TILE_SIZE;

        if (atlas.length != atlasWidth * atlasHeight)
        {
            atlas = new int[atlasWidth * atlasHeight];
        }
        else
        {
            // Keep the edge filler of a partly-filled atlas from showing the previous frame.
            Arrays.fill(atlas, 0xFF000000);
        }

        for (int i = 0; i < changed.length; i++)
        {
            int tile = changed[i];
            int srcX = (tile % columns) * TILE_SIZE;
            int srcY = (tile / columns) * TILE_SIZE;
            int tileWidth = Math.min(TILE_SIZE, targetWidth - srcX);
            int tileHeight = Math.min(TILE_SIZE, targetHeight - srcY);

            int dstX = (i % atlasColumns) * TILE_SIZE;
            int dstY = (i / atlasColumns) * TILE_SIZE;

            for (int y = 0; y < tileHeight; y++)
            {
                System.arraycopy(pixels, (srcY + y) * targetWidth + srcX, atlas, (dstY + y) * atlasWidth + dstX, tileWidth);
            }
        }

        BufferedImage image = new BufferedImage(atlasWidth, atlasHeight, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, atlasWidth, atlasHeight, atlas, 0, atlasWidth);
        return JpegCodec.encode(image);
    }

    private static int ceilDiv(int value, int divisor)
    {
        return (value + divisor - 1) / divisor;
    }
}
