package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** Stand-in for the game's render type: how geometry is drawn, and from which texture. */
public record RenderType(String name, Identifier texture) {
}
