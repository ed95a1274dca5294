package com.mojang.blaze3d.platform;

/** Stand-in for Blaze3D's input constants: GLFW key codes, and whether a key is held on a window. */
public final class InputConstants {

    public static final int KEY_B = 66;
    public static final int KEY_E = 69;
    public static final int KEY_G = 71;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_DELETE = 261;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_RALT = 346;
    public static final int MOUSE_BUTTON_RIGHT = 1;

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }

    /**
     * Checks keys set through Window.setKeyDown, unlike the game, which asks GLFW for the key
     * state.
     */
    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    public enum Type {
        KEYSYM,
        MOUSE
    }

    public record Key(Type type, int value) {

        public int getValue() {
            return value;
        }
    }
}
