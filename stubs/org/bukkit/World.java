// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;

public interface World {
    String getName();
    int getMinHeight();
    int getMaxHeight();
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    List<Entity> getEntities();
    Entity spawnEntity(Location location, EntityType type);
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    boolean removePluginChunkTicket(int x, int z, Plugin plugin);
}
