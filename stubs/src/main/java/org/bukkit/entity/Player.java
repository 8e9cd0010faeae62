// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean isSneaking();
    boolean teleport(Location location);
    PlayerInventory getInventory();
    void updateInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    boolean performCommand(String command);
    String getPlayerListName();
    void setPlayerListName(String name);
}
