// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A menu, a player's inventory or a container's; a menu is also the view that it opens in. */
final class StubInventory implements PlayerInventory, InventoryView {
    final String title;
    private final ItemStack[] items;
    private final Location location;

    StubInventory(int size, String title, Location location) { this.items = new ItemStack[size]; this.title = title; this.location = location; }

    static boolean empty(ItemStack item) { return item == null || item.getAmount() <= 0 || item.getType() == Material.AIR; }

    @Override public String getTitle() { return title; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack item) { items[slot] = item; }
    @Override public ItemStack[] getContents() { return items; }
    @Override public ItemStack[] getStorageContents() { return items; }
    @Override public Location getLocation() { return location; }

    /** Fills stacks of the same plain item up to their size, then empty slots; returns what did not fit, by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int amount = stack.getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < items.length && amount > 0; slot++) {
                    ItemStack here = items[slot];
                    int put = 0;
                    if (pass == 0 && !empty(here) && here.getType() == stack.getType() && !here.hasItemMeta() && !stack.hasItemMeta()) {
                        put = Math.min(amount, here.getMaxStackSize() - here.getAmount());
                        here.setAmount(here.getAmount() + put);
                    } else if (pass == 1 && empty(here)) {
                        put = Math.min(amount, stack.getMaxStackSize());
                        items[slot] = stack.clone(); items[slot].setAmount(put);
                    }
                    amount -= put;
                }
            }
            if (amount > 0) { ItemStack rest = stack.clone(); rest.setAmount(amount); left.put(i, rest); }
        }
        return left;
    }

    List<String> filled() {
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) if (!empty(items[slot])) lines.add(slot + " " + items[slot]);
        return lines;
    }
}
