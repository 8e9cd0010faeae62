// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit;

public final class ChatColor {
    private ChatColor() {}

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789abcdefklmnorx".indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text) { return text == null ? null : text.replaceAll("(?i)\u00A7[0-9a-fk-orx]", ""); }
}
