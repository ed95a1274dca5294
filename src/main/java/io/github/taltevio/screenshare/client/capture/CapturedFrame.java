package io.github.taltevio.screenshare.client.capture;

/**
 * One captured picture.
 *
 * @param argb width * height pixels, row by row from the top left
 */
public record CapturedFrame(int width, int height, int[] argb) {
}
