// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    int getX();
    int getZ();
    World getWorld();
    Location getLocation();
    Material getType();
    void setType(Material type);
    Block getRelative(BlockFace face);
    BlockState getState();
}
