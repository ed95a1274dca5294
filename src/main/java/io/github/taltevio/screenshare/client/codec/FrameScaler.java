/*
 * Shrinks an ARGB image by averaging the source block that maps onto each target pixel. When the
 * sizes already match, the input array itself is returned. Otherwise the result is written into
 * one output buffer that is reused across calls, so a later call of the same size overwrites it.
 */
package io.github.taltevio.screenshare.client.codec;

/**
 * Downscales frames with block averaging on the CPU.
 */
public final class FrameScaler
{
    private int[] output = new int[0];

    /**
     * @return the input array unchanged when no scaling is needed.
     */
    public int[] scale(int[] source, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight)
    {
        if (sourceWidth == targetWidth && sourceHeight == targetHeight)
        {
            return source;
        }

        if (output.length != targetWidth * targetHeight)
        {
            output = new int[targetWidth * targetHeight];
        }

        for (int y = 0; y < targetHeight; y++)
        {
            // Integer division maps target pixels to source spans: from 1920 to 640, x 1 covers
            // source 3 to 6. Math.max keeps at least one pixel when enlarging.
            int srcYStart = y * sourceHeight / targetHeight;
            int srcYEnd = Math.max(srcYStart + 1, (y + 1) * sourceHeight / targetHeight);

            for (int x = 0; x < targetWidth; x++)
            {
                int srcXStart = x * sourceWidth / targetWidth;
                int srcXEnd = Math.max(srcXStart + 1, (x + 1) * sourceWidth / targetWidth);

                int red = 0, green = 0, blue = 0, count = 0;
                for (int sy = srcYStart; sy < srcYEnd; sy++)
                {
                    int row = sy * sourceWidth;
                    for (int sx = srcXStart; sx < srcXEnd; sx++)
                    {
                        int pixel = source[row + sx];
                        red += (pixel >> 16) & 0xFF;
                        green += (pixel >> 8) & 0xFF;
                        blue += pixel & 0xFF;
                        count++;
                    }
                }

                // Alpha is forced opaque and any source alpha is dropped.
                output[y * targetWidth + x] = 0xFF000000 | (red / count << 16) | (green / count << 8) | (blue / count);
            }
        }

        return output;
    }
}
