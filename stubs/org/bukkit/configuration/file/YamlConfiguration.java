// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** An empty configuration when the file is missing or unreadable, as on a real server. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) return new YamlConfiguration();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) { return loadConfiguration(in); }
        catch (IOException | RuntimeException ex) { Logger.getLogger("Server").severe("Cannot load " + file + ": " + ex); return new YamlConfiguration(); }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        Object data = new Yaml().load(reader);
        if (data instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) c.root.put(String.valueOf(e.getKey()), e.getValue());
        return c;
    }
}
