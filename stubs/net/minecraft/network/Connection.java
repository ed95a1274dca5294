package net.minecraft.network;

import java.net.SocketAddress;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Stand-in for the game's connection: where the other end is, and the client that receives on it. */
public class Connection {

    /** The client end: which payload types it has receivers for, and taking one in. */
    public interface Receiver {

        boolean canReceive(Identifier type);

        void receive(CustomPacketPayload payload);
    }

    private final SocketAddress remoteAddress;
    private final Receiver client;

    public Connection(SocketAddress remoteAddress, Receiver client) {
        this.remoteAddress = remoteAddress;
        this.client = client;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public boolean canReceive(Identifier type) {
        return client.canReceive(type);
    }

    public void receive(CustomPacketPayload payload) {
        client.receive(payload);
    }
}
