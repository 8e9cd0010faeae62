// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Reads and writes sections as YAML; a Location is written as a map tagged {@code ==: org.bukkit.Location} and read back with its world. */
public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            if (new Yaml().load(reader) instanceof Map<?, ?> root) root.forEach((key, value) -> config.set(String.valueOf(key), fromYaml(value)));
        } catch (IOException | YAMLException exception) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + exception.getMessage());
        }
        return config;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(toYaml(this)));
    }

    private static Object fromYaml(Object value) {
        if (!(value instanceof Map<?, ?> map)) return value;
        // Any map with a "==" key becomes a Location here, whatever class that key names, whereas
        // Bukkit looks up the named class among its registered serializable types.
        if (map.containsKey("==")) return Location.deserialize(map);
        MemorySection section = new MemorySection();
        map.forEach((key, child) -> section.set(String.valueOf(key), fromYaml(child)));
        return section;
    }

    private static Object toYaml(Object value) {
        if (value instanceof Location location) return location.serialize();
        if (!(value instanceof ConfigurationSection section)) return value;
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) map.put(key, toYaml(section.get(key)));
        return map;
    }
}
