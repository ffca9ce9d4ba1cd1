// Stand-in for a Minecraft server's inventories (no Minecraft server can be had here).
package org.bukkit.standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInInventory implements PlayerInventory {
    private final ItemStack[] items;

    StandInInventory(int size) { items = new ItemStack[size]; }
    public ItemStack[] getContents() { return items.clone(); }
    public void setContents(ItemStack[] contents) { for (int i = 0; i < items.length; i++) items[i] = i < contents.length ? contents[i] : null; }
    public ItemStack getItem(int index) { return items[index]; }
    public void setItem(int index, ItemStack item) { items[index] = item; }
    public boolean contains(Material type) { for (ItemStack i : items) if (i != null && i.getType() == type) return true; return false; }

    /** Puts each item in the first empty slot; those that find none are returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        next: for (int n = 0; n < add.length; n++) {
            for (int i = 0; i < items.length; i++) if (items[i] == null) { items[i] = add[n]; continue next; }
            left.put(n, add[n]);
        }
        return left;
    }
}
