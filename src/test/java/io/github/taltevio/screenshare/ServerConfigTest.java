/*
 * Checks how ServerConfig reads its properties file. A missing file, a file with nothing set and a
 * path that cannot be read all give the defaults, and the unreadable path is left as it is. Set
 * values are trimmed, and an unparseable number keeps its default.
 */
package io.github.taltevio.screenshare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigTest {

    /**
     * Writes the file under its fixed name in dir, then loads from dir.
     */
    private static ServerConfig load(Path dir, String contents) throws IOException {
        Files.writeString(dir.resolve("voice-chat-screen-share.properties"), contents);
        return ServerConfig.load(dir);
    }

    @Test
    void missingBadAndOddValuesEachFallBackOrStandAsWritten(@TempDir Path dir) throws IOException {
        // Loads twice from a missing directory: the first load is expected to write a file, and
        // the second reads it back as the defaults.
        assertEquals(ServerConfig.defaults(), ServerConfig.load(dir.resolve("new")));
        assertEquals(ServerConfig.defaults(), ServerConfig.load(dir.resolve("new")), "the written file reads back as the defaults");
        assertEquals(ServerConfig.defaults(), load(dir, "# nothing set\n"));
        // Expected: enabled=yes is not true, so it reads false; " TRUE " trims to true; -5 stands
        // as written; the host is trimmed; and abc leaves max-height at 1080. The last field is
        // not set in the file and stays 2.
        assertEquals(new ServerConfig(false, true, -5, "play.example", 1080, 2),
                load(dir, "enabled=yes\ngroup-broadcasts-only= TRUE \nport=-5\npublic-host=  play.example \nmax-height=abc\n"));
        Files.delete(dir.resolve("voice-chat-screen-share.properties"));
        // A directory under the config's name cannot be read as properties, and it must still be a
        // directory afterwards, so load does not replace it.
        Files.createDirectory(dir.resolve("voice-chat-screen-share.properties"));
        assertEquals(ServerConfig.defaults(), ServerConfig.load(dir), "an unreadable file gives the defaults");
        assertTrue(Files.isDirectory(dir.resolve("voice-chat-screen-share.properties")));
    }
}
