// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Player getPlayer(UUID id);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    List<World> getWorlds();
    MapView createMap(World world);
    MapView getMap(int id);
    String getBukkitVersion();
}
