package net.minecraft.client.renderer.texture;

/** Stand-in for the game's overlay texture constants. */
public final class OverlayTexture {

    /** No hurt or flash tint: u 0, v 10. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
