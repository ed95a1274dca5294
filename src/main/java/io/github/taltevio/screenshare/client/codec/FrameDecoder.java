/*
 * Keeps one row-major ARGB canvas across frames and patches each incoming frame's JPEG atlas onto
 * it, tile by tile. apply drops delta frames until a keyframe has been seen and reallocates the
 * canvas whenever the frame size changes. It then decodes the atlas through JpegCodec and copies
 * atlas slot i to the tile position named by tileIndices[i]. canvas() exposes the picture only
 * after a keyframe has been applied, and reset() makes apply wait for the next keyframe again.
 */
package io.github.taltevio.screenshare.client.codec;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Applies the {@link EncodedFrame}s back onto the canvas.
 */
public class FrameDecoder
{
    private int[] canvas = new int[0];
    private int width;
    private int height;
    private boolean hasKeyframe;

    /**
     * @return true when the frame was applied and the canvas now holds it.
     */
    public boolean apply(EncodedFrame frame) throws IOException
    {
        if (!hasKeyframe && !frame.keyframe())
        {
            // Nothing on screen to patch up yet. Wait for a sync point.
            return false;
        }

        // The canvas is one int-indexed array of width * height pixels, so a pixel count beyond
        // Integer.MAX_VALUE is rejected instead of overflowing.
        if (frame.width() <= 0 || frame.height() <= 0 || (long) frame.width() * frame.height() > Integer.MAX_VALUE)
        {
            throw new IOException("Invalid frame size " + frame.width() + "x" + frame.height());
        }

        // The first frame always lands here, because width and height start at 0.
        if (width != frame.width() || height != frame.height())
        {
            width = frame.width();
            height = frame.height();
            canvas = new int[width * height];
            // The blank canvas holds no picture until this keyframe decodes.
            hasKeyframe = false;

            if (!frame.keyframe())
            {
                return false;
            }
        }

        JpegCodec.Decoded atlas = JpegCodec.decode(frame.atlasJpeg());
        int tilesX = ceilDiv(width, FrameEncoder.TILE_SIZE);
        int tileCount = tilesX * ceilDiv(height, FrameEncoder.TILE_SIZE);
        // Slot i sits at column i % atlasColumns, row i / atlasColumns; with 5 tiles in a
        // 192-pixel-wide atlas, slot 4 is at column 1, row 1.
        int atlasColumns = Math.max(1, atlas.width() / FrameEncoder.TILE_SIZE);

        int[] tiles = frame.tileIndices();
        for (int i = 0; i < tiles.length; i++)
        {
            int tile = tiles[i];
            // Out-of-range indices, slots outside the atlas and empty tiles are skipped rather
            // than thrown.
            if (tile < 0 || tile >= tileCount) continue;
            int dstX = (tile % tilesX) * FrameEncoder.TILE_SIZE;
            int dstY = (tile / tilesX) * FrameEncoder.TILE_SIZE;
            // Edge tiles are clipped: at width 100, tilesX is 2 and tile 1 starts at x 64, copying
            // only 36 columns.
            int tileWidth = Math.min(FrameEncoder.TILE_SIZE, width - dstX);
            int tileHeight = Math.min(FrameEncoder.TILE_SIZE, height - dstY);
            if (tileWidth <= 0 || tileHeight <= 0) continue;

            int srcX = (i % atlasColumns) * FrameEncoder.TILE_SIZE;
            int srcY = (i / atlasColumns) * FrameEncoder.TILE_SIZE;
            if (srcX + tileWidth > atlas.width() || srcY + tileHeight > atlas.height()) continue;

            for (int y = 0; y < tileHeight; y++)
            {
                System.arraycopy(atlas.argb(), (srcY + y) * atlas.width() + srcX, canvas, (dstY + y) * width + dstX, tileWidth);
            }
        }

        // A frame counts as applied even if every tile was skipped.
        hasKeyframe = true;
        return true;
    }

    /**
     * The reconstructed frame, row-major ARGB, or null until the first keyframe has arrived.
     */
    public @Nullable int[] canvas()
    {
        return hasKeyframe ? canvas : null;
    }

    public int width()
    {
        return width;
    }

    public int height()
    {
        return height;
    }

    public void reset()
    {
        // Size and canvas contents are kept; only a new keyframe makes canvas() non-null again.
        hasKeyframe = false;
    }

    private static int ceilDiv(int value, int divisor)
    {
        return (value + divisor - 1) / divisor;
    }
}
