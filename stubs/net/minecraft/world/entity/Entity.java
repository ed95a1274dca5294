package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's entity, with a player's size: position and the one before it,
 * rotations, eye height and bounding-box height.
 */
public abstract class Entity {

    public double xo;
    public double yo;
    public double zo;

    private final UUID uuid;
    private final String name;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;

    protected Entity(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Component getDisplayName() {
        return getName();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Host side: moves the entity; where it stood becomes its previous position. */
    public void setPos(double newX, double newY, double newZ) {
        xo = x;
        yo = y;
        zo = z;
        x = newX;
        y = newY;
        z = newZ;
    }

    /** Host side: turns the entity; yaw 0 looks along +z, yaw 90 along -x, pitch -90 straight up. */
    public void setRotation(float yaw, float pitch) {
        yRot = yaw;
        xRot = pitch;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public float getViewYRot(float partialTick) {
        return yRot;
    }

    public float getViewXRot(float partialTick) {
        return xRot;
    }

    public float getBbHeight() {
        return 1.8f;
    }

    public float getEyeHeight() {
        return 1.62f;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick + getEyeHeight(),
                zo + (z - zo) * partialTick);
    }

    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(-yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
