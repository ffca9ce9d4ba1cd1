// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private Server server;
    private File dataFolder;
    private FileConfiguration config;
    private Logger logger;

    /** Called by the stand-in server when it loads the plug-in named by plugin.yml. */
    public final void init(Server server, String name, File dataFolder) { this.server = server; this.dataFolder = dataFolder; logger = Logger.getLogger(name); }
    public void onEnable() { }
    public void onDisable() { }
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public final Server getServer() { return server; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }

    /** The data folder config.yml, else the one in the jar. */
    public FileConfiguration getConfig() {
        if (config == null) {
            File file = new File(dataFolder, "config.yml");
            config = file.exists() ? YamlConfiguration.loadConfiguration(file)
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        }
        return config;
    }

    /** Copies the jar config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) { Files.copy(in, file.toPath()); }
        catch (IOException ex) { throw new UncheckedIOException(ex); }
    }
}
