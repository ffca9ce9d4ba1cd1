// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

/** An item: type, amount, and the map view that a filled map shows. */
public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;
    private short damage;
    private MapView view;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public ItemStack(Material type, int amount, short damage) { this(type, amount); this.damage = damage; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public short getDurability() { return damage; }

    /**
     * Gives map meta for every item type, where Bukkit gives map meta only for filled maps.
     */
    public ItemMeta getItemMeta() {
        MapView[] held = {view};
        return new MapMeta() {
            public MapView getMapView() { return held[0]; }
            public void setMapView(MapView v) { held[0] = v; }
        };
    }
    /**
     * Casts to map meta, so null or any other meta throws here. Bukkit clears the meta on null and
     * returns false for meta that does not fit.
     */
    public boolean setItemMeta(ItemMeta meta) { view = ((MapMeta) meta).getMapView(); return true; }

    public boolean isSimilar(ItemStack o) { return o != null && type == o.type && damage == o.damage && Objects.equals(view, o.view); }
    @Override public ItemStack clone() { ItemStack c = new ItemStack(type, amount, damage); c.view = view; return c; }

    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        m.put("amount", amount);
        if (damage != 0) m.put("damage", damage);
        if (view != null) m.put("map-id", view.getId());
        return m;
    }
    public static ItemStack deserialize(Map<String, Object> m) {
        ItemStack item = new ItemStack(Material.valueOf((String) m.get("type")), ((Number) m.get("amount")).intValue(),
                m.containsKey("damage") ? ((Number) m.get("damage")).shortValue() : 0);
        if (m.containsKey("map-id")) item.view = Bukkit.getMap(((Number) m.get("map-id")).intValue());
        return item;
    }
}
