/*
 * Captures a block's type and state as a small map and rebuilds a BlockState from it, using
 * reflection so the same code runs with or without the BlockData API. capture stores either a
 * blockData string or a legacy data byte, and load reads back whichever key is present.
 */
package fr.obrolor.pixelprinter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

final class OriginalBlock {
    private OriginalBlock() {}

    /**
     * When TileState is missing, any state whose runtime class is not CraftBlockState is treated
     * as a tile-entity state.
     */
    static boolean tile(BlockState state) {
        try { return Class.forName("org.bukkit.block.TileState").isInstance(state); }
        catch (ClassNotFoundException e) { return !state.getClass().getSimpleName().equals("CraftBlockState"); }
    }

    static Map<String, Object> capture(BlockState state) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("type", state.getType().name());
        try {
            Class<?> bd = Class.forName("org.bukkit.block.data.BlockData");
            Object blockData = BlockState.class.getMethod("getBlockData").invoke(state);
            data.put("blockData", bd.getMethod("getAsString").invoke(blockData));
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // Only a missing class or method selects the legacy byte; other reflection failures
            // are rethrown unchecked.
            data.put("legacyData", (int) state.getRawData());
        } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
        return data;
    }

    /**
     * Returns the current block's state set to the saved type and data without calling update, so
     * the world changes only when the caller applies it. An unknown material name throws
     * IllegalArgumentException, and legacyData may be any Number.
     */
    static BlockState load(Block current, Map<String, Object> data) {
        BlockState state = current.getState();
        Material type = Material.getMaterial(String.valueOf(data.get("type")));
        if (type == null) throw new IllegalArgumentException("Matériau disparu: " + data.get("type"));
        state.setType(type);
        try {
            if (data.containsKey("blockData")) {
                Class<?> bd = Class.forName("org.bukkit.block.data.BlockData");
                Object value = Bukkit.class.getMethod("createBlockData", String.class).invoke(null, data.get("blockData"));
                BlockState.class.getMethod("setBlockData", bd).invoke(state, value);
            } else state.setRawData(((Number) data.get("legacyData")).byteValue());
            return state;
        } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
    }
}
