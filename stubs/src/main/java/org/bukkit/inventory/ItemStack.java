// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null; }

    /** Unlike Bukkit's, this hands out the stack's own meta rather than a copy. */
    public ItemMeta getItemMeta() { return meta == null ? new Meta() : meta; }

    public boolean setItemMeta(ItemMeta meta) { this.meta = meta; return true; }

    @Override
    public ItemStack clone() {
        // The copy shares this stack's meta object, while Bukkit clones the meta too; with
        // getItemMeta handing out that same object, editing one stack's meta also changes the
        // other's.
        try { return (ItemStack) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public String toString() { return type + (amount == 1 ? "" : " x" + amount) + (meta == null ? "" : " " + meta); }

    /**
     * Every item gets this book meta whatever its material, where Bukkit gives meta matching the
     * type.
     */
    private static final class Meta implements BookMeta {
        private String name, title, author;
        private List<String> lore = List.of();
        private final List<String> pages = new ArrayList<>();

        @Override public String getDisplayName() { return name; }
        @Override public void setDisplayName(String name) { this.name = name; }
        @Override public void setLore(List<String> lore) { this.lore = List.copyOf(lore); }
        /**
         * Always accepts the title, though Bukkit refuses titles that are too long.
         */
        @Override public boolean setTitle(String title) { this.title = title; return true; }
        @Override public void setAuthor(String author) { this.author = author; }
        @Override public void addPage(String... pages) { this.pages.addAll(List.of(pages)); }

        @Override
        public String toString() {
            List<String> parts = new ArrayList<>();
            if (name != null) parts.add(name);
            parts.addAll(lore);
            if (title != null) parts.add("book \"" + title + "\" by " + author + ", " + pages.size() + " pages");
            return ChatColor.stripColor(String.join(" | ", parts));
        }
    }
}
