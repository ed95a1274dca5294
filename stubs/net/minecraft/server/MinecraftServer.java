package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Stand-in for the game server: a folder and a thread of its own. Starting and stopping fire the
 * lifecycle events, and players join and leave through the connection events, all on that thread.
 */
public class MinecraftServer {

    private final Path serverDirectory;
    private volatile Thread serverThread;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        serverThread = new Thread(task, "Server thread");
        serverThread.setDaemon(true);
        return serverThread;
    });

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            executor.execute(task);
        }
    }

    /** Host side: runs a task on the server thread and waits for it. */
    public void runAndWait(Runnable task) {
        try {
            executor.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException("Server task failed", e.getCause());
        }
    }

    /** Host side: the server has started. */
    public void start() {
        runAndWait(() -> ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this));
    }

    /** Host side: the server stops, and its thread ends. */
    public void stop() {
        runAndWait(() -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this));
        executor.shutdown();
    }

    /** Host side: a player has joined and is ready to play. */
    public void join(ServerGamePacketListenerImpl handler) {
        runAndWait(() -> ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler,
                payload -> ServerPlayNetworking.send(handler.getPlayer(), payload), this));
    }

    /** Host side: a player's connection has closed. */
    public void disconnect(ServerGamePacketListenerImpl handler) {
        runAndWait(() -> ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this));
    }
}
