/*
 * Common mod entry point: it registers the handshake payload type for server-to-client play
 * traffic, then installs the server lifecycle and connection hooks, and offers a helper for
 * identifiers in the mod's namespace.
 */
package io.github.taltevio.screenshare;

import io.github.taltevio.screenshare.net.RelayHandshakePayload;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceChatScreenShare implements ModInitializer {
    public static final String MOD_ID = "voice-chat-screen-share";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // The payload type must be registered before any handshake is sent, and handshakes come
        // from the join handler installed on the next line.
        PayloadTypeRegistry.clientboundPlay().register(RelayHandshakePayload.TYPE, RelayHandshakePayload.CODEC);
        ScreenShareServer.register();
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
