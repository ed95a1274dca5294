package net.minecraft.network.chat;

import net.minecraft.locale.Language;

/** Stand-in for Minecraft's text component: literal text, or a key translated through the loaded language. */
public interface Component {

    String getString();

    static MutableComponent translatable(String key) {
        return new MutableComponent(() -> Language.getInstance().getOrDefault(key));
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text);
    }
}
