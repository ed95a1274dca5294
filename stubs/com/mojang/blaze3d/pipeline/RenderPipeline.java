package com.mojang.blaze3d.pipeline;

/** Stand-in for Blaze3D's render pipeline: only its name. */
public record RenderPipeline(String name) {
}
