package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Stand-in for Fabric API's per-screen mouse events. A screen asks them before it handles a click,
 * drag or release itself; any listener returning false cancels it.
 */
public final class ScreenMouseEvents {

    private static final Map<Screen, Events> events = Collections.synchronizedMap(new WeakHashMap<>());

    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return of(screen).click;
    }

    public static Event<AllowMouseDrag> allowMouseDrag(Screen screen) {
        return of(screen).drag;
    }

    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return of(screen).release;
    }

    /**
     * Made on first ask, at any time, and kept across re-inits, unlike Fabric API, which throws
     * before the screen's first init and remakes these events, dropping listeners, at each init.
     */
    private static Events of(Screen screen) {
        return events.computeIfAbsent(screen, s -> new Events());
    }

    private static final class Events {
        final Event<AllowMouseClick> click = new Event<>(listeners -> (screen, event) -> {
            for (AllowMouseClick listener : listeners) {
                if (!listener.allowMouseClick(screen, event)) return false;
            }
            return true;
        });
        final Event<AllowMouseDrag> drag = new Event<>(listeners -> (screen, event, deltaX, deltaY) -> {
            for (AllowMouseDrag listener : listeners) {
                if (!listener.allowMouseDrag(screen, event, deltaX, deltaY)) return false;
            }
            return true;
        });
        final Event<AllowMouseRelease> release = new Event<>(listeners -> (screen, event) -> {
            for (AllowMouseRelease listener : listeners) {
                if (!listener.allowMouseRelease(screen, event)) return false;
            }
            return true;
        });
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface AllowMouseDrag {
        boolean allowMouseDrag(Screen screen, MouseButtonEvent event, double deltaX, double deltaY);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(Screen screen, MouseButtonEvent event);
    }
}
