package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Stand-in for Minecraft's language table: the English strings of every loaded mod's
 * {@code assets/<mod id>/lang/en_us.json}, over the few strings of the game's own that the mod shows.
 * A key with no string reads as itself, as in the game.
 */
public final class Language {

    private static final Language INSTANCE = new Language();

    private final Map<String, String> strings = new HashMap<>(Map.of("gui.back", "Back"));

    private Language() {
        for (String modId : FabricLoader.getInstance().getModIds()) {
            String path = "assets/" + modId + "/lang/en_us.json";
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) continue;
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                        .entrySet().forEach(entry -> strings.put(entry.getKey(), entry.getValue().getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return strings.getOrDefault(key, key);
    }
}
