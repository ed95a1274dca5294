package io.github.taltevio.screenshare.client.capture;

/**
 * Picks the way to capture the screen on this system.
 */
public final class ScreenCapture {

    private ScreenCapture() {
    }

    /**
     * AWT's Robot reads the screen on X11, Windows and macOS alike, so one capturer serves them all.
     */
    public static ScreenCapturer create() {
        return new ScreenCapturer();
    }
}
