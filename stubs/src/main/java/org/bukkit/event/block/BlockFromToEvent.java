// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFromToEvent extends BlockEvent {
    private final Block to;

    public BlockFromToEvent(Block block, Block to) { super(block); this.to = to; }

    public Block getToBlock() { return to; }
}
