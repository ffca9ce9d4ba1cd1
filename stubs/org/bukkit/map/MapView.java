// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.map;

import java.util.List;

import org.bukkit.World;

public interface MapView {
    int getId();
    World getWorld();
    List<MapRenderer> getRenderers();
    void addRenderer(MapRenderer renderer);
    boolean removeRenderer(MapRenderer renderer);
}
