package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

/** Stand-in for Fabric API's level render context. */
public record LevelRenderContext(PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
}
