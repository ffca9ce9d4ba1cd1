// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    public MapRenderer(boolean contextual) { }
    public abstract void render(MapView view, MapCanvas canvas, Player player);
}
