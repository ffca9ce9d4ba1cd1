// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;
    private Bukkit() {}
    /**
     * Replaces the server on every call, unlike Bukkit, which throws when one is already set.
     */
    public static void setServer(Server s) { server = s; }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static MapView createMap(World world) { return server.createMap(world); }
    public static MapView getMap(int id) { return server.getMap(id); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
}
