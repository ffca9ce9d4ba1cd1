// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.block;

public interface Sign extends TileState {
    String[] getLines();
    void setLine(int index, String line);
}
