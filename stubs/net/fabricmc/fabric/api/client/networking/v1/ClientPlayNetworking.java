package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Fabric API's client play networking: the receivers of this game's client, run on
 * the client thread as the game does.
 */
public final class ClientPlayNetworking {

    private static final Map<Identifier, PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return receivers.putIfAbsent(type.id(), handler) == null;
    }

    /** Host side: this client's end of a connection, which takes what its receivers accept. */
    public static Connection.Receiver receiver() {
        return new Connection.Receiver() {
            @Override
            public boolean canReceive(Identifier type) {
                return receivers.containsKey(type);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void receive(CustomPacketPayload payload) {
                var handler = (PlayPayloadHandler<CustomPacketPayload>) receivers.get(payload.type().id());
                if (handler == null) return;
                Minecraft client = Minecraft.getInstance();
                client.execute(() -> handler.receive(payload, () -> client));
            }
        };
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
