/*
 * Opens the menu key's screen and checks its icons as the state changes, then walks into its
 * sub-screens and back. Icons are read from the sprites the GUI drew in order, so each list names,
 * by position, the state of broadcast, group, display mode and placement. Switching from a public
 * broadcast to a group one must turn the first off and the second on. The test ends by stopping
 * the broadcast it started.
 */
package io.github.taltevio.screenshare;

import static io.github.taltevio.screenshare.TestGame.click;
import static io.github.taltevio.screenshare.TestGame.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import gamehost.Game;

import io.github.taltevio.screenshare.client.LocalBroadcast;
import io.github.taltevio.screenshare.client.gui.GroupListScreen;
import io.github.taltevio.screenshare.client.gui.QualityScreen;
import io.github.taltevio.screenshare.client.gui.ScreenShareMenu;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: the menu key, its icons' state and its sub-screens. */
class MenuTest {

    /**
     * Lists drawn sprite ids in draw order, leaving out the panel background so only the icons
     * remain.
     */
    private static List<String> icons(Minecraft client) {
        return client.drawGui().drawn().stream().filter(d -> d.kind().equals("sprite") && !d.id().path().equals("panel"))
                .map(d -> d.id().path()).toList();
    }

    @Test
    void theMenuShowsTheStateAndOpensItsScreens(@TempDir Path dir) {
        Minecraft client = TestGame.start(dir);
        press(InputConstants.KEY_G);
        assertInstanceOf(ScreenShareMenu.class, client.screen);
        assertEquals(List.of("broadcast", "group", "mode_eye", "placement"), icons(client));

        click("Display mode");
        assertEquals(List.of("broadcast", "group", "mode_cinema", "placement"), icons(client));
        // Sharing with everyone goes through the confirmation screen, hence the click on Go.
        click("Share with everyone");
        click("Go");
        TestGame.tickUntil(() -> LocalBroadcast.isLive() && LocalBroadcast.picture() != null);
        press(InputConstants.KEY_G);
        assertEquals(List.of("broadcast_on", "group", "mode_cinema", "placement"), icons(client));
        Game.VOICECHAT.joinGroup(client.getUser().getProfileId(), "crew");
        // The public broadcast is still live here; choosing the group share must replace it with a
        // group one.
        click("Share with your group");
        assertEquals(List.of("broadcast", "group_on", "mode_cinema", "placement"), icons(client));
        // The relay's answer to the public session's stop must not end the group session.
        TestGame.sleep(500);
        // The last error is put in the message so a failure shows why the group session ended.
        assertTrue(LocalBroadcast.isLive() && LocalBroadcast.isGroupOnly(), "live to the group: " + LocalBroadcast.lastError());

        // Each sub-screen's Back must return to the menu itself.
        click("Broadcasts");
        assertInstanceOf(GroupListScreen.class, client.screen);
        click("Back");
        click("Quality");
        assertInstanceOf(QualityScreen.class, client.screen);
        click("Back");
        assertInstanceOf(ScreenShareMenu.class, client.screen);
        LocalBroadcast.stop();
    }
}
