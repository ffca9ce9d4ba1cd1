// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Player player;
    private boolean cancel, canBuild;

    public BlockPlaceEvent(Block placed, BlockState replaced, Block against, ItemStack item, Player player, boolean canBuild) {
        this.player = player; this.canBuild = canBuild;
    }
    public Player getPlayer() { return player; }
    public boolean canBuild() { return canBuild; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
