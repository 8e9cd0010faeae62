// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit.inventory.meta;

public interface BookMeta extends ItemMeta {
    boolean setTitle(String title);
    void setAuthor(String author);
    void addPage(String... pages);
}
