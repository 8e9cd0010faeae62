// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running server, the console server of this stand-in. */
public final class Bukkit {
    private static StubServer server;

    private Bukkit() {}

    static void setServer(StubServer current) { server = current; }

    public static Server getServer() { return server; }

    public static World getWorld(String name) { return server.world(name); }

    public static Player getPlayerExact(String name) { return getOfflinePlayer(name).getPlayer(); }

    public static Player getPlayer(UUID id) { return getOfflinePlayer(id).getPlayer(); }

    /** A player who joined is known by name, online or not; any other name gets the UUID that it would join with. */
    public static OfflinePlayer getOfflinePlayer(String name) {
        StubPlayer known = server.players.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new StubPlayer(server, name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        for (StubPlayer known : server.players.values()) if (known.getUniqueId().equals(id)) return known;
        return new StubPlayer(server, null, id);
    }

    public static Collection<? extends Player> getOnlinePlayers() { return server.players.values().stream().filter(StubPlayer::isOnline).toList(); }

    public static BukkitScheduler getScheduler() { return server; }

    public static PluginManager getPluginManager() { return server; }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return new StubInventory(size, title, null); }
}
