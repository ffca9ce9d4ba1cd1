// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public interface Inventory {
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    boolean contains(Material type);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
