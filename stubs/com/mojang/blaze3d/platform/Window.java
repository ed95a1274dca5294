package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game window: an 854x480 window at GUI scale 2, and the keys held on it. */
public final class Window {

    private final Set<Integer> heldKeys = ConcurrentHashMap.newKeySet();

    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }

    boolean isKeyDown(int key) {
        return heldKeys.contains(key);
    }

    /** Host side: a key goes down or up. */
    public void setKeyDown(int key, boolean down) {
        if (down) heldKeys.add(key); else heldKeys.remove(key);
    }
}
