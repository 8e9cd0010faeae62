// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final ItemStack current;

    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, ItemStack current) { this.view = view; this.whoClicked = whoClicked; this.current = current; }

    public InventoryView getView() { return view; }

    public HumanEntity getWhoClicked() { return whoClicked; }

    public ItemStack getCurrentItem() { return current; }
}
