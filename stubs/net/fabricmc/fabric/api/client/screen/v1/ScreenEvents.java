package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Fabric API's screen events: AFTER_INIT for all screens, remove per screen. */
public final class ScreenEvents {

    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> {
        for (AfterInit listener : listeners) listener.afterInit(client, screen, width, height);
    });

    /**
     * Made on first ask and kept across re-inits, unlike Fabric API, which remakes it, dropping
     * listeners, at each screen init.
     */
    private static final Map<Screen, Event<Remove>> removeEvents = Collections.synchronizedMap(new WeakHashMap<>());

    private ScreenEvents() {
    }

    public static Event<Remove> remove(Screen screen) {
        return removeEvents.computeIfAbsent(screen, s -> new Event<>(listeners -> removed -> {
            for (Remove listener : listeners) listener.onRemove(removed);
        }));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(Screen screen);
    }
}
