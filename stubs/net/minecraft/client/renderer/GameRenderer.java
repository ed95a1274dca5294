package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Stand-in for the game renderer: only its camera. */
public class GameRenderer {

    private final Camera camera = new Camera();

    public Camera mainCamera() {
        return camera;
    }
}
