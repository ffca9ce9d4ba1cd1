// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends Entity, CommandSender {
    boolean isOnline();
    PlayerInventory getInventory();
    void setGameMode(GameMode mode);
    boolean performCommand(String command);
}
