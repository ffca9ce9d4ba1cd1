// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    boolean teleport(Location location);
    boolean isValid();
    void remove();
}
