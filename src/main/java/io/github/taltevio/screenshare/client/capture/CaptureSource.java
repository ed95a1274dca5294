package io.github.taltevio.screenshare.client.capture;

import java.awt.GraphicsDevice;

/**
 * One screen that can be shared.
 *
 * @param title what the player sees it called
 * @param device the screen itself
 */
public record CaptureSource(String title, GraphicsDevice device) {
}
