package fr.obrolor.pixelprinter;

import java.lang.reflect.Constructor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapView;

/**
 * What differs between server versions. As in OriginalBlock, newer API is reached by reflection and
 * older API directly.
 */
final class Compat {
    private Compat() {}

    /** Worlds start at 0 on servers without getMinHeight. */
    static int minHeight(World world) {
        try { return (Integer) World.class.getMethod("getMinHeight").invoke(world); }
        catch (NoSuchMethodException e) { return 0; }
        catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
    }

    /** Sets the material, then the legacy data value on servers that still have one. */
    static void set(Block block, Palette.Swatch swatch) {
        block.setType(swatch.material);
        if (swatch.data != 0) try { Block.class.getMethod("setData", byte.class).invoke(block, swatch.data); }
        catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
    }

    /** Map ids are int on newer servers and short on older ones. */
    static int mapId(MapView view) {
        try { return ((Number) MapView.class.getMethod("getId").invoke(view)).intValue(); }
        catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
    }

    static MapView map(int id) {
        try {
            try { return (MapView) Bukkit.class.getMethod("getMap", int.class).invoke(null, id); }
            catch (NoSuchMethodException e) { return (MapView) Bukkit.class.getMethod("getMap", short.class).invoke(null, (short) id); }
        } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
    }

    /** A FILLED_MAP whose MapMeta holds the view, or on older servers a MAP whose durability is the id. */
    @SuppressWarnings("deprecation")
    static ItemStack mapItem(MapView view) {
        Material filled = Material.getMaterial("FILLED_MAP");
        if (filled == null) return new ItemStack(Material.MAP, 1, (short) mapId(view));
        ItemStack item = new ItemStack(filled);
        try {
            ItemMeta meta = item.getItemMeta();
            Class.forName("org.bukkit.inventory.meta.MapMeta").getMethod("setMapView", MapView.class).invoke(meta, view);
            item.setItemMeta(meta);
        } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
        return item;
    }

    @SuppressWarnings("deprecation")
    static MapView mapView(ItemStack item) {
        if (Material.getMaterial("FILLED_MAP") == null) return map(item.getDurability());
        try { return (MapView) Class.forName("org.bukkit.inventory.meta.MapMeta").getMethod("getMapView").invoke(item.getItemMeta()); }
        catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
    }

    /** 1.7 spawns the frame on its backing block: it is moved in front of it, along its facing. */
    static void repairLegacyFrame(ItemFrame frame, Location backing) {
        if (!Bukkit.getBukkitVersion().startsWith("1.7.")) return;
        BlockFace face = frame.getFacing();
        frame.teleport(backing.clone().add(face.getModX(), 0, face.getModZ()));
    }

    /**
     * Takes the constructor with the most parameters, each filled by its type; an EquipmentSlot is
     * the main hand.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static HangingPlaceEvent hangingEvent(ItemFrame frame, Player player, Block block, BlockFace face, ItemStack item) {
        Constructor<?> best = null;
        for (Constructor<?> c : HangingPlaceEvent.class.getConstructors()) if (best == null || c.getParameterCount() > best.getParameterCount()) best = c;
        Class<?>[] types = best.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            args[i] = t == ItemStack.class ? item : t == BlockFace.class ? face : t.isInstance(player) ? player : t.isInstance(frame) ? frame
                    : t.isInstance(block) ? block : t.isEnum() ? Enum.valueOf((Class) t, "HAND") : null;
        }
        try { return (HangingPlaceEvent) best.newInstance(args); }
        catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
    }

    /** Older servers cancel the unload; newer ones keep the chunk through the job's plugin ticket. */
    static void preventUnload(ChunkUnloadEvent event) {
        try { ChunkUnloadEvent.class.getMethod("setCancelled", boolean.class).invoke(event, true); }
        catch (NoSuchMethodException ignored) { }
        catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
    }
}
