package io.github.taltevio.screenshare.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Holds where the broadcast screen sits in the world and moves it live with the mouse wheel. */
public final class PlacementController {

    /**
     * Distance moved per unit of scroll.
     */
    private static final double MOVE_STEP = 0.35;
    private static final float SCALE_STEP = 0.15f;
    private static final float ROTATE_STEP = 6f; // degrees
    private static final float TILT_STEP = 6f;

    /**
     * Volatile because the encode thread reads it through LocalBroadcast while the client thread
     * changes it.
     */
    private static volatile @Nullable CinemaPlacement placement;
    private static volatile boolean editing;

    private PlacementController() {
    }

    /** The current placement, or {@code null} until the screen has been placed once. */
    public static @Nullable CinemaPlacement placement() {
        return placement;
    }

    /** Whether the player is actively adjusting the placement (mouse wheel affects it). */
    public static boolean isEditing() {
        return editing;
    }

    /** Places the screen about three blocks in front of the player. */
    public static void resetInFront() {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        Vec3 eye = player.getEyePosition();
        // Three blocks out along the view direction, measured from the eyes.
        Vec3 ahead = eye.add(player.getLookAngle().scale(3.0));
        // Face the screen back toward the player; start level (no tilt).
        placement = new CinemaPlacement(ahead, 1.5f, player.getYRot() + 180f, 0f);
    }

    public static void begin() {
        // An existing placement is kept; a new one is made only the first time.
        if (placement == null) resetInFront();
        editing = true;
    }

    public static void finish() {
        editing = false;
    }

    public static void clear() {
        editing = false;
        placement = null;
    }

    /**
     * Applies the scroll to an editing placement. Plain scroll pushes/pulls in the looking direction,
     * shift scales, ctrl rotates around, alt tilts. Returns {@code true} when it consumed the scroll.
     */
    public static boolean onScroll(double amount, boolean shift, boolean ctrl, boolean alt) {
        // Read once so a concurrent clear() cannot change it halfway through the update.
        CinemaPlacement current = placement;
        if (!editing || current == null) return false;

        // Only one modifier applies: shift wins over ctrl, ctrl over alt.
        if (shift) {
            // Two scroll units from 1.5 give 1.8; negative scroll shrinks.
            placement = current.withScale(current.scale() + (float) amount * SCALE_STEP);
        } else if (ctrl) {
            placement = current.withYaw(current.yaw() + (float) amount * ROTATE_STEP);
        } else if (alt) {
            placement = current.withTilt(current.tilt() + (float) amount * TILT_STEP);
        } else {
            Player player = Minecraft.getInstance().player;
            if (player != null) {
                // Negative scroll pulls the screen toward the player.
                Vec3 move = player.getLookAngle().scale(amount * MOVE_STEP);
                placement = current.withPos(current.pos().add(move));
            }
        }
        // The scroll is consumed while editing, even if no player was present to move it.
        return true;
    }
}
