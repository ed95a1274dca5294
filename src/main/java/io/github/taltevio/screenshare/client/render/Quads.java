/*
 * Helpers for emitting textured quads. `vertex` writes one vertex at full brightness with no
 * overlay, and `corner` places a quad corner by offsetting a centre along two axis vectors.
 */
package io.github.taltevio.screenshare.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

public final class Quads {

    /**
     * Packed light value with both block and sky light at their maximum, so quads ignore world
     * lighting.
     */
    public static final int FULL_BRIGHT = 0xF000F0;

    public static final Vector3f UP = new Vector3f(0.0f, 1.0f, 0.0f);

    private Quads() {
    }

    public static void vertex(PoseStack.Pose pose, VertexConsumer vertices, Vector3f at, float u, float v, int colour, Vector3f normal) {
        vertices.addVertex(pose, at.x, at.y, at.z)
                .setColor(colour)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, normal.x, normal.y, normal.z);
    }

    /**
     * Returns centre + right*horizontal + up*vertical in a new vector, leaving `centre` untouched.
     * With unit axes, horizontal -0.5 and vertical 0.5 gives the top-left corner of a 1x1 quad.
     */
    public static Vector3f corner(Vector3f centre, Vector3f right, Vector3f up, float horizontal, float vertical) {
        return new Vector3f(centre)
                .add(right.x * horizontal, right.y * horizontal, right.z * horizontal)
                .add(up.x * vertical, up.y * vertical, up.z * vertical);
    }
}
