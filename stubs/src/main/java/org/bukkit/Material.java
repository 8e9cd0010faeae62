// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit;

public enum Material {
    AIR, STONE, CHEST, BARREL, HOPPER, OAK_DOOR, LEVER, WATER, FIRE, DIAMOND, DIAMOND_BLOCK, ENDER_PEARL(16), BOOK,
    WRITTEN_BOOK(16), WRITABLE_BOOK(1), GRASS_BLOCK, PLAYER_HEAD, BEACON, COMPARATOR, NAME_TAG, LIME_WOOL, RED_WOOL, ARROW,
    OAK_SIGN(16), MAP, BARRIER, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE;

    private final int maxStackSize;

    Material() { this(64); }

    Material(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int getMaxStackSize() { return maxStackSize; }
}
