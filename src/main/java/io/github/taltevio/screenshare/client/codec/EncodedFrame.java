package io.github.taltevio.screenshare.client.codec;

/**
 * A frame's pixels condensed to a JPEG atlas.
 *
 * @param frameId        Per-stream id, monotonically increasing.
 * @param timestampMillis Encode time.
 * @param width          Full (scaled, not atlas) width.
 * @param height         Full (scaled, not atlas) height. The receiving end blits the decoded atlas onto its
 *                       canvas to reconstruct the frame.
 * @param keyframe       When true every tile is present; otherwise
 *                       {@linkplain #tileIndices only tiles that changed} are included, and the canvas
 *                       must already hold the previous frame.
 * @param tileIndices    Flat tile indices (see {@link FrameEncoder#TILE_SIZE}), one per atlas slot.
 * @param atlasJpeg      The tiles packed left-to-right, top-to-bottom into one JPEG.
 */
public record EncodedFrame(int frameId, long timestampMillis, int width, int height, boolean keyframe, int[] tileIndices, byte[] atlasJpeg)
{
    public int tileCount()
    {
        return tileIndices.length;
    }

    public int byteSize()
    {
        return atlasJpeg.length + tileIndices.length * 4;
    }
}
