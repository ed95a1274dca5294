package io.github.taltevio.screenshare.client.capture;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the pixels of a whole screen through AWT's Robot.
 */
public class ScreenCapturer implements AutoCloseable {

    private @Nullable Robot robot;
    private Rectangle bounds = new Rectangle();

    /**
     * Headless AWT has no screens to read, whatever the system underneath offers.
     */
    public boolean isSupported() {
        return !GraphicsEnvironment.isHeadless();
    }

    /**
     * Every screen, the primary one first on most systems; empty when capturing is not supported.
     */
    public List<CaptureSource> listSources() {
        List<CaptureSource> sources = new ArrayList<>();
        if (!isSupported()) return sources;
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            sources.add(new CaptureSource("screen " + device.getIDstring(), device));
        }
        return sources;
    }

    public void start(CaptureSource source) throws CaptureException {
        try {
            robot = new Robot(source.device());
        } catch (AWTException | SecurityException e) {
            throw new CaptureException("Could not capture " + source.title() + ": " + e.getMessage());
        }
        // The bounds are read once: a screen resized while sharing keeps its first size.
        bounds = source.device().getDefaultConfiguration().getBounds();
    }

    /**
     * Robot has no notion of a new picture, so every call reads the screen as it is now; null only
     * before start.
     */
    public @Nullable CapturedFrame grabFrame() {
        Robot active = robot;
        if (active == null) return null;
        BufferedImage image = active.createScreenCapture(bounds);
        int width = image.getWidth();
        int height = image.getHeight();
        return new CapturedFrame(width, height, image.getRGB(0, 0, width, height, null, 0, width));
    }

    @Override
    public void close() {
        robot = null;
    }
}
