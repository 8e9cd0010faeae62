// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Location;

public interface Inventory {
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    ItemStack[] getContents();
    ItemStack[] getStorageContents();
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    Location getLocation();
}
