package io.github.taltevio.screenshare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.taltevio.screenshare.client.LocalBroadcast;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Where AWT is headless there is no screen to share, and the player is told so. */
class HeadlessCaptureTest {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void aHeadlessSystemEndsTheBroadcastWithTheReason(@TempDir Path dir) {
        TestGame.start(dir);
        TestGame.press(InputConstants.KEY_B);
        TestGame.click("Go");
        TestGame.tickUntil(() -> !LocalBroadcast.isLive());
        assertEquals("Sharing your screen is not supported on this system yet", LocalBroadcast.lastError());
    }
}
