// Stand-in for a Minecraft server's world (no Minecraft server can be had here): blocks kept in memory.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

public final class StandInWorld implements World {
    /** What a block position holds: its type, legacy data, and a chest inventory or sign lines. */
    static final class Cell { Material type = Material.AIR; byte data; Inventory inventory; String[] lines; }

    private final String name;
    private final Map<Long, Cell> cells = new HashMap<>();
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    final List<Entity> entities = new ArrayList<>();

    StandInWorld(String name) { this.name = name; }
    public String getName() { return name; }
    /**
     * Both heights are fixed for every world here, while Bukkit reports each world's own limits.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(x, y, z); }
    public List<Entity> getEntities() { return new ArrayList<>(entities); }
    private static long key(int x, int z) { return (long) x << 32 | (z & 0xffffffffL); }

    public Chunk getChunkAt(int x, int z) { return chunks.computeIfAbsent(key(x, z), k -> new StandInChunk(x, z)); }
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) { getChunkAt(x, z).load(); return tickets.computeIfAbsent(key(x, z), k -> new HashSet<>()).add(plugin); }
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> set = tickets.get(key(x, z));
        boolean removed = set != null && set.remove(plugin);
        if (set != null && set.isEmpty()) tickets.remove(key(x, z));
        return removed;
    }

    /** Unloads the loaded chunks far from the player that hold no ticket, unless a listener cancels it. */
    void unloadFarChunks(Location player) {
        for (StandInChunk c : new ArrayList<>(chunks.values())) {
            if (!c.loaded || tickets.containsKey(key(c.x, c.z))) continue;
            // The radius of eight chunks is fixed here, whereas a real server keeps chunks near a
            // player by its view distance.
            if (player != null && player.getWorld() == this && Math.max(Math.abs(c.x - (player.getBlockX() >> 4)), Math.abs(c.z - (player.getBlockZ() >> 4))) <= 8) continue;
            ChunkUnloadEvent event = new ChunkUnloadEvent(c);
            StandInServer.get().callEvent(event);
            if (!event.isCancelled()) c.loaded = false;
        }
    }

    public Entity spawnEntity(Location location, EntityType type) {
        if (type != EntityType.ITEM_FRAME) throw new UnsupportedOperationException("Stand-in spawns item frames only");
        StandInEntity.Frame frame = new StandInEntity.Frame(location);
        entities.add(frame);
        return frame;
    }

    private Cell cell(int x, int y, int z) { return cells.getOrDefault(pos(x, y, z), new Cell()); }
    private Cell write(int x, int y, int z) { return cells.computeIfAbsent(pos(x, y, z), k -> new Cell()); }
    private static long pos(int x, int y, int z) { return ((long) x & 0x3ffffff) << 38 | ((long) z & 0x3ffffff) << 12 | (y + 2048 & 0xfff); }

    final class StandInChunk implements Chunk {
        final int x, z;
        boolean loaded = true;
        StandInChunk(int x, int z) { this.x = x; this.z = z; }
        public World getWorld() { return StandInWorld.this; }
        public int getX() { return x; }
        public int getZ() { return z; }
        public boolean load() { return loaded = true; }
    }

    final class StandInBlock implements Block {
        final int x, y, z;
        StandInBlock(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
        public int getX() { return x; }
        public int getZ() { return z; }
        public World getWorld() { return StandInWorld.this; }
        public Location getLocation() { return new Location(StandInWorld.this, x, y, z); }
        public Material getType() { return cell(x, y, z).type; }
        public void setType(Material type) { State s = new State(this); s.type = type; s.data = 0; s.update(true, true); }
        public Block getRelative(BlockFace f) { return new StandInBlock(x + f.getModX(), y + f.getModY(), z + f.getModZ()); }
        public BlockState getState() {
            Material type = getType();
            return type == Material.CHEST ? new ChestState(this) : type == Material.OAK_SIGN ? new SignState(this) : new State(this);
        }
    }

    /** A snapshot of a block: update writes its type and data back, and a new type drops the old inventory and lines. */
    class State implements BlockState {
        final StandInBlock block;
        Material type;
        byte data;
        State(StandInBlock block) { this.block = block; Cell c = cell(block.x, block.y, block.z); type = c.type; data = c.data; }
        public Block getBlock() { return block; }
        public int getX() { return block.x; }
        public int getY() { return block.y; }
        public int getZ() { return block.z; }
        public Material getType() { return type; }
        public void setType(Material type) { this.type = type; }
        public byte getRawData() { return data; }
        public void setRawData(byte data) { this.data = data; }
        /**
         * Force and physics are ignored, and this always writes and returns true, whereas Bukkit
         * returns false without writing when force is false and the block's type has changed since
         * the snapshot.
         */
        public boolean update(boolean force, boolean physics) {
            Cell c = write(block.x, block.y, block.z);
            if (c.type != type) { c.inventory = null; c.lines = null; }
            c.type = type; c.data = data;
            if (type == Material.AIR && c.inventory == null && c.lines == null) cells.remove(pos(block.x, block.y, block.z));
            return true;
        }
    }

    final class ChestState extends State implements Chest {
        ChestState(StandInBlock block) { super(block); }
        /** The chest's live inventory. */
        public Inventory getBlockInventory() {
            Cell c = write(block.x, block.y, block.z);
            if (c.inventory == null) c.inventory = new StandInInventory(27);
            return c.inventory;
        }
        public Inventory getInventory() { return getBlockInventory(); }
    }

    final class SignState extends State implements Sign {
        final String[] lines;
        SignState(StandInBlock block) { super(block); String[] l = cell(block.x, block.y, block.z).lines; lines = l == null ? new String[] {"", "", "", ""} : l.clone(); }
        public String[] getLines() { return lines; }
        public void setLine(int index, String line) { lines[index] = line; }
        @Override public boolean update(boolean force, boolean physics) {
            super.update(force, physics);
            if (type == Material.OAK_SIGN) write(block.x, block.y, block.z).lines = lines.clone();
            return true;
        }
    }
}
