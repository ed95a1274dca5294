package io.github.taltevio.screenshare.client;

import io.github.taltevio.screenshare.VoiceChatScreenShare;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/** Where the pinned broadcast window sits and how wide it is, saved across restarts. */
public final class PinnedWindowSettings {

    /** Narrowest the pinned window may be dragged to. */
    public static final int MIN_WIDTH = 60;

    /** Widest the pinned window may be dragged to. */
    public static final int MAX_WIDTH = 480;

    private static final String FILE = "voice-chat-screen-share-window.properties";

    private static int x = 6;

    /** Top edge in pixels; {@code -1} means "not placed yet", anchored to the bottom instead. */
    private static int y = -1;

    private static int width = 160;
    private static boolean loaded;

    private PinnedWindowSettings() {}

    public static int x() { return x; }

    /** Top edge in pixels, or {@code -1} while the window still follows the bottom edge. */
    public static int y() { return y; }

    public static int width() { return width; }

    /**
     * Negative y is the "not placed" marker.
     */
    public static boolean isPlaced() { return y >= 0; }

    /** Moves the window and remembers where it landed. */
    public static void moveTo(int newX, int newY) {
        x = newX;
        // Clamped to at least 0 so a moved window never reverts to the unplaced state; x is not
        // clamped.
        y = Math.max(0, newY);
        // Writes the file on every drag event.
        save();
    }

    public static void resizeTo(int newWidth) {
        // Clamped: 500 becomes 480, 30 becomes 60.
        width = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, newWidth));
        save();
    }

    public static void load() {
        // Reads the file only once per run, even when register() is called again.
        if (loaded) return;
        loaded = true;

        Path file = path();
        if (!Files.exists(file)) return;

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
            // Missing keys keep their current defaults; a bad number stops reading, so earlier
            // keys stay applied and later ones keep defaults.
            x = Integer.parseInt(properties.getProperty("x", String.valueOf(x)));
            y = Integer.parseInt(properties.getProperty("y", String.valueOf(y)));
            width = Integer.parseInt(properties.getProperty("width", String.valueOf(width)));
        } catch (IOException | NumberFormatException e) {
            VoiceChatScreenShare.LOGGER.warn("Could not read the pinned window position: {}", e.getMessage());
        }
    }

    private static void save() {
        Properties properties = new Properties();
        properties.setProperty("x", String.valueOf(x));
        properties.setProperty("y", String.valueOf(y));
        properties.setProperty("width", String.valueOf(width));

        // Creates the file, or truncates and rewrites it.
        try (Writer writer = Files.newBufferedWriter(path())) {
            properties.store(writer, "Position and size of the pinned broadcast window");
        } catch (IOException e) {
            VoiceChatScreenShare.LOGGER.warn("Could not save the pinned window position: {}", e.getMessage());
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }
}
