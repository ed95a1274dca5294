package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Stand-in for Minecraft's mutable text component: parts appended one after another. */
public final class MutableComponent implements Component {

    private final List<Supplier<String>> parts = new ArrayList<>();

    MutableComponent(Supplier<String> first) {
        parts.add(first);
    }

    public MutableComponent append(String text) {
        parts.add(() -> text);
        return this;
    }

    public MutableComponent append(Component component) {
        parts.add(component::getString);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder();
        parts.forEach(part -> text.append(part.get()));
        return text.toString();
    }

    /**
     * Here toString gives the plain joined text, unlike the game, whose toString shows the
     * component's structure.
     */
    @Override
    public String toString() {
        return getString();
    }
}
