/*
 * Tests the server side of the mod from server start to the relay's first answers. The relay opens
 * on the configured port when the server starts and closes when it stops, and it stays off when
 * disabled or when the port is taken. Each player who joins with the mod gets a handshake naming
 * host, port and secret, and the relay answers a raw hello according to that secret and the
 * version. Each test starts its own server in its own game directory through startIn, and exchange
 * talks to the relay over a bare socket.
 */
package io.github.taltevio.screenshare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gamehost.Game;

import io.github.taltevio.screenshare.net.PacketCodec;
import io.github.taltevio.screenshare.net.RelayHandshakePayload;
import io.github.taltevio.screenshare.net.StreamPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 to 3: the server starts the relay, joining players get their secret, and the relay's hello. */
class ServerJobsTest {

    @BeforeAll
    static void load(@TempDir Path dir) {
        // Only the game is loaded here; each test starts its own server.
        Game.load(dir);
    }

    private static MinecraftServer startIn(Path dir, String config) throws IOException {
        // With a null config no file is written, and the server is then expected to write the
        // default one.
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/voice-chat-screen-share.properties"), config);
        }
        // The game directory is switched before each start, so each server reads its own config
        // folder.
        FabricLoader.getInstance().setGameDir(dir);
        return Game.startServer();
    }

    @Test
    void serverStartOpensTheRelayFromTheConfigAndStoppingClosesIt(@TempDir Path dir) throws IOException {
        MinecraftServer server = startIn(dir.resolve("first"), null);
        String written = Files.readString(dir.resolve("first/config/voice-chat-screen-share.properties"));
        // The default file has commented entries and port 24455, which is the port the relay then
        // listens on.
        assertTrue(written.contains("# Port for the relay") && written.contains("port=24455"), written);
        assertEquals(24455, ScreenShareServer.relay().port());
        server.stop();
        assertNull(ScreenShareServer.relay());
        // The port is let go once the relay's accept thread has woken from the close, so try a while.
        assertThrows(ConnectException.class, () -> {
            for (int i = 0; i < 100; i++, TestGame.sleep(10)) new Socket("127.0.0.1", 24455).close();
        });

        // With enabled=false there is no relay, even though the port is free.
        startIn(dir.resolve("off"), "enabled=false\nport=" + TestGame.freePort()).stop();
        assertNull(ScreenShareServer.relay());

        // A socket holds the port, so the relay cannot open; the server still starts and runs a
        // task, but relay() is null.
        try (ServerSocket taken = new ServerSocket(0)) {
            server = startIn(dir.resolve("taken"), "port=" + taken.getLocalPort());
            assertNull(ScreenShareServer.relay());
            server.runAndWait(() -> { });
            server.stop();
        }
    }

    @Test
    void joiningWithTheModGivesAFreshSecretWhichLeavingRevokes(@TempDir Path dir) throws IOException {
        int port = TestGame.freePort();
        MinecraftServer server = startIn(dir, "port=" + port + "\npublic-host=relay.example");
        // Only the player who joins with the mod receives a handshake, and its host is the
        // configured public-host.
        Game.OtherPlayer modded = Game.joinOther("Alex", true);
        Game.OtherPlayer vanilla = Game.joinOther("Steve", false);
        var handshake = assertInstanceOf(RelayHandshakePayload.class, modded.received().getFirst());
        assertEquals("relay.example", handshake.host());
        assertEquals(port, handshake.port());
        assertTrue(vanilla.received().isEmpty());

        // Alex connects with the issued secret and broadcasts; leaving the game must drop his
        // connection, end his broadcast and revoke the secret, so a later hello with it fails.
        var alex = TestGame.Peer.connect(modded, port, handshake.secret());
        alex.relay().startBroadcast(false, 1280, 720);
        TestGame.tickUntil(() -> ScreenShareServer.relay().sessions().isBroadcasting(alex.id()));
        Game.leaveOther(modded);
        TestGame.tickUntil(() -> !alex.relay().isConnected());
        assertTrue(!ScreenShareServer.relay().sessions().isBroadcasting(alex.id()));
        assertEquals(List.of(new StreamPacket.Failure("Not authorised")),
                exchange(port, new StreamPacket.Hello(1, alex.id(), handshake.secret())));
        server.stop();
    }

    @Test
    void helloNeedsTheIssuedSecretAndTheSameVersionBeforeAnythingElse(@TempDir Path dir) throws IOException {
        int port = TestGame.freePort();
        MinecraftServer server = startIn(dir, "port=" + port);
        var streamer = TestGame.peer("Streamer");
        streamer.relay().startBroadcast(false, 854, 480);
        Game.OtherPlayer viewer = Game.joinOther("Viewer", true);
        // The viewer's secret and id are used on raw connections rather than through a
        // RelayClient.
        UUID secret = ((RelayHandshakePayload) viewer.received().getFirst()).secret();
        UUID id = viewer.entity().getUUID();
        TestGame.tickUntil(() -> ScreenShareServer.relay().sessions().isBroadcasting(streamer.id()));

        // A valid hello gets Welcome with version 1, followed by the broadcast already running,
        // compared as strings.
        assertEquals(List.of(new StreamPacket.Welcome(1).toString(),
                        new StreamPacket.BroadcastStarted(streamer.id(), false, 854, 480).toString()),
                exchange(port, new StreamPacket.Hello(1, id, secret)).stream().map(Object::toString).toList());
        // A wrong secret and a right secret under another player's id both get the same Not
        // authorised.
        assertEquals(List.of(new StreamPacket.Failure("Not authorised")),
                exchange(port, new StreamPacket.Hello(1, id, UUID.randomUUID())));
        assertEquals(List.of(new StreamPacket.Failure("Not authorised")),
                exchange(port, new StreamPacket.Hello(1, UUID.randomUUID(), secret)));
        // A hello with version 2 is refused when the relay answers to version 1.
        assertEquals(List.of(new StreamPacket.Failure("This server runs a different version of the screen share mod")),
                exchange(port, new StreamPacket.Hello(2, id, secret)));
        // A packet before the hello is refused, even with a valid hello following in the same
        // write.
        assertEquals(List.of(new StreamPacket.Failure("Say hello first")),
                exchange(port, new StreamPacket.Subscribe(streamer.id()), new StreamPacket.Hello(1, id, secret)));
        server.stop();
    }

    /** Sends the packets on a raw connection; what comes back until the relay closes it or goes quiet. */
    private static List<StreamPacket> exchange(int port, StreamPacket... packets) throws IOException {
        List<StreamPacket> received = new ArrayList<>();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The one-second read timeout ends the loop when the relay keeps the socket open but
            // sends nothing more.
            socket.setSoTimeout(1000);
            // One write, so the relay reads every packet before it closes; unread input would reset the
            // connection and lose its answer.
            var out = new ByteArrayOutputStream();
            for (StreamPacket packet : packets) PacketCodec.write(out, packet);
            socket.getOutputStream().write(out.toByteArray());
            // Reading stops when read gives null or when the timeout or a socket error breaks out
            // to the catch.
            for (StreamPacket packet; (packet = PacketCodec.read(socket.getInputStream())) != null; ) received.add(packet);
        } catch (SocketTimeoutException | java.net.SocketException quiet) {
            // Still open, or closed under a write: what arrived is the answer.
        }
        // Holds whatever arrived before the loop ended, which may be nothing.
        return received;
    }
}
