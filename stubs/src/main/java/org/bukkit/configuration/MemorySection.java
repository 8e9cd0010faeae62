// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Location;

/** A section of keys and values; a dot in a path names a key of a nested section. Keys are this section's own (deep is not followed). */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }

    @Override
    public Object get(String path) {
        // An empty path looks up a key named "" here, whereas Bukkit returns the section itself
        // for an empty path.
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path); else values.put(path, value);
            return;
        }
        Object child = values.get(path.substring(0, dot));
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) return;
            child = new MemorySection(); values.put(path.substring(0, dot), child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection section ? section : null; }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) { Object value = get(path); return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value); }

    @Override
    public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }

    @Override
    public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }

    @Override
    public List<String> getStringList(String path) {
        // Every list element becomes text here, so a null or a nested section is included as its
        // string form; Bukkit's MemorySection instead keeps only strings, characters and boxed
        // primitives and skips other elements.
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).collect(Collectors.toList()) : new ArrayList<>();
    }

    @Override
    public Location getLocation(String path) { return get(path) instanceof Location location ? location : null; }
}
