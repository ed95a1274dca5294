package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Vector3f;

/**
 * Stand-in for the game's level draw collector. Nothing is rendered: each submission keeps its render
 * type and its vertices, positions taken through the pose, so a test or the example can read them.
 */
public class SubmitNodeCollector {

    public record Vertex(Vector3f position, int colour, float u, float v) {
    }

    public record Submission(RenderType renderType, List<Vertex> vertices) {
    }

    private final List<Submission> submissions = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        List<Vertex> vertices = new ArrayList<>();
        renderer.render(poseStack.last(), new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                vertices.add(new Vertex(pose.pose().transformPosition(new Vector3f(x, y, z)), 0xFFFFFFFF, 0, 0));
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                Vertex last = vertices.removeLast();
                vertices.add(new Vertex(last.position(), argb, last.u(), last.v()));
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                Vertex last = vertices.removeLast();
                vertices.add(new Vertex(last.position(), last.colour(), u, v));
                return this;
            }

            // Overlay, light and normal are dropped here, unlike the game's vertex consumers,
            // which write them into each vertex.
            @Override
            public VertexConsumer setOverlay(int overlay) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int light) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
                return this;
            }
        });
        submissions.add(new Submission(renderType, List.copyOf(vertices)));
    }

    /** Host side: everything submitted, in order. */
    public List<Submission> submissions() {
        return List.copyOf(submissions);
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertices);
    }
}
