// Stand-in for a Minecraft server's entities (no Minecraft server can be had here): item frames and the one player.
package org.bukkit.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInEntity implements org.bukkit.entity.Entity {
    private final UUID id;
    private Location location;
    boolean valid = true;

    StandInEntity(UUID id, Location location) { this.id = id; this.location = location.clone(); }
    public UUID getUniqueId() { return id; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    /**
     * Teleporting here always succeeds and raises no event, whereas for a player a Bukkit server
     * fires a teleport event that a listener can cancel.
     */
    public boolean teleport(Location to) {
        ((StandInWorld) location.getWorld()).entities.remove(this);
        location = to.clone();
        ((StandInWorld) location.getWorld()).entities.add(this);
        return true;
    }
    public boolean isValid() { return valid; }
    public void remove() { valid = false; ((StandInWorld) location.getWorld()).entities.remove(this); }

    static final class Frame extends StandInEntity implements ItemFrame {
        private BlockFace facing = BlockFace.SOUTH;
        private ItemStack item;
        Frame(Location location) { super(UUID.randomUUID(), location); }
        public BlockFace getFacing() { return facing; }
        /**
         * The force flag is ignored and any face is taken, while in Bukkit an unforced change with
         * no valid spot for the frame returns false.
         */
        public boolean setFacingDirection(BlockFace face, boolean force) { facing = face; return true; }
        public ItemStack getItem() { return item == null ? new ItemStack(Material.AIR) : item.clone(); }
        public void setItem(ItemStack item) { this.item = item == null ? null : item.clone(); }
    }

    /** The one online player: an op whose messages are printed on the console. */
    static final class StandInPlayer extends StandInEntity implements Player {
        private final String name;
        private final StandInInventory inventory = new StandInInventory(36);
        private boolean op = true;
        /** Permissions set apart from op; the plug-in's permissions otherwise default to op. */
        final Map<String, Boolean> permissions = new HashMap<>();
        GameMode mode = GameMode.SURVIVAL;
        StandInPlayer(String name, Location location) { super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), location); this.name = name; }
        public String getName() { return name; }
        public void sendMessage(String message) { System.out.println("[" + name + " <- chat] " + message); }
        public boolean hasPermission(String permission) { return permissions.getOrDefault(permission, op); }
        public void setOp(boolean op) { this.op = op; }
        public boolean isOnline() { return valid; }
        public PlayerInventory getInventory() { return inventory; }
        public void setGameMode(GameMode mode) { this.mode = mode; }
        public boolean performCommand(String command) { return StandInServer.get().dispatch(this, command); }
    }
}
