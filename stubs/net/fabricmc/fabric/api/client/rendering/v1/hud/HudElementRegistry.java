package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Stand-in for Fabric API's HUD element registry: elements are drawn in the order they were added last. */
public final class HudElementRegistry {

    private static final Map<Identifier, HudElement> elements = new ConcurrentHashMap<>();

    /** Host side: draws every added element. */
    public static final Event<HudElement> HUD = new Event<>(listeners -> (graphics, tickCounter) -> {
        for (HudElement element : listeners) element.extractRenderState(graphics, tickCounter);
    });

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        if (elements.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element " + id + " is already added");
        }
        HUD.register(element);
    }

    @FunctionalInterface
    public interface HudElement {
        void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker tickCounter);
    }
}
