package com.mojang.blaze3d.vertex;

/** Stand-in for Blaze3D's vertex sink: a vertex, then its attributes. */
public interface VertexConsumer {

    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
