// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Block getBlock();
    int getX();
    int getY();
    int getZ();
    Material getType();
    void setType(Material type);
    byte getRawData();
    void setRawData(byte data);
    boolean update(boolean force, boolean applyPhysics);
}
