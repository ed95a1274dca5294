/*
 * Ties the screen share relay to the Minecraft server lifecycle and to player connections. On
 * server start it loads the config and, if sharing is enabled, builds a voice chat policy and
 * opens the relay on the configured port; on stop it closes the relay. Joining players who have
 * the mod get a handshake with host, port and a per-player secret from the relay, and players who
 * disconnect have theirs revoked. The static fields are shared state: relay stays null when
 * sharing is disabled or the port failed to open, and every handler treats null as sharing being
 * unavailable.
 */
package io.github.taltevio.screenshare;

import io.github.taltevio.screenshare.net.RelayHandshakePayload;
import io.github.taltevio.screenshare.net.RelayServer;

import java.io.IOException;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Owns the relay for the lifetime of a server. The relay is started when the server starts and stopped when it stops.
 */
public final class ScreenShareServer {

    /**
     * Set only after start succeeds, so a relay whose port failed to open is never exposed.
     */
    private static @Nullable RelayServer relay;
    private static @Nullable VoicechatRelayPolicy policy;
    private static @Nullable MinecraftServer server;
    private static ServerConfig config = ServerConfig.defaults();

    private ScreenShareServer() {
    }

    /**
     * A voice chat group changed, so the rules for who can see whom changed too. Has the relay recheck its broadcasts on the server thread.
     */
    public static void onGroupChanged() {
        // Copied into locals so that a stop nulling the fields cannot cause a null dereference
        // between the check and the use.
        MinecraftServer local = server;
        RelayServer relayServer = relay;
        if (local != null && relayServer != null) {
            // Queues the recheck on the server thread instead of running it on the thread that
            // delivered the voice chat event.
            local.execute(relayServer::reevaluateGroups);
        }
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register((MinecraftServer started) -> {
            server = started;
            // Reloaded on every server start, so edits take effect after a restart; if the file is
            // missing it is written with defaults.
            config = ServerConfig.load(started.getServerDirectory().resolve("config"));
            if (!config.enabled()) {
                VoiceChatScreenShare.LOGGER.info("Screen sharing is disabled in the config");
                return;
            }
            // The policy gets a supplier instead of the API itself, because the voice chat server
            // may start after this event and set its handle later.
            policy = new VoicechatRelayPolicy(ScreenSharePlugin::serverApi, config);
            RelayServer instance = new RelayServer(policy);
            try {
                instance.start(config.port());
                relay = instance;
            } catch (IOException e) {
                // Keep the rest of the server running.
                VoiceChatScreenShare.LOGGER.error("Could not open the screen share relay on port {}: {}. Screen sharing is unavailable.",
                        config.port(), e.getMessage());
            }
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(stopping -> {
            if (relay != null) {
                relay.stop();
                relay = null;
            }
            // Cleared so that a late group change cannot queue work on a stopped server.
            server = null;
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, s) -> {
            RelayServer instance = relay;
            if (instance == null) {
                return;
            }
            ServerPlayer player = handler.getPlayer();
            // A client without the mod cannot receive the handshake.
            if (!ServerPlayNetworking.canSend(player, RelayHandshakePayload.TYPE)) {
                return;
            }
            // The relay issues a secret for this player's UUID, and it travels to the client
            // inside the handshake.
            UUID secret = instance.issueSecret(player.getUUID());
            ServerPlayNetworking.send(player, new RelayHandshakePayload(config.publicHost(), config.port(), secret));
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, s) -> {
            RelayServer instance = relay;
            if (instance != null) {
                instance.revokePlayer(handler.getPlayer().getUUID());
            }
        });
    }

    public static @Nullable RelayServer relay() {
        return relay;
    }

    public static ServerConfig config() {
        return config;
    }
}
