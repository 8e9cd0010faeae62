// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit;

import java.io.PrintStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world of the console server: every block is AIR until set; chests, barrels and hoppers keep an inventory. */
final class StubWorld implements World {
    private final String name;
    private final PrintStream out;
    private final Map<List<Integer>, Material> types = new HashMap<>();
    private final Map<List<Integer>, StubInventory> contents = new HashMap<>();

    StubWorld(String name, PrintStream out) { this.name = name; this.out = out; }

    @Override public String getName() { return name; }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        out.println("dropped " + item + " at " + location);
        return () -> location;
    }

    BlockAt blockAt(int x, int y, int z) { return new BlockAt(x, y, z); }

    final class BlockAt implements Block, Container {
        private final int x, y, z;
        private final List<Integer> key;

        private BlockAt(int x, int y, int z) { this.x = x; this.y = y; this.z = z; this.key = List.of(x, y, z); }

        @Override public Material getType() { return types.getOrDefault(key, Material.AIR); }

        void setType(Material type) { types.put(key, type); }

        @Override public Location getLocation() { return new Location(StubWorld.this, x, y, z); }

        @Override
        public BlockState getState() { return EnumSet.of(Material.CHEST, Material.BARREL, Material.HOPPER).contains(getType()) ? this : (BlockState) this::getType; }

        @Override public StubInventory getInventory() { return contents.computeIfAbsent(key, k -> new StubInventory(27, null, getLocation())); }

        @Override public String toString() { return name + " " + x + " " + y + " " + z; }
    }
}
