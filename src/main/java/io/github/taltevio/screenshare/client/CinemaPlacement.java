/*
 * Immutable screen placement whose with-methods return copies with values kept in range: scale
 * clamped between MIN_SCALE and MAX_SCALE, yaw wrapped into 0 up to but excluding 360 degrees, and
 * tilt clamped to plus or minus 85. The record's constructor does none of this, so only values set
 * through the with-methods are normalized.
 */
package io.github.taltevio.screenshare.client;

import net.minecraft.world.phys.Vec3;

/**
 * Where a screen sits and how it is oriented.
 */
public record CinemaPlacement(Vec3 pos, float scale, float yaw, float tilt) {

    /**
     * The smallest allowed screen scale.
     */
    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 10.0f;

    public CinemaPlacement withPos(Vec3 newPos) {
        return new CinemaPlacement(newPos, scale, yaw, tilt);
    }

    public CinemaPlacement withScale(float newScale) {
        return new CinemaPlacement(pos, clamp(newScale, MIN_SCALE, MAX_SCALE), yaw, tilt);
    }

    public CinemaPlacement withYaw(float newYaw) {
        return new CinemaPlacement(pos, scale, wrap(newYaw), tilt);
    }

    public CinemaPlacement withTilt(float newTilt) {
        // Tilt stays short of vertical.
        return new CinemaPlacement(pos, scale, yaw, clamp(newTilt, -85.0f, 85.0f));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float wrap(float degrees) {
        // Java's remainder keeps the sign of the dividend, so -90 stays -90 here and is lifted to
        // 270, while 725 gives 5.
        float d = degrees % 360.0f;
        return d < 0 ? d + 360.0f : d;
    }
}
