package io.github.taltevio.screenshare.client;

import io.github.taltevio.screenshare.client.gui.ConfirmBroadcastScreen;

import net.minecraft.client.Minecraft;

/**
 * Starting and stopping the local broadcast.
 */
public final class Broadcasts {

    private Broadcasts() {
    }

    /**
     * Stops a live public broadcast; otherwise asks for confirmation before starting one, because it reaches everyone on the server.
     */
    public static void togglePublic() {
        // A live group broadcast is not stopped here. The player is asked to confirm a public one
        // instead.
        if (LocalBroadcast.isLive() && !LocalBroadcast.isGroupOnly()) {
            LocalBroadcast.stop();
            return;
        }
        Minecraft.getInstance().setScreenAndShow(new ConfirmBroadcastScreen(() -> LocalBroadcast.request(false)));
    }
}
