package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's key mapping: counts clicks for {@link #consumeClick} and tracks the held state. */
public class KeyMapping {

    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private int clickCount;
    private volatile boolean down;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    public boolean isDown() {
        return down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The key the mapping is bound to; the stand-in has no rebinding. */
    public InputConstants.Key getDefaultKey() {
        return key;
    }

    /** Host side: every mapping made so far. */
    public static List<KeyMapping> all() {
        return List.copyOf(ALL);
    }

    /** Host side: a key goes down or up; a press while clicks count is one click. */
    public static void set(InputConstants.Key key, boolean down, boolean click) {
        for (KeyMapping mapping : ALL) {
            if (!mapping.key.equals(key)) continue;
            mapping.down = down;
            if (down && click) mapping.clickCount++;
        }
    }

    /** A group of mappings on the controls screen; its label is {@code key.category.<namespace>.<path>}. */
    public record Category(Identifier id) {

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
