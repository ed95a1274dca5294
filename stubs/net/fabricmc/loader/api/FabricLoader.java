package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric Loader: the game and config folders, and the entrypoints that the
 * {@code fabric.mod.json} files on the class path name.
 */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(".").toAbsolutePath().normalize();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Host side: the folder the game runs in, set before the mods are loaded. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** The ids of the mods on the class path, from their fabric.mod.json. */
    public List<String> getModIds() {
        return modFiles().stream().map(mod -> mod.get("id").getAsString()).toList();
    }

    /** Creates the entrypoint classes listed under {@code key}, in the order they are written. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : modFiles()) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) continue;
            for (JsonElement name : all.getAsJsonArray(key)) {
                try {
                    Class<?> entrypoint = Class.forName(name.getAsString());
                    entrypoints.add(type.cast(entrypoint.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + name, e);
                }
            }
        }
        return entrypoints;
    }

    /**
     * Host side: the client mixin classes that the mods' mixin configs list (their {@code package}
     * and {@code client} list), for the stand-in game to call their handlers; none is applied.
     */
    public List<Class<?>> getClientMixins() {
        List<Class<?>> mixins = new ArrayList<>();
        for (JsonObject mod : modFiles()) {
            if (!mod.has("mixins")) continue;
            for (JsonElement file : mod.getAsJsonArray("mixins")) {
                JsonObject config = read(FabricLoader.class.getClassLoader().getResource(file.getAsString()));
                if (!config.has("client")) continue;
                for (JsonElement name : config.getAsJsonArray("client")) {
                    String className = config.get("package").getAsString() + "." + name.getAsString();
                    try {
                        mixins.add(Class.forName(className));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException("Could not load mixin " + className, e);
                    }
                }
            }
        }
        return mixins;
    }

    private static List<JsonObject> modFiles() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                mods.add(read(url));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    private static JsonObject read(URL url) {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
