// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    Player getPlayer();
}
