package io.github.taltevio.screenshare;

import static org.junit.jupiter.api.Assertions.fail;

import gamehost.Game;

import io.github.taltevio.screenshare.client.net.ClientRelay;
import io.github.taltevio.screenshare.client.net.RelayClient;
import io.github.taltevio.screenshare.net.RelayHandshakePayload;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.server.MinecraftServer;

/** Starts the game as a player would meet it, and plays a second player on the relay. */
public final class TestGame {

    /** The integrated server of the last start. */
    public static MinecraftServer server;

    private TestGame() {
    }

    /** Writes the server config on a free port, loads the mod, starts the server and joins; waits for the relay. */
    public static Minecraft start(Path dir, String... config) {
        try {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/voice-chat-screen-share.properties"),
                    "port=" + freePort() + "\n" + String.join("\n", config) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Minecraft client = Game.load(dir);
        server = Game.startServer();
        Game.joinLocal();
        tickUntil(ClientRelay::isConnected);
        return client;
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Ticks the client until the condition holds, for ten seconds at most. */
    public static void tickUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("Timed out");
            Minecraft.getInstance().tick();
            sleep(10);
        }
    }

    /** A key press that one tick sees. */
    public static void press(int key) {
        Minecraft client = Minecraft.getInstance();
        client.pressKey(key);
        client.tick();
        client.releaseKey(key);
    }

    /** A left click on the open screen's button with that label. */
    public static void click(String label) {
        Minecraft client = Minecraft.getInstance();
        Button button = client.screen.children().stream()
                .filter(b -> b.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("No button " + label + " on " + client.screen.getTitle().getString()));
        client.pressMouse(button.getX() + 1, button.getY() + 1, 0);
        client.releaseMouse(button.getX() + 1, button.getY() + 1, 0);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another player who joined with the mod, on the relay with the secret its join was given. */
    public static Peer peer(String name) {
        return peer(Game.joinOther(name, true));
    }

    /** That player on the relay, again if already there, with the secret its join was given. */
    public static Peer peer(Game.OtherPlayer player) {
        var handshake = (RelayHandshakePayload) player.received().getFirst();
        return Peer.connect(player, handshake.port(), handshake.secret());
    }

    public record Peer(Game.OtherPlayer player, RelayClient relay, BlockingQueue<StreamPacket> packets) {

        public static Peer connect(Game.OtherPlayer player, int port, UUID secret) {
            BlockingQueue<StreamPacket> packets = new LinkedBlockingQueue<>();
            RelayClient relay = new RelayClient(new RelayClient.Listener() {
                @Override
                public void onConnected() {
                }

                @Override
                public void onPacket(StreamPacket packet) {
                    packets.add(packet);
                }

                @Override
                public void onDisconnected(String reason) {
                }
            });
            try {
                relay.connect("127.0.0.1", port, player.entity().getUUID(), secret);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            tickUntil(relay::isConnected);
            return new Peer(player, relay, packets);
        }

        public UUID id() {
            return player.entity().getUUID();
        }

        /** The next packet of that type, passing over others, while the client ticks on. */
        public <T extends StreamPacket> T next(Class<T> type) {
            long deadline = System.nanoTime() + 10_000_000_000L;
            while (System.nanoTime() < deadline) {
                StreamPacket packet = packets.poll();
                if (packet == null) {
                    Minecraft.getInstance().tick();
                    sleep(5);
                } else if (type.isInstance(packet)) {
                    return type.cast(packet);
                }
            }
            throw new AssertionError("No " + type.getSimpleName() + " arrived");
        }
    }
}
