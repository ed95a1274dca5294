package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.client.player.ClientHotbarScrollEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stand-in for the game client. The thread that first asks for the instance is the client thread.
 * Besides what the mod calls, it has the host's entry points: ticks, drawing the HUD and the level,
 * keys, the mouse and the wheel, joining and leaving a world.
 */
public class Minecraft {

    private static @Nullable Minecraft instance;

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();

    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final User user = new User("Player", UUID.randomUUID());
    private @Nullable ClientPacketListener connection;
    private @Nullable List<Class<?>> mixins;

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public DeltaTracker getDeltaTracker() {
        return DeltaTracker.ONE;
    }

    /** Runs the task now on the client thread, otherwise on its next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run(); else tasks.add(task);
    }

    public void setScreenAndShow(@Nullable Screen newScreen) {
        Screen old = screen;
        if (old != null) ScreenEvents.remove(old).invoker().onRemove(old);
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Target of the client mixin config: its injections run; the pause menu itself is not stood in. */
    public void pauseGame(boolean pauseOnly) {
        injectAtHead("pauseGame", pauseOnly);
    }

    /** Target of the client mixin config: its injections run; using items is not stood in. */
    public void startUseItem() {
        injectAtHead("startUseItem");
    }

    /**
     * Mixin's part for this class: calls each {@code @Inject(at = @At("HEAD"))} handler for the method
     * that the loaded client mixins declare (all of them target this class; {@code @Mixin} itself is not
     * kept at run time), with the call's arguments and a {@link CallbackInfo}. One that cancels ends the
     * call, so the handlers after it are skipped; the target's own body is not stood in.
     */
    private void injectAtHead(String method, Object... args) {
        if (mixins == null) mixins = FabricLoader.getInstance().getClientMixins();
        for (Class<?> mixin : mixins) {
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null || !List.of(inject.method()).contains(method)
                        || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("HEAD"))) continue;
                CallbackInfo info = new CallbackInfo(method, inject.cancellable());
                Object[] withInfo = Arrays.copyOf(args, args.length + 1);
                withInfo[args.length] = info;
                try {
                    Constructor<?> constructor = mixin.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    handler.setAccessible(true);
                    handler.invoke(constructor.newInstance(), withInfo);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException cause) throw cause;
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not call " + handler, e);
                }
                if (info.isCancelled()) return;
            }
        }
    }

    /** Host side: the client has joined a world. */
    public void joinWorld(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        level.addPlayer(player);
    }

    /** Host side: the client leaves the world, as the game's disconnect does. */
    public void leaveWorld() {
        ClientPacketListener handler = connection;
        if (handler != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
        setScreenAndShow(null);
        connection = null;
        level = null;
        player = null;
    }

    /** Host side: one client tick. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        while (options.keyInventory.consumeClick()) {
            if (player != null) setScreenAndShow(new InventoryScreen(player));
        }
        while (options.keyUse.consumeClick()) startUseItem();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Host side: a key goes down. Key mappings count clicks only while no screen is open. */
    public void pressKey(int key) {
        window.setKeyDown(key, true);
        KeyMapping.set(new InputConstants.Key(InputConstants.Type.KEYSYM, key), true, screen == null);
        if (key == InputConstants.KEY_ESCAPE) {
            if (screen != null) screen.onClose(); else pauseGame(false);
        }
    }

    public void releaseKey(int key) {
        window.setKeyDown(key, false);
        KeyMapping.set(new InputConstants.Key(InputConstants.Type.KEYSYM, key), false, false);
    }

    /** Host side: a mouse button goes down, on the open screen or in the world. */
    public void pressMouse(double x, double y, int button) {
        if (screen != null) {
            screen.mouseClicked(new MouseButtonEvent(x, y, button));
        } else {
            KeyMapping.set(new InputConstants.Key(InputConstants.Type.MOUSE, button), true, true);
        }
    }

    public void dragMouse(double x, double y, int button, double deltaX, double deltaY) {
        if (screen != null) screen.mouseDragged(new MouseButtonEvent(x, y, button), deltaX, deltaY);
    }

    public void releaseMouse(double x, double y, int button) {
        if (screen != null) screen.mouseReleased(new MouseButtonEvent(x, y, button));
        KeyMapping.set(new InputConstants.Key(InputConstants.Type.MOUSE, button), false, false);
    }

    /** Host side: the wheel turns in the world, changing the hotbar slot unless a listener cancels it. */
    public void scroll(double amount) {
        if (screen != null || player == null) return;
        Inventory inventory = player.getInventory();
        int previous = inventory.getSelectedSlot();
        int next = Math.floorMod(previous - (int) Math.signum(amount), 9);
        if (ClientHotbarScrollEvents.ALLOW.invoker().allowScroll(inventory, previous, next, 0, amount)) {
            inventory.setSelectedSlot(next);
        }
    }

    /** Host side: draws the HUD, then the open screen, and gives back what was drawn. */
    public GuiGraphicsExtractor drawGui() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (player != null) HudElementRegistry.HUD.invoker().extractRenderState(graphics, getDeltaTracker());
        if (screen != null) screen.extractRenderState(graphics, 0, 0, 1.0f);
        return graphics;
    }

    /** Host side: collects the level's draw submissions from the camera's point of view. */
    public SubmitNodeCollector drawLevel() {
        SubmitNodeCollector collector = new SubmitNodeCollector();
        if (level != null) {
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext(new PoseStack(), collector));
        }
        return collector;
    }
}
