/*
 * A game-network payload that carries a relay host, port and secret UUID, identified by the
 * `relay_handshake` id. The codec writes the host as a string, the port as a var-int and then the
 * UUID, and the decoder reads them back in that same order, so the two lambdas must change
 * together.
 */
package io.github.taltevio.screenshare.net;

import io.github.taltevio.screenshare.VoiceChatScreenShare;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RelayHandshakePayload(String host, int port, UUID secret) implements CustomPacketPayload {

    public static final Type<RelayHandshakePayload> TYPE = new Type<>(VoiceChatScreenShare.id("relay_handshake"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RelayHandshakePayload> CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeUtf(payload.host());
                        buf.writeVarInt(payload.port());
                        buf.writeUUID(payload.secret());
                    },
                    buf -> new RelayHandshakePayload(buf.readUtf(), buf.readVarInt(), buf.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
