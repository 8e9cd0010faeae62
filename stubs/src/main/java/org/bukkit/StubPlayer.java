// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A player of the console server; like an offline-mode server, it takes its UUID from its name. */
final class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID id;
    private final StubInventory inventory = new StubInventory(36, null, null);
    private Location location;
    private String listName;
    private StubInventory menu;
    boolean online, sneaking;

    StubPlayer(StubServer server, String name) { this(server, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))); }

    StubPlayer(StubServer server, String name, UUID id) {
        this.server = server; this.name = name; this.id = id;
        this.location = new Location(server.world("world"), 0.5, 64, 0.5);
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public void sendMessage(String message) { server.out.println("[" + name + "] " + message); }
    @Override public boolean hasPermission(String permission) { return server.ops.contains(name.toLowerCase(Locale.ROOT)); }
    @Override public Location getLocation() { return location; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public void updateInventory() {}
    @Override public boolean performCommand(String command) { return server.dispatch(this, command); }
    @Override public String getPlayerListName() { return listName == null ? name : listName; }
    @Override public void setPlayerListName(String listName) { this.listName = listName; }

    @Override
    public boolean teleport(Location to) {
        location = to;
        sendMessage("teleported to " + to);
        return true;
    }

    @Override
    public InventoryView openInventory(Inventory opened) {
        menu = (StubInventory) opened;
        sendMessage("opened " + menu.title);
        menu.filled().forEach(slot -> server.out.println("  " + slot));
        return menu;
    }

    @Override
    public void closeInventory() {
        if (menu != null) sendMessage("closed " + menu.title);
        menu = null;
    }

    StubInventory menu() { return menu; }

    String show() {
        return "at " + location + ", list name: " + getPlayerListName() + ", menu: " + (menu == null ? "none" : menu.title)
                + ", inventory: " + String.join(", ", inventory.filled());
    }
}
