// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Values kept in nested maps, reached by dotted paths, written as YAML through SnakeYAML. */
public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();

    public Object get(String path) {
        Object o = root;
        for (String key : path.split("\\.")) o = o instanceof Map ? ((Map<?, ?>) o).get(key) : null;
        return o;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = map.get(keys[i]);
            if (!(next instanceof Map)) map.put(keys[i], next = new LinkedHashMap<String, Object>());
            map = (Map<String, Object>) next;
        }
        if (value == null) map.remove(keys[keys.length - 1]);
        else map.put(keys[keys.length - 1], value);
    }

    /** The top-level keys; deep listing is not offered. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(root.keySet()); }
    public int getInt(String path, int def) { Object o = get(path); return o instanceof Number ? ((Number) o).intValue() : def; }
    public String getString(String path) { Object o = get(path); return o == null ? null : o.toString(); }
    /**
     * Turns every element into text, maps and nulls included, where Bukkit keeps only strings and
     * primitive wrappers.
     */
    public List<String> getStringList(String path) { List<String> r = new ArrayList<>(); for (Object o : list(path)) r.add(String.valueOf(o)); return r; }
    /**
     * Keeps only numbers here. Bukkit also parses numeric strings and characters into integers.
     */
    public List<Integer> getIntegerList(String path) { List<Integer> r = new ArrayList<>(); for (Object o : list(path)) if (o instanceof Number) r.add(((Number) o).intValue()); return r; }
    public List<Map<?, ?>> getMapList(String path) { List<Map<?, ?>> r = new ArrayList<>(); for (Object o : list(path)) if (o instanceof Map) r.add((Map<?, ?>) o); return r; }
    private List<?> list(String path) { Object o = get(path); return o instanceof List ? (List<?>) o : new ArrayList<>(); }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.write(file.toPath(), new Yaml(options).dump(root).getBytes(StandardCharsets.UTF_8));
    }
}
