package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for the game's camera: first person, at the local player's eyes, turned as the player looks. */
public class Camera {

    private static final float DEGREES = (float) (Math.PI / 180.0);

    public Vec3 position() {
        Entity entity = Minecraft.getInstance().player;
        return entity == null ? Vec3.ZERO : entity.getEyePosition();
    }

    public Vector3f leftVector() {
        return new Vector3f(-1, 0, 0).rotate(rotation());
    }

    public Vector3f upVector() {
        return new Vector3f(0, 1, 0).rotate(rotation());
    }

    private static Quaternionf rotation() {
        Entity entity = Minecraft.getInstance().player;
        if (entity == null) return new Quaternionf();
        // The game's convention: yaw 0 looks along +z, so the camera's -z axis is turned half round.
        return new Quaternionf().rotationYXZ((float) Math.PI - entity.getYRot() * DEGREES, -entity.getXRot() * DEGREES, 0);
    }
}
