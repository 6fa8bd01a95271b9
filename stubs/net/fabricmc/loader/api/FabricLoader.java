// Stand-in for Fabric Loader, written from the mod's calls: reads fabric.mod.json from the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    /** System property that moves the config dir (default run/config). */
    public static final String CONFIG_DIR_PROPERTY = "adaptivecapes.configDir";
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final JsonObject modJson = readModJson();
    /**
     * Only these three ids resolve here, and minecraft and fabricloader have fixed versions;
     * Fabric Loader reports every loaded mod.
     */
    private final Map<String, String> versions = Map.of(
            "minecraft", "1.21.9",
            "fabricloader", "0.17.2",
            modJson.get("id").getAsString(), modJson.get("version").getAsString());

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty(CONFIG_DIR_PROPERTY, "run/config"));
    }

    public Optional<ModContainer> getModContainer(String id) {
        String version = versions.get(id);
        return version == null ? Optional.empty() : Optional.of(new ModContainer(new ModMetadata(new Version(version))));
    }

    /** New instances of the classes fabric.mod.json lists under the entrypoint key. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        JsonElement entries = modJson.getAsJsonObject("entrypoints").get(key);
        if (entries == null) {
            return result;
        }
        for (JsonElement entry : entries.getAsJsonArray()) {
            try {
                // Each entry must be a plain class name here, whereas Fabric Loader also accepts
                // object entries and member references.
                result.add(type.cast(Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Entrypoint " + key + " " + entry, exception);
            }
        }
        return result;
    }

    private static JsonObject readModJson() {
        try (Reader reader = new InputStreamReader(FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception exception) {
            throw new IllegalStateException("fabric.mod.json not found on the classpath", exception);
        }
    }
}
