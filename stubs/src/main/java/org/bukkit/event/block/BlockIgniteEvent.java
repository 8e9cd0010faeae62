// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockIgniteEvent extends BlockEvent {
    private final Player player;

    public BlockIgniteEvent(Block block, Player player) { super(block); this.player = player; }

    public Player getPlayer() { return player; }
}
