/*
 * Server-side settings read from a properties file in the config directory, falling back to the
 * defaults key by key. load writes a commented file of defaults when none exists, and returns the
 * defaults whole if the file cannot be read. Otherwise it parses each key on its own, so a bad or
 * missing key reverts only that key. The record is immutable, so changed values need a fresh load.
 */
package io.github.taltevio.screenshare;

import io.github.taltevio.screenshare.net.Protocol;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings that belong to the server: the port, whether sharing exists at all, and the limits on broadcasting and watching.
 */
public record ServerConfig(
        boolean enabled,
        boolean groupBroadcastsOnly,
        int port,
        String publicHost,
        int maxHeight,
        int maxSubscriptionsPerViewer) {

    public static ServerConfig defaults() {
        // Enabled, whole-server broadcasts allowed, the protocol's default port, an empty public
        // host, a 1080 pixel height limit and two subscriptions per viewer.
        return new ServerConfig(true, false, Protocol.DEFAULT_PORT, "", 1080, 2);
    }

    public static ServerConfig load(Path configDirectory) {
        Path file = configDirectory.resolve("voice-chat-screen-share.properties");
        ServerConfig defaults = defaults();
        // A first run writes the file so admins have something to edit; the defaults are returned
        // even if that write fails.
        if (!Files.exists(file)) {
            save(file, defaults);
            return defaults;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        } catch (IOException e) {
            VoiceChatScreenShare.LOGGER.error("Could not read {}, using defaults: {}", file, e.getMessage());
            // An unreadable file reverts every setting, not just some of them.
            return defaults;
        }
        return new ServerConfig(
                bool(properties, "enabled", defaults.enabled()),
                bool(properties, "group-broadcasts-only", defaults.groupBroadcastsOnly()),
                integer(properties, "port", defaults.port()),
                properties.getProperty("public-host", defaults.publicHost()).trim(),
                integer(properties, "max-height", defaults.maxHeight()),
                integer(properties, "max-subscriptions-per-viewer", defaults.maxSubscriptionsPerViewer()));
    }

    private static void save(Path file, ServerConfig config) {
        // The %b, %d and %s placeholders are filled in field order, so the written file mirrors
        // the config passed in.
        String contents = """
                # Voice Chat Screen Share

                # Turn the whole mod off. Players keep the mod installed; nothing can be shared.
                enabled=%b

                # Only allow broadcasting to a voice chat group, never to the whole server.
                # Worth considering on public servers: a group is people you chose to talk to.
                group-broadcasts-only=%b

                # Port for the relay that carries video. Must be open, like the voice chat port.
                port=%d

                # Address players should connect to. Leave empty to use the one they joined on,
                # which is right unless the relay runs on a different machine.
                public-host=%s

                # Largest picture height a player may broadcast: 480, 720 or 1080.
                # Lower this if the server's upload cannot keep up.
                max-height=%d

                # How many broadcasts one player may watch at the same time.
                max-subscriptions-per-viewer=%d
                """.formatted(config.enabled(), config.groupBroadcastsOnly(), config.port(),
                config.publicHost(), config.maxHeight(), config.maxSubscriptionsPerViewer());
        try {
            // Creates the config directory first, since a fresh server may not have one yet.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                writer.write(contents);
            }
        } catch (IOException e) {
            // Write failures are only logged; the caller goes on with its values.
            VoiceChatScreenShare.LOGGER.error("Could not write {}: {}", file, e.getMessage());
        }
    }

    private static boolean bool(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a value such as
        // "yes" turns the setting off instead of falling back to the default.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private static int integer(Properties properties, String key, int fallback) {
        String value = properties.getProperty(key);
        if (value == null) {
            return fallback;
        }
        try {
            // For example, " 25000 " parses to 25000 after trimming, while "25000x" logs a warning
            // and yields the fallback.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            VoiceChatScreenShare.LOGGER.warn("{} is not a number in the config, using {}", key, fallback);
            return fallback;
        }
    }
}
