package gamehost;

import de.maxhenkel.voicechat.api.VoicechatPlugin;

import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * The game's part, for the example and the tests: loads the mods as Fabric does, runs an integrated
 * server with the in-memory voice chat, and joins players to it. The local player joins through an
 * in-process connection; other players join with a client of their own that keeps what it receives.
 */
public final class Game {

    public static final InMemoryVoicechat VOICECHAT = new InMemoryVoicechat();

    /** An in-process connection has no network address. */
    private static final SocketAddress IN_PROCESS = new SocketAddress() {
        @Override
        public String toString() {
            return "local:in-process";
        }
    };

    private static MinecraftServer server;
    private static ServerGamePacketListenerImpl localHandler;

    /** Another joined player: its entity as this client sees it, its server connection, what its client received. */
    public record OtherPlayer(AbstractClientPlayer entity, ServerGamePacketListenerImpl handler,
                              List<CustomPacketPayload> received) {
    }

    private Game() {
    }

    /**
     * Runs the main and client entrypoints of the mods on the class path, and loads their voice chat
     * plugins. The calling thread becomes the client thread.
     */
    public static Minecraft load(Path gameDir) {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        Minecraft client = Minecraft.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        VOICECHAT.loadPlugins(loader.getEntrypoints("voicechat", VoicechatPlugin.class));
        return client;
    }

    /** Starts an integrated server in the game folder, then the voice chat server beside it. */
    public static MinecraftServer startServer() {
        server = new MinecraftServer(FabricLoader.getInstance().getGameDir());
        server.start();
        VOICECHAT.serverStarted();
        return server;
    }

    public static void stopServer() {
        server.stop();
    }

    /** The local player joins the integrated server; the client's voice chat starts with it. */
    public static LocalPlayer joinLocal() {
        Minecraft client = Minecraft.getInstance();
        UUID id = client.getUser().getProfileId();
        String name = client.getUser().name();
        LocalPlayer player = new LocalPlayer(id, name);
        Connection toServer = new Connection(IN_PROCESS, receiver(false, List.of()));
        client.joinWorld(new ClientPacketListener(toServer), new ClientLevel(), player);
        localHandler = new ServerGamePacketListenerImpl(new ServerPlayer(id, name),
                new Connection(IN_PROCESS, ClientPlayNetworking.receiver()));
        server.join(localHandler);
        VOICECHAT.clientStarted();
        return player;
    }

    /** The local player leaves: the client disconnects, then the server sees the connection close. */
    public static void leave() {
        Minecraft.getInstance().leaveWorld();
        server.disconnect(localHandler);
    }

    /** Another player joins and comes into the local player's view; {@code withMod} says whether its client has the mod. */
    public static OtherPlayer joinOther(String name, boolean withMod) {
        UUID id = UUID.randomUUID();
        List<CustomPacketPayload> received = new CopyOnWriteArrayList<>();
        var handler = new ServerGamePacketListenerImpl(new ServerPlayer(id, name), new Connection(IN_PROCESS, receiver(withMod, received)));
        var entity = new AbstractClientPlayer(id, name);
        Minecraft client = Minecraft.getInstance();
        if (client.level != null) client.level.addPlayer(entity);
        server.join(handler);
        return new OtherPlayer(entity, handler, received);
    }

    public static void leaveOther(OtherPlayer other) {
        Minecraft client = Minecraft.getInstance();
        if (client.level != null) client.level.removePlayer(other.entity().getUUID());
        server.disconnect(other.handler());
    }

    private static Connection.Receiver receiver(boolean acceptsAll, List<CustomPacketPayload> received) {
        return new Connection.Receiver() {
            @Override
            public boolean canReceive(Identifier type) {
                return acceptsAll;
            }

            @Override
            public void receive(CustomPacketPayload payload) {
                received.add(payload);
            }
        };
    }
}
