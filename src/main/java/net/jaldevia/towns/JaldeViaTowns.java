/*
 * Runs a Bukkit server plugin where players found towns that claim chunks, join towns into
 * nations, and pay for creation, taxes, land plots and warps in diamond items taken from
 * inventories. All state lives in in-memory maps keyed by generated id strings and
 * "world:chunkX:chunkZ" claim keys. Commands and menu clicks change those maps and then call
 * saveData, which rewrites the whole YAML data file; loadData rebuilds every map from that file.
 * Event handlers read the same claim map to cancel building, interaction, damage, explosions,
 * fire, fluids and hopper moves in claimed chunks. Chest-inventory menus are recognised by title,
 * and most button clicks are replayed through performCommand so they pass the same checks as typed
 * commands.
 */
package net.jaldevia.towns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class JaldeViaTowns extends JavaPlugin implements Listener {

    /**
     * Matches the color-translated " [town]" suffix that updateTab appends to a tab-list name,
     * anchored at the end, so the old suffix can be stripped before a new one is added and
     * repeated refreshes do not stack suffixes.
     */
    private static final Pattern TOWN_SUFFIX = Pattern.compile(" \u00A78\\[\u00A7a.+\u00A78\\]$");
    /**
     * Blocked as town names because handleTown checks subcommands before its default case, which
     * treats an unknown first argument as a town to visit. A town named "claim" could therefore
     * never be reached with "/town claim". The check runs on the underscore-joined, lowercased
     * name.
     */
    private static final Set<String> RESERVED_TOWN_NAMES = Set.of(
            "create", "spawn", "invite", "accept", "deny", "kick", "leave", "disband", "claim", "unclaim",
            "info", "members", "rank", "chat", "tax", "bank", "land", "warp", "access", "settings",
            "browse", "visit", "tp", "help", "helpbook", "menu", "roles", "deposit", "withdraw", "delete");

    /**
     * Towns keyed by their random id string, not by display name; findTown scans display names
     * case-insensitively and only then tries the map key.
     */
    private final Map<String, Town> towns = new HashMap<>();
    private final Map<String, Nation> nations = new HashMap<>();
    /**
     * Reverse index from player to town id. Join, accept, kick, leave, setmayor, deleteTown and
     * loadData each update it together with Town.members, and townOf resolves membership only
     * through this map.
     */
    private final Map<UUID, String> playerTowns = new HashMap<>();
    /**
     * Every claimed chunk keyed by claimKey; each owning Town.claims set holds the same keys, so
     * claim and unclaim paths change both collections.
     */
    private final Map<String, Claim> claims = new HashMap<>();
    /**
     * At most one pending invite per player: a second invite overwrites the first, and accept or
     * deny removes the entry. Invites are not written by saveData, so they do not survive a
     * restart.
     */
    private final Map<UUID, String> townInvites = new HashMap<>();
    /**
     * Pending nation invites, keyed by invited town id and mapped to nation id, so each town holds
     * at most one offer at a time.
     */
    private final Map<String, String> nationInvites = new HashMap<>();
    /**
     * Last-request timestamps in milliseconds for confirm; onQuit drops a player's entry.
     */
    private final Map<UUID, Long> confirmations = new HashMap<>();
    /**
     * Players who toggled admin bypass with /townadmin bypass. canBypass also requires the
     * permission, and the set is never saved, so bypass resets on restart.
     */
    private final Set<UUID> bypassEnabled = new HashSet<>();

    /**
     * Set in onEnable to data.yml inside the plugin folder; loadData, saveData and backupData read
     * and write it.
     */
    private File dataFile;
    /**
     * Holds the configuration last loaded by loadData or last written successfully by saveData.
     */
    private YamlConfiguration data;

    /**
     * Roles stored per member. The build flag decides canBuildAt for town members (Mayor, Officer
     * and Builder may build), while canManage separately grants management only to MAYOR and
     * OFFICER. Enum names are what saveData writes and loadData parses with valueOf.
     */
    private enum TownRole {
        MAYOR("Mayor", true), OFFICER("Officer", true), BUILDER("Builder", true), MEMBER("Member", false),
        VISITOR("Visitor", false);
        private final String label;
        private final boolean build;
        TownRole(String label, boolean build) { this.label = label; this.build = build; }
    }

    /**
     * In-memory town record. id is the persisted section key and never changes; name is the
     * display name. members includes the mayor with role MAYOR, claims mirrors the global claim
     * map, and unpaid accumulates tax owed by members who could not pay during collection.
     */
    private static final class Town {
        private final String id, name;
        private UUID mayor;
        private Location spawn;
        private final Map<UUID, TownRole> members = new HashMap<>();
        private final Set<String> claims = new HashSet<>();
        private final Map<String, TownWarp> warps = new HashMap<>();
        private final Map<UUID, Integer> unpaid = new HashMap<>();
        private final List<String> bankHistory = new ArrayList<>();
        /**
         * bank is the diamond balance; tax is the per-member amount charged by /town tax collect.
         * Both start at zero.
         */
        private int bank, tax;
        private String nationId;
        /**
         * Town rules read by the protection handlers; a new town gets false for each except
         * isPublic, which comes from config.
         */
        private boolean isPublic, pvpAllowed, visitorSwitchesAllowed, explosionsAllowed, fireSpreadAllowed;
        private Town(String id, String name, UUID mayor) { this.id = id; this.name = name; this.mayor = mayor; }
    }

    /**
     * Nation record. capitalTownId is fixed at founding: the capital cannot be kicked or leave,
     * pays no nation tax, and deleting the capital town dissolves the nation. towns holds member
     * town ids that must match each Town.nationId.
     */
    private static final class Nation {
        private final String id, name, capitalTownId;
        private UUID leader;
        private final Set<String> towns = new HashSet<>();
        private int tax, bank;
        /**
         * Chat and tab-list prefix settings. prefixColor takes either an "&" code or a "#RRGGBB"
         * value, which nationPrefix turns into a legacy hex sequence.
         */
        private boolean prefixEnabled = true;
        private String prefixColor = "&b";
        private final List<String> bankHistory = new ArrayList<>();
        private Nation(String id, String name, UUID leader, String capitalTownId) {
            this.id = id; this.name = name; this.leader = leader; this.capitalTownId = capitalTownId;
        }
    }

    /**
     * One claimed chunk. buyer becomes the plot owner after a land purchase and may build there
     * like a trusted player. price and forSale hold an open sale, and townId links back to the
     * owning Town.
     */
    private static final class Claim {
        private final String world; private final int x, z; private final String townId;
        private int price; private UUID seller, buyer; private boolean forSale;
        private final Set<UUID> trusted = new HashSet<>();
        /**
         * Takes the chunk coordinates of the location, so the world:x:z fields line up with the
         * key that claimKey builds for the same spot.
         */
        private Claim(Location location, String townId) { this(location.getWorld().getName(), location.getChunk().getX(), location.getChunk().getZ(), townId); }
        private Claim(String world, int x, int z, String townId) { this.world = world; this.x = x; this.z = z; this.townId = townId; }
    }

    /**
     * Named teleport point inside a town; the name is lowercased and dot-free, so it can serve as
     * a YAML path segment in saveData.
     */
    private static final class TownWarp {
        private final String name; private final Location location;
        private TownWarp(String name, Location location) { this.name = name; this.location = location; }
    }

    /**
     * Data is loaded before listeners are registered, so protection handlers never see empty maps.
     * The autosave period is in ticks (20 per second): 5 minutes gives 20*60*5 = 6000 ticks.
     * Math.max(1, …) keeps a zero or negative setting from producing a non-positive period.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        dataFile = new File(getDataFolder(), "data.yml");
        loadData();
        getServer().getPluginManager().registerEvents(this, this);
        int mins = Math.max(1, getConfig().getInt("storage.autosave-minutes", 5));
        Bukkit.getScheduler().runTaskTimer(this, this::saveData, 20L * 60 * mins, 20L * 60 * mins);
        Bukkit.getScheduler().runTaskLater(this, this::refreshBlueMap, 40L);
        getLogger().info("JaldeViaTowns enabled with " + towns.size() + " towns and " + claims.size() + " claims.");
    }

    /**
     * Writes the full state once more on shutdown, so changes made since the last autosave are
     * kept.
     */
    @Override public void onDisable() { saveData(); }

    /**
     * Admin commands are routed before the player check, so the console can run them. Every other
     * command needs a Player. Returning false for an unknown command name makes Bukkit print the
     * command's usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("townadmin")) return handleTownAdmin(sender, args);
        if (name.equals("nationadmin")) return handleNationAdmin(sender, args);
        if (!(sender instanceof Player player)) { sender.sendMessage(color("&cOnly players can use this command.")); return true; }
        if (name.equals("town")) return handleTown(player, args);
        if (name.equals("nation")) return handleNation(player, args);
        if (name.equals("tc")) return handleChatAlias(player, true, args);
        if (name.equals("nc")) return handleChatAlias(player, false, args);
        return false;
    }

    /**
     * Bare "/town": sneaking opens the menu, otherwise it teleports home if a spawn exists, and
     * openTownMenu also accepts a null town. Subcommand branches return through fail and usage,
     * which return true, so Bukkit never prints its own usage for handled input.
     */
    private boolean handleTown(Player player, String[] args) {
        Town town = townOf(player.getUniqueId());
        if (args.length == 0) {
            if (town != null && player.isSneaking()) openTownMenu(player, town);
            else if (town != null && town.spawn != null) { player.teleport(town.spawn); msg(player, "&aWelcome home to &f" + town.name + "&a."); }
            else openTownMenu(player, town);
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "menu" -> openTownMenu(player, town);
            case "create" -> {
                if (args.length < 2) return usage(player, "/town create <name>");
                if (town != null) return fail(player, "You are already in a town.");
                // Multi-word names are joined with underscores, e.g. "/town create New Haven"
                // becomes "New_Haven". The reserved check uses the lowercase form, so "Claim" is
                // rejected as well.
                String requested = String.join("_", List.of(args).subList(1, args.length));
                if (RESERVED_TOWN_NAMES.contains(requested.toLowerCase(Locale.ROOT)))
                    return fail(player, "That name is reserved for a town command.");
                // findTown compares case-insensitively, so "riverton" counts as taken when
                // "Riverton" exists.
                if (findTown(requested) != null) return fail(player, "That town name is already taken.");
                int price = getConfig().getInt("costs.town-create", 64);
                // The fee is charged before anything is built. takeDiamonds counts before
                // removing, so a player who cannot pay loses nothing.
                if (!takeDiamonds(player, price)) return fail(player, "You need " + price + " diamonds to create a town.");
                // The creator becomes mayor and first member with their current position as spawn.
                // Both towns and playerTowns are filled, so townOf finds the new town at once.
                Town created = new Town(UUID.randomUUID().toString(), requested, player.getUniqueId());
                created.members.put(player.getUniqueId(), TownRole.MAYOR);
                created.spawn = player.getLocation();
                created.isPublic = getConfig().getBoolean("towns.default-public", false);
                towns.put(created.id, created); playerTowns.put(player.getUniqueId(), created.id);
                saveData();
                updateTab(player);
                msg(player, "&aTown created: &f" + created.name + "&a. Your current position is the town spawn.");
                msg(player, "&7Your town is currently &fprivate&7. Use &f/town access public &7to let visitors use &f/town visit " + created.name + "&7.");
            }
            case "spawn" -> {
                // "/town spawn <name>" acts as a visit; only the bare form changes the caller's
                // own spawn.
                if (args.length > 1) return visitTown(player, String.join("_", List.of(args).subList(1, args.length)));
                if (town == null) return fail(player, "You are not in a town.");
                if (!canManage(town, player, true)) return fail(player, "Only town leadership can set the spawn.");
                town.spawn = player.getLocation(); saveData(); msg(player, "&aTown spawn set here.");
            }
            case "invite" -> {
                if (args.length < 2) return usage(player, "/town invite <player>");
                if (town == null || !canManage(town, player, false)) return fail(player, "You cannot invite town members.");
                Player target = Bukkit.getPlayerExact(args[1]); if (target == null) return fail(player, "That player is not online.");
                if (townOf(target.getUniqueId()) != null) return fail(player, "That player is already in a town.");
                // Stores the town id, not the name, so the invite stays valid if nothing else
                // changes. A newer invite to the same player replaces it.
                townInvites.put(target.getUniqueId(), town.id);
                msg(target, "&e" + player.getName() + " invited you to &f" + town.name + "&e. Run &f/town accept&e.");
                msg(player, "&aInvitation sent.");
            }
            case "accept" -> {
                if (town != null) return fail(player, "You are already in a town.");
                // The invite is consumed before validation. With no invite, towns.get(null)
                // returns null on a HashMap and the player gets the no-invite message; the same
                // happens if the inviting town was deleted.
                String invite = townInvites.remove(player.getUniqueId());
                Town accepted = towns.get(invite); if (accepted == null) return fail(player, "You do not have a pending town invite.");
                accepted.members.put(player.getUniqueId(), TownRole.MEMBER); playerTowns.put(player.getUniqueId(), accepted.id); saveData();
                updateTab(player); msg(player, "&aYou joined &f" + accepted.name + "&a.");
            }
            case "deny" -> { townInvites.remove(player.getUniqueId()); msg(player, "&7Town invitation declined."); }
            case "kick" -> {
                if (args.length < 2) return usage(player, "/town kick <player>");
                if (town == null || !canManage(town, player, false)) return fail(player, "You cannot kick members.");
                // Looks the player up by name, so offline members can be kicked. The mayor is
                // protected by the check below.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                if (!town.members.containsKey(target.getUniqueId()) || target.getUniqueId().equals(town.mayor)) return fail(player, "That member cannot be removed.");
                town.members.remove(target.getUniqueId()); playerTowns.remove(target.getUniqueId());
                // Only the tab update depends on the player being online; saveData runs in every
                // case.
                if (target.isOnline()) updateTab(target.getPlayer()); saveData();
                msg(player, "&aRemoved &f" + target.getName() + "&a from the town.");
            }
            case "leave" -> {
                if (town == null) return fail(player, "You are not in a town.");
                // The mayor must transfer ownership or disband first, so a town is never left
                // without its mayor among its members.
                if (player.getUniqueId().equals(town.mayor)) return fail(player, "The mayor must disband the town or assign a new mayor.");
                town.members.remove(player.getUniqueId()); playerTowns.remove(player.getUniqueId()); saveData();
                updateTab(player); msg(player, "&7You left " + town.name + ".");
            }
            case "disband", "delete" -> {
                // Only opens the confirmation menu; the deletion happens in onMenuClick when the
                // mayor clicks Confirm, which checks mayorship again.
                if (town == null || !town.mayor.equals(player.getUniqueId())) return fail(player, "Only the mayor can disband this town.");
                openConfirmationMenu(player, "Town Disband", "This removes claims, land, warps and membership.");
            }
            case "claim" -> {
                if (town == null || !canManage(town, player, false)) return fail(player, "You cannot claim land.");
                // A chunk belongs to at most one town; claiming fails if any town already holds
                // the key.
                String key = claimKey(player.getLocation()); if (claims.containsKey(key)) return fail(player, "This chunk is already claimed.");
                // A limit of zero or less, the default, means no limit. With max 10, a town
                // holding 10 chunks is refused.
                int max = getConfig().getInt("claims.max-per-town", 0); if (max > 0 && town.claims.size() >= max) return fail(player, "This town has reached its claim limit.");
                Claim claim = new Claim(player.getLocation(), town.id); claims.put(key, claim); town.claims.add(key); saveData(); refreshBlueMap();
                msg(player, "&aChunk claimed for &f" + town.name + "&a.");
            }
            case "unclaim" -> {
                if (town == null || !canManage(town, player, false)) return fail(player, "You cannot unclaim land.");
                Claim claim = claims.get(claimKey(player.getLocation()));
                if (claim == null || !claim.townId.equals(town.id)) return fail(player, "Your town does not own this chunk.");
                // The key is rebuilt from the same location, so the global map and the town's own
                // set lose the same entry.
                claims.remove(claimKey(player.getLocation())); town.claims.remove(claimKey(player.getLocation())); saveData(); refreshBlueMap();
                msg(player, "&aChunk unclaimed.");
            }
            case "info" -> {
                // Shows the named town or the caller's own, and private towns are hidden from
                // non-members under the same rule as visiting.
                Town show = args.length > 1 ? findTown(args[1]) : town;
                if (show == null) return fail(player, "Town not found.");
                if (!canViewTown(player, show)) return fail(player, "That town is private.");
                msg(player, "&6&l" + show.name + " &7| Members: &f" + show.members.size() + " &7| Claims: &f" + show.claims.size() + " &7| Access: &f" + (show.isPublic ? "Public" : "Private") + " &7| Bank: &b" + show.bank + " diamonds");
            }
            case "members", "roles" -> {
                if (town == null) return fail(player, "You are not in a town.");
                openMembersMenu(player, town);
            }
            case "rank" -> {
                if (args.length < 3) return usage(player, "/town rank <player> <officer|builder|member|visitor>");
                if (town == null || !town.mayor.equals(player.getUniqueId())) return fail(player, "Only the mayor can assign town ranks.");
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                if (!town.members.containsKey(target.getUniqueId()) || target.getUniqueId().equals(town.mayor)) return fail(player, "That player is not a rankable member of your town.");
                // Role names are matched case-insensitively against the enum. Unknown text gives
                // the hint message, and MAYOR is refused so ownership changes only through
                // setmayor.
                TownRole role; try { role = TownRole.valueOf(args[2].toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException e) { return fail(player, "Use officer, builder, member, or visitor."); }
                if (role == TownRole.MAYOR) return fail(player, "Use /townadmin setmayor to transfer mayor ownership.");
                town.members.put(target.getUniqueId(), role); saveData();
                msg(player, "&aSet &f" + target.getName() + "&a to &f" + role.label + "&a.");
            }
            case "chat" -> {
                if (town == null || args.length < 2) return usage(player, "/town chat <message>");
                String text = String.join(" ", List.of(args).subList(1, args.length));
                // Delivered only to online members of the sender's town, the sender included;
                // nothing is logged or stored.
                for (UUID member : town.members.keySet()) { Player online = Bukkit.getPlayer(member); if (online != null) msg(online, "&2[Town] &f" + player.getName() + "&7: " + text); }
            }
            case "tax" -> { handleTownTax(player, town, args); }
            case "bank" -> { handleTownBank(player, town, args); }
            // Rewrites "/town deposit 5" into the argument array "bank deposit 5" so
            // handleTownBank handles both forms the same way.
            case "deposit" -> { handleTownBank(player, town, bankAlias("deposit", args)); }
            case "withdraw" -> { handleTownBank(player, town, bankAlias("withdraw", args)); }
            case "land" -> { handleLand(player, town, args); }
            case "warp" -> { handleWarp(player, town, args); }
            case "access" -> { handleTownAccess(player, town, args); }
            case "visit", "tp" -> { if (args.length < 2) return usage(player, "/town visit <town>"); return visitTown(player, String.join("_", List.of(args).subList(1, args.length))); }
            case "settings" -> {
                if (town == null || !town.mayor.equals(player.getUniqueId())) return fail(player, "Only the town mayor can edit town settings.");
                openTownSettingsMenu(player, town);
            }
            case "browse" -> openPublicTownsMenu(player);
            case "help" -> openTownHelp(player);
            case "helpbook" -> { player.getInventory().addItem(helpBook()); msg(player, "&aGave you the Towns and Nations guide."); }
            // Any other first word is tried as a town name, so "/town Riverton" visits Riverton.
            // This fallback is why RESERVED_TOWN_NAMES exists.
            default -> { return visitTown(player, sub); }
        }
        return true;
    }

    /**
     * Gives first-argument suggestions per command; for /town, public town names are added because
     * the default case visits them. The default branch covers townadmin.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (args.length == 1) return complete(args[0], switch (name) {
            case "town" -> {
                List<String> options = new ArrayList<>(List.of("create", "spawn", "visit", "tp", "invite", "accept", "deny", "kick", "leave",
                        "disband", "delete", "menu", "claim", "unclaim", "info", "members", "roles", "rank", "chat", "tax", "bank",
                        "deposit", "withdraw", "land", "warp", "access", "settings", "browse", "help", "helpbook"));
                towns.values().stream().filter(town -> town.isPublic).map(town -> town.name).forEach(options::add);
                yield options;
            }
            case "nation" -> new ArrayList<>(List.of("create", "invite", "accept", "deny", "kick", "leave", "disband",
                    "delete", "menu", "info", "towns", "chat", "tax", "bank", "deposit", "withdraw", "title", "help"));
            case "nationadmin" -> new ArrayList<>(List.of("reload", "delete", "setking", "bank"));
            case "tc", "nc" -> new ArrayList<>();
            default -> new ArrayList<>(List.of("reload", "save", "backup", "forceclaim", "unclaim", "setmayor", "delete", "bank", "bypass", "bluemap", "debug"));
        });
        if (name.equals("town") && args.length == 2) {
            if (List.of("invite", "kick", "rank").contains(args[0].toLowerCase(Locale.ROOT))) return onlinePlayers(args[1]);
            if (List.of("visit", "tp", "spawn").contains(args[0].toLowerCase(Locale.ROOT)))
                return complete(args[1], towns.values().stream().filter(town -> town.isPublic && town.spawn != null).map(town -> town.name).toList());
            if (args[0].equalsIgnoreCase("access")) return complete(args[1], List.of("public", "private"));
            if (args[0].equalsIgnoreCase("tax")) return complete(args[1], List.of("set", "collect"));
            if (args[0].equalsIgnoreCase("bank")) return complete(args[1], List.of("balance", "deposit", "withdraw"));
            if (args[0].equalsIgnoreCase("land")) return complete(args[1], List.of("sell", "buy", "unsell", "trust", "untrust"));
            if (args[0].equalsIgnoreCase("warp")) return complete(args[1], List.of("create", "delete"));
        }
        if (name.equals("town") && args.length == 3 && args[0].equalsIgnoreCase("rank"))
            return complete(args[2], List.of("officer", "builder", "member", "visitor"));
        if (name.equals("nation") && args.length == 2 && List.of("invite", "kick", "info").contains(args[0].toLowerCase(Locale.ROOT)))
            return complete(args[1], towns.values().stream().map(town -> town.name).toList());
        if (name.equals("nation") && args.length == 2 && args[0].equalsIgnoreCase("tax")) return complete(args[1], List.of("set", "collect"));
        if (name.equals("nation") && args.length == 2 && args[0].equalsIgnoreCase("bank")) return complete(args[1], List.of("balance", "deposit", "withdraw"));
        if (name.equals("nation") && args.length == 2 && args[0].equalsIgnoreCase("title")) return complete(args[1], List.of("color"));
        if (name.equals("townadmin") && args.length == 2 && List.of("forceclaim", "delete", "setmayor").contains(args[0].toLowerCase(Locale.ROOT)))
            return complete(args[1], towns.values().stream().map(town -> town.name).toList());
        if (name.equals("townadmin") && args.length == 2 && args[0].equalsIgnoreCase("bluemap")) return complete(args[1], List.of("reload"));
        if (name.equals("townadmin") && args.length == 3 && args[0].equalsIgnoreCase("setmayor")) return onlinePlayers(args[2]);
        if (name.equals("townadmin") && args.length == 2 && args[0].equalsIgnoreCase("bank")) return complete(args[1], List.of("set", "add", "remove"));
        if (name.equals("nationadmin") && args.length == 2 && List.of("delete", "setking").contains(args[0].toLowerCase(Locale.ROOT)))
            return complete(args[1], nations.values().stream().map(nation -> nation.name).toList());
        if (name.equals("nationadmin") && args.length == 2 && args[0].equalsIgnoreCase("bank")) return complete(args[1], List.of("set", "add", "remove"));
        return List.of();
    }

    /**
     * Completes online player names against the typed prefix.
     */
    private List<String> onlinePlayers(String input) {
        return complete(input, Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
    }

    /**
     * Case-insensitive prefix filter: "cR" keeps "create", and an empty input keeps every value.
     */
    private List<String> complete(String input, List<String> values) {
        String start = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(start)).toList();
    }

    /**
     * Mayor only. Any argument other than public or private, in any case, shows usage and leaves
     * the setting unchanged.
     */
    private void handleTownAccess(Player player, Town town, String[] args) {
        if (town == null || !town.mayor.equals(player.getUniqueId())) {
            fail(player, "Only the town mayor can change public access.");
            return;
        }
        if (args.length < 2 || (!args[1].equalsIgnoreCase("public") && !args[1].equalsIgnoreCase("private"))) {
            msg(player, "&eUsage: &f/town access <public|private>");
            return;
        }
        town.isPublic = args[1].equalsIgnoreCase("public");
        saveData();
        if (town.isPublic) msg(player, "&aYour town is public. Players can now visit with &f/town visit " + town.name + "&a.");
        else msg(player, "&eYour town is private. It is hidden from discovery and outside teleports are blocked.");
    }

    /**
     * Checks in order: the town exists, the player may enter, and a spawn is set, so a private
     * town's missing spawn is never revealed to outsiders.
     */
    private boolean visitTown(Player player, String townName) {
        Town target = findTown(townName);
        if (target == null) return fail(player, "Town not found. Use /town browse to see public towns.");
        if (!canVisitTown(player, target)) return fail(player, "That town is private.");
        if (target.spawn == null) return fail(player, "That town has not set a spawn yet.");
        player.teleport(target.spawn); msg(player, "&aTeleported to &f" + target.name + "&a."); return true;
    }

    /**
     * Entry is allowed to public towns, to the town's own members, and to players with bypass
     * active.
     */
    private boolean canVisitTown(Player player, Town town) {
        return town.isPublic || town.members.containsKey(player.getUniqueId()) || canBypass(player);
    }

    /**
     * Viewing info follows exactly the same rule as visiting.
     */
    private boolean canViewTown(Player player, Town town) { return canVisitTown(player, town); }

    /**
     * Any member may open the tax menu with a bare "/town tax"; setting and collecting need
     * leadership through canManage.
     */
    private void handleTownTax(Player player, Town town, String[] args) {
        if (town == null) { fail(player, "You are not in a town."); return; }
        if (args.length == 1) { openTaxMenu(player, town); return; }
        if (!canManage(town, player, true)) { fail(player, "Only town leadership can manage taxes."); return; }
        if (args[1].equalsIgnoreCase("set") && args.length > 2) {
            // positiveInt turns negative or non-numeric input into 0, so "set -3" sets a tax of
            // zero.
            town.tax = positiveInt(args[2]); saveData(); msg(player, "&aTown tax set to &b" + town.tax + " diamonds &aper member."); return;
        }
        if (args[1].equalsIgnoreCase("collect")) {
            // Collects town.tax from each non-mayor member who is online and holds enough
            // diamonds; offline or short members have the amount added to their unpaid debt
            // instead. With tax 5, two paying members and one offline member, 10 goes to the bank
            // and the offline member's debt grows by 5. With tax 0, takeDiamonds succeeds without
            // taking anything.
            int received = 0;
            for (UUID uuid : town.members.keySet()) {
                if (uuid.equals(town.mayor)) continue;
                Player member = Bukkit.getPlayer(uuid);
                if (member != null && takeDiamonds(member, town.tax)) {
                    received += town.tax;
                    msg(member, "&ePaid &b" + town.tax + " diamonds &ein town tax.");
                } else {
                    town.unpaid.put(uuid, town.unpaid.getOrDefault(uuid, 0) + town.tax);
                }
            }
            // The history entry and save happen even when nothing was received.
            town.bank += received; recordHistory(town.bankHistory, "Tax collection +" + received + " by " + player.getName()); saveData();
            msg(player, "&aCollected &b" + received + " diamonds&a into the town bank.");
            return;
        }
        usage(player, "/town tax set <diamonds> | /town tax collect");
    }

    /**
     * A bare "bank" or "balance" opens the menu. A missing, non-numeric or non-positive amount
     * becomes 0 and falls through to usage. Any member may deposit; withdrawal needs leadership,
     * enough bank funds and inventory room, all checked before the balance changes.
     */
    private void handleTownBank(Player player, Town town, String[] args) {
        if (town == null) { fail(player, "You are not in a town."); return; }
        if (args.length == 1 || args[1].equalsIgnoreCase("balance")) { openTownBankMenu(player, town); return; }
        int amount = args.length > 2 ? positiveInt(args[2]) : 0;
        if (args[1].equalsIgnoreCase("deposit") && amount > 0) {
            if (!takeDiamonds(player, amount)) { fail(player, "You do not have enough diamonds."); return; }
            town.bank += amount; recordHistory(town.bankHistory, "Deposit +" + amount + " by " + player.getName()); saveData();
            msg(player, "&aDeposited &b" + amount + " diamonds&a."); return;
        }
        if (args[1].equalsIgnoreCase("withdraw") && amount > 0) {
            if (!canManage(town, player, true)) { fail(player, "Only leadership may withdraw town diamonds."); return; }
            if (town.bank < amount) { fail(player, "The town bank does not have enough diamonds."); return; }
            if (!canReceiveDiamonds(player, amount)) { fail(player, "Make inventory space before withdrawing diamonds."); return; }
            // The balance drops before the items are handed out; giveDiamonds drops any overflow
            // at the player's feet.
            town.bank -= amount; giveDiamonds(player, amount); recordHistory(town.bankHistory, "Withdrawal -" + amount + " by " + player.getName());
            saveData(); msg(player, "&aWithdrew &b" + amount + " diamonds&a."); return;
        }
        usage(player, "/town bank deposit <diamonds> | withdraw <diamonds> | balance");
    }

    /**
     * Same flow as the town bank, but any member of a member town may deposit and only the nation
     * leader may withdraw.
     */
    private void handleNationBank(Player player, Nation nation, String[] args) {
        if (nation == null) { fail(player, "Your town is not in a nation."); return; }
        if (args.length == 1 || args[1].equalsIgnoreCase("balance")) { openNationBankMenu(player, nation); return; }
        int amount = args.length > 2 ? positiveInt(args[2]) : 0;
        if (args[1].equalsIgnoreCase("deposit") && amount > 0) {
            if (!takeDiamonds(player, amount)) { fail(player, "You do not have enough diamonds."); return; }
            nation.bank += amount; recordHistory(nation.bankHistory, "Deposit +" + amount + " by " + player.getName()); saveData();
            msg(player, "&aDeposited &b" + amount + " diamonds&a into the nation bank."); return;
        }
        if (args[1].equalsIgnoreCase("withdraw") && amount > 0) {
            if (!nation.leader.equals(player.getUniqueId())) { fail(player, "Only the nation leader may withdraw nation diamonds."); return; }
            if (nation.bank < amount) { fail(player, "The nation bank does not have enough diamonds."); return; }
            if (!canReceiveDiamonds(player, amount)) { fail(player, "Make inventory space before withdrawing diamonds."); return; }
            nation.bank -= amount; giveDiamonds(player, amount); recordHistory(nation.bankHistory, "Withdrawal -" + amount + " by " + player.getName());
            saveData(); msg(player, "&aWithdrew &b" + amount + " diamonds&a from the nation bank."); return;
        }
        usage(player, "/nation bank deposit <diamonds> | withdraw <diamonds> | balance");
    }

    /**
     * Inserts "bank" and the operation ahead of the remaining arguments: ["withdraw","16"] becomes
     * ["bank","withdraw","16"]. Math.max(2, …) keeps both slots when no amount was typed, giving
     * ["bank","deposit"], which reaches usage.
     */
    private String[] bankAlias(String operation, String[] args) {
        String[] routed = new String[Math.max(2, args.length + 1)];
        routed[0] = "bank"; routed[1] = operation;
        if (args.length > 1) System.arraycopy(args, 1, routed, 2, args.length - 1);
        return routed;
    }

    /**
     * Rewrites "/tc hello all" into "chat hello all" and passes it to the town or nation handler,
     * so membership checks stay in one place.
     */
    private boolean handleChatAlias(Player player, boolean townChannel, String[] args) {
        if (args.length == 0) return usage(player, townChannel ? "/tc <message>" : "/nc <message>");
        String[] routed = new String[args.length + 1]; routed[0] = "chat"; System.arraycopy(args, 0, routed, 1, args.length);
        return townChannel ? handleTown(player, routed) : handleNation(player, routed);
    }

    /**
     * Works on the chunk the player stands in, and the claim may be null. A bare "land" opens the
     * menu even for unclaimed ground. Buying needs membership in the owning town but no particular
     * role; the other actions need leadership of the owning town.
     */
    private void handleLand(Player player, Town town, String[] args) {
        Claim claim = claims.get(claimKey(player.getLocation()));
        if (args.length == 1) { openLandMenu(player, claim); return; }
        String action = args[1].toLowerCase(Locale.ROOT);
        if (action.equals("buy")) {
            if (claim == null || !claim.forSale) { fail(player, "This chunk is not for sale."); return; }
            if (town != null && !town.id.equals(claim.townId)) { fail(player, "Join the town before buying land inside it."); return; }
            if (town == null) { fail(player, "You must join this town before buying a plot."); return; }
            if (!takeDiamonds(player, claim.price)) { fail(player, "You need " + claim.price + " diamonds to buy this land."); return; }
            // By the checks above the owning town is the buyer's own town, so the price goes into
            // that town's bank.
            Town ownerTown = towns.get(claim.townId); ownerTown.bank += claim.price;
            recordHistory(ownerTown.bankHistory, "Land sale +" + claim.price + " to " + player.getName());
            // The buyer gains build rights through canBuildAt. The sale flag and price are cleared
            // so the plot cannot be bought twice.
            claim.buyer = player.getUniqueId(); claim.forSale = false; claim.price = 0; saveData(); refreshBlueMap(); msg(player, "&aYou now own this town plot.");
            return;
        }
        if (town == null || claim == null || !claim.townId.equals(town.id) || !canManage(town, player, false)) { fail(player, "You cannot manage this land."); return; }
        switch (action) {
            case "sell" -> {
                if (args.length < 3) { usage(player, "/town land sell <diamonds>"); return; }
                // A non-numeric or negative price becomes 0 and is rejected here.
                claim.price = positiveInt(args[2]); if (claim.price <= 0) { fail(player, "Price must be above 0 diamonds."); return; }
                claim.forSale = true; claim.seller = player.getUniqueId(); saveData(); refreshBlueMap(); msg(player, "&aThis chunk is now for sale for &b" + claim.price + " diamonds&a.");
            }
            case "unsell" -> { claim.forSale = false; claim.price = 0; saveData(); refreshBlueMap(); msg(player, "&aThis chunk is no longer for sale."); }
            case "trust", "untrust" -> {
                if (args.length < 3) { usage(player, "/town land " + action + " <player>"); return; }
                // Trust is per chunk and looked up by name, so offline players can be trusted; it
                // lets them build there whatever their town role.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]); if (action.equals("trust")) claim.trusted.add(target.getUniqueId()); else claim.trusted.remove(target.getUniqueId());
                saveData(); msg(player, action.equals("trust") ? "&aTrusted &f" + target.getName() + "&a on this plot." : "&aRemoved trust for &f" + target.getName() + "&a.");
            }
            default -> usage(player, "/town land sell <price> | buy | unsell | trust <player> | untrust <player>");
        }
    }

    /**
     * A bare "warp" opens the warp menu. "create" and "delete" are actions; any other second word
     * is taken as a warp name to teleport to, e.g. "/town warp market".
     */
    private void handleWarp(Player player, Town town, String[] args) {
        if (town == null) { fail(player, "You are not in a town."); return; }
        if (args.length == 1) { openWarpsMenu(player, town); return; }
        String action = args[1].toLowerCase(Locale.ROOT);
        if (action.equals("create")) {
            if (args.length < 3) { usage(player, "/town warp create <name>"); return; }
            if (!canManage(town, player, false)) { fail(player, "You cannot create town warps."); return; }
            int max = getConfig().getInt("warps.max", 10); if (town.warps.size() >= max) { fail(player, "Your town has reached its warp limit."); return; }
            // Lowercased and with dots replaced, because saveData uses the name as a YAML path
            // segment.
            String warpName = safeKey(args[2].toLowerCase(Locale.ROOT)); if (town.warps.containsKey(warpName)) { fail(player, "That warp already exists."); return; }
            int base = getConfig().getInt("warps.base-cost", 1); int multiplier = getConfig().getInt("warps.cost-multiplier", 2);
            // Cost grows geometrically with the number of warps already owned: base 1 and
            // multiplier 2 give 1, 2, 4, …, so with the default limit of 10 the tenth warp costs
            // 512.
            int cost = base * (int) Math.pow(multiplier, town.warps.size());
            // payWarpCost sends its own failure message, so this branch just stops.
            if (!payWarpCost(player, town, cost)) return;
            town.warps.put(warpName, new TownWarp(warpName, player.getLocation())); saveData();
            msg(player, "&aCreated warp &f" + warpName + "&a for &b" + cost + " diamonds&a."); return;
        }
        if (action.equals("delete") && args.length > 2) {
            if (!canManage(town, player, false)) { fail(player, "You cannot delete town warps."); return; }
            if (town.warps.remove(args[2].toLowerCase(Locale.ROOT)) == null) { fail(player, "Warp not found."); return; }
            saveData(); msg(player, "&aWarp deleted."); return;
        }
        TownWarp warp = town.warps.get(action); if (warp == null) { fail(player, "Warp not found."); return; }
        player.teleport(warp.location); msg(player, "&aTeleported to &f" + warp.name + "&a.");
    }

    /**
     * The nation is reached through the player's town, so a player without a town has no nation. A
     * bare command, "help" and any unknown subcommand open the nation menu.
     */
    private boolean handleNation(Player player, String[] args) {
        Town town = townOf(player.getUniqueId()); Nation nation = nationOf(town);
        if (args.length == 0) { openNationMenu(player, nation); return true; }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "menu" -> openNationMenu(player, nation);
            case "create" -> {
                if (args.length < 2) return usage(player, "/nation create <name>");
                if (town == null || !town.mayor.equals(player.getUniqueId())) return fail(player, "Only a town mayor can found a nation.");
                if (town.nationId != null) return fail(player, "Your town is already in a nation.");
                int cost = getConfig().getInt("costs.nation-create", 500);
                if (!takeDiamonds(player, cost)) return fail(player, "You need " + cost + " diamonds to found a nation.");
                // The founder's town becomes the capital. Multi-word names are joined with
                // underscores, as for towns.
                Nation created = new Nation(UUID.randomUUID().toString(), String.join("_", List.of(args).subList(1, args.length)), player.getUniqueId(), town.id);
                // Tab names are refreshed for every online member of the founding town so the new
                // prefix appears at once.
                created.prefixColor = getConfig().getString("nation.default-prefix-color", "&b"); created.towns.add(town.id); nations.put(created.id, created); town.nationId = created.id; saveData(); updateTownTabs(town);
                msg(player, "&aNation founded: &f" + created.name + "&a."); msg(player, "&7Your nation prefix is enabled. Use &f/nation title color <#hex|&code> &7to customize it.");
            }
            case "invite" -> {
                // Only the leader may invite. The invite is keyed by town id, so a later invite
                // from another nation replaces an earlier one.
                if (nation == null || !nation.leader.equals(player.getUniqueId()) || args.length < 2) return fail(player, "Usage: /nation invite <town>");
                Town target = findTown(args[1]); if (target == null || target.nationId != null) return fail(player, "That town cannot be invited.");
                nationInvites.put(target.id, nation.id); msg(player, "&aNation invitation sent to &f" + target.name + "&a.");
            }
            case "accept" -> {
                if (town == null || !town.mayor.equals(player.getUniqueId())) return fail(player, "Only a mayor can accept for their town.");
                if (town.nationId != null) return fail(player, "Your town is already in a nation.");
                // The invite is consumed while it is read; a missing invite makes
                // nations.get(null) return null and gives the no-invitation message.
                Nation accepted = nations.get(nationInvites.remove(town.id)); if (accepted == null) return fail(player, "Your town has no nation invitation.");
                accepted.towns.add(town.id); town.nationId = accepted.id; saveData(); updateTownTabs(town); msg(player, "&aYour town joined &f" + accepted.name + "&a.");
            }
            case "deny" -> { if (town != null) nationInvites.remove(town.id); msg(player, "&7Nation invitation declined."); }
            case "kick" -> {
                if (nation == null || !nation.leader.equals(player.getUniqueId()) || args.length < 2) return fail(player, "Usage: /nation kick <town>");
                // The capital cannot be removed. Set.remove returns false for a town outside this
                // nation, which also gives the refusal.
                Town target = findTown(args[1]); if (target == null || target.id.equals(nation.capitalTownId) || !nation.towns.remove(target.id)) return fail(player, "That town cannot be removed.");
                target.nationId = null; saveData(); updateTownTabs(target); msg(player, "&aTown removed from the nation.");
            }
            case "leave" -> {
                if (town == null || nation == null || !town.mayor.equals(player.getUniqueId())) return fail(player, "Only a mayor can withdraw their town.");
                if (town.id.equals(nation.capitalTownId)) return fail(player, "The capital must disband the nation.");
                nation.towns.remove(town.id); town.nationId = null; saveData(); updateTownTabs(town); msg(player, "&7Your town left the nation.");
            }
            case "disband", "delete" -> {
                // Opens the confirmation menu only; onMenuClick dissolves the nation after
                // checking leadership again.
                if (nation == null || !nation.leader.equals(player.getUniqueId())) return fail(player, "Only the nation leader can disband it.");
                openConfirmationMenu(player, "Nation Disband", "This removes all towns from the nation.");
            }
            case "info" -> { Nation show = args.length > 1 ? findNation(args[1]) : nation; if (show == null) return fail(player, "Nation not found."); msg(player, "&6&l" + show.name + " &7| Towns: &f" + show.towns.size() + " &7| Tax: &b" + show.tax + " diamonds"); }
            case "chat" -> {
                if (nation == null || args.length < 2) return usage(player, "/nation chat <message>");
                String text = String.join(" ", List.of(args).subList(1, args.length));
                for (String townId : nation.towns) { Town memberTown = towns.get(townId); if (memberTown == null) continue;
                    for (UUID uuid : memberTown.members.keySet()) { Player online = Bukkit.getPlayer(uuid); if (online != null) msg(online, "&3[Nation] &f" + player.getName() + "&7: " + text); }
                }
            }
            case "tax" -> {
                if (nation == null) return fail(player, "Your town is not in a nation.");
                if (args.length == 1) { openNationBankMenu(player, nation); return true; }
                if (!nation.leader.equals(player.getUniqueId())) return fail(player, "Only the nation leader manages tax.");
                if (args.length > 2 && args[1].equalsIgnoreCase("set")) { nation.tax = positiveInt(args[2]); saveData(); msg(player, "&aNation tax set to &b" + nation.tax + " diamonds &aper town."); }
                else if (args.length > 1 && args[1].equalsIgnoreCase("collect")) {
                    int paid = 0;
                    for (String townId : nation.towns) {
                        if (townId.equals(nation.capitalTownId)) continue;
                        Town member = towns.get(townId);
                        if (member != null && member.bank >= nation.tax) { member.bank -= nation.tax; nation.bank += nation.tax; recordHistory(member.bankHistory, "Nation tax -" + nation.tax + " to " + nation.name); paid += nation.tax; }
                    }
                    recordHistory(nation.bankHistory, "Nation taxes +" + paid + " collected by " + player.getName()); saveData(); msg(player, "&aCollected &b" + paid + " diamonds&a in nation taxes.");
                }
                else openNationMenu(player, nation);
            }
            case "bank" -> handleNationBank(player, nation, args);
            case "deposit" -> handleNationBank(player, nation, bankAlias("deposit", args));
            case "withdraw" -> handleNationBank(player, nation, bankAlias("withdraw", args));
            case "towns" -> openNationTownsMenu(player, nation);
            case "title" -> {
                if (nation == null) return fail(player, "Your town is not in a nation.");
                if (args.length > 2 && args[1].equalsIgnoreCase("color")) {
                    if (!nation.leader.equals(player.getUniqueId())) return fail(player, "Only the nation leader can change the prefix color.");
                    // Accepts only "#RRGGBB" or a single "&" code; other formats are refused
                    // before being stored.
                    if (!validColor(args[2])) return fail(player, "Use a color such as #3cccf0 or &b.");
                    nation.prefixColor = args[2]; saveData(); updateNationTabs(nation); msg(player, "&aNation prefix color updated.");
                    return true;
                }
                // "/nation title" with anything other than "color <value>" flips the prefix on or
                // off; tab names of all online members are refreshed.
                nation.prefixEnabled = !nation.prefixEnabled; saveData(); updateNationTabs(nation);
                msg(player, "&aNation cosmetic prefix is now " + (nation.prefixEnabled ? "&aenabled" : "&cdisabled") + "&a.");
            }
            case "help" -> openNationMenu(player, nation);
            default -> openNationMenu(player, nation);
        }
        return true;
    }

    /**
     * Needs the admin permission; the console may run every action that does not depend on the
     * sender's location. reload re-reads config and data.yml, and loadData clears the town,
     * nation, membership and claim maps, so changes made since the last save are lost.
     */
    private boolean handleTownAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("supersmptowns.admin")) { sender.sendMessage(color("&cYou do not have permission.")); return true; }
        if (args.length == 0) { sender.sendMessage(color("&e/townadmin reload|save|backup|forceclaim <town>|unclaim|setmayor <town> <player>|delete <town>|bank <set|add|remove> <town> <amount>|bypass|bluemap reload|debug")); return true; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> { reloadConfig(); loadData(); sender.sendMessage(color("&aTowns reloaded.")); }
            case "save" -> { saveData(); sender.sendMessage(color("&aTowns saved.")); }
            case "backup" -> { backupData(); sender.sendMessage(color("&aTowns data backup created.")); }
            // Set.add returns false when the player is already listed, and the entry is then
            // removed, so each call flips the state.
            case "bypass" -> { if (!(sender instanceof Player player)) return true; if (!bypassEnabled.add(player.getUniqueId())) bypassEnabled.remove(player.getUniqueId()); msg(player, "&eProtection bypass: " + (bypassEnabled.contains(player.getUniqueId()) ? "&aON" : "&cOFF")); }
            case "debug" -> sender.sendMessage(color("&eTowns: &f" + towns.size() + " &eNations: &f" + nations.size() + " &eClaims: &f" + claims.size()));
            // Removes the claim under the admin whatever town owns it, and drops the key from that
            // town's set as well.
            case "unclaim" -> { if (!(sender instanceof Player player)) return true; Claim removed = claims.remove(claimKey(player.getLocation())); if (removed != null) { Town owner = towns.get(removed.townId); if (owner != null) owner.claims.remove(claimKey(player.getLocation())); saveData(); } msg(player, removed == null ? "&cNo claim here." : "&aClaim removed."); }
            // Replaces any existing claim with a fresh one for the named town, so sale, buyer and
            // trust data on the chunk are discarded; the key is also moved out of the former
            // owner's set.
            case "forceclaim" -> { if (!(sender instanceof Player player) || args.length < 2) return true; Town owner = findTown(args[1]); if (owner == null) return fail(player, "Town not found."); String key = claimKey(player.getLocation()); Claim previous = claims.put(key, new Claim(player.getLocation(), owner.id)); Town former = previous == null ? null : towns.get(previous.townId); if (former != null) former.claims.remove(key); owner.claims.add(key); saveData(); msg(player, "&aChunk force-claimed for " + owner.name + "."); }
            // Refuses a player who is mayor of a different town. Otherwise the target leaves any
            // previous town, the old mayor becomes a plain member, and the target becomes mayor
            // and is re-indexed. When the target is already this town's mayor, the MEMBER entry is
            // overwritten by MAYOR again.
            case "setmayor" -> { if (args.length < 3) return true; Town owner = findTown(args[1]); OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]); Town previous = townOf(target.getUniqueId()); if (owner == null) return true; if (previous != null && previous != owner && previous.mayor.equals(target.getUniqueId())) { sender.sendMessage(color("&cThat player is the mayor of " + previous.name + ".")); return true; } if (previous != null) previous.members.remove(target.getUniqueId()); owner.members.put(owner.mayor, TownRole.MEMBER); owner.members.put(target.getUniqueId(), TownRole.MAYOR); owner.mayor = target.getUniqueId(); playerTowns.put(target.getUniqueId(), owner.id); saveData(); sender.sendMessage(color("&aMayor updated.")); }
            case "delete" -> { if (args.length < 2) return true; Town owner = findTown(args[1]); if (owner != null) { deleteTown(owner); sender.sendMessage(color("&aTown removed.")); } }
            case "bank" -> {
                if (args.length < 4) { sender.sendMessage(color("&eUsage: /townadmin bank <set|add|remove> <town> <amount>")); return true; }
                Town owner = findTown(args[2]); int amount = positiveInt(args[3]);
                // adjustBalance applies set, add or remove; an unknown operation leaves the
                // balance but still records a history entry.
                if (owner == null) return true; owner.bank = adjustBalance(owner.bank, args[1], amount); recordHistory(owner.bankHistory, "Admin " + args[1] + " " + amount + " by " + sender.getName()); saveData(); sender.sendMessage(color("&aTown bank is now &b" + owner.bank + " diamonds&a."));
            }
            case "bluemap" -> { refreshBlueMap(); sender.sendMessage(color("&aBlueMap marker refresh requested.")); }
            default -> sender.sendMessage(color("&cUnknown town admin action."));
        }
        return true;
    }

    /**
     * Same permission as town admin; reload here performs the same full reload.
     */
    private boolean handleNationAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("supersmptowns.admin")) { sender.sendMessage(color("&cYou do not have permission.")); return true; }
        if (args.length == 0) { sender.sendMessage(color("&e/nationadmin reload|delete <nation>|setking <nation> <player>|bank <set|add|remove> <nation> <amount>")); return true; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> { reloadConfig(); loadData(); sender.sendMessage(color("&aNations reloaded.")); }
            // Member towns lose their nation link and tab prefix before the nation record is
            // dropped.
            case "delete" -> { Nation nation = args.length > 1 ? findNation(args[1]) : null; if (nation == null) return true; for (String townId : nation.towns) { Town town = towns.get(townId); if (town != null) { town.nationId = null; updateTownTabs(town); } } nations.remove(nation.id); saveData(); sender.sendMessage(color("&aNation removed.")); }
            // The leader is set by name lookup.
            case "setking" -> { if (args.length < 3) return true; Nation nation = findNation(args[1]); if (nation == null) return true; nation.leader = Bukkit.getOfflinePlayer(args[2]).getUniqueId(); saveData(); sender.sendMessage(color("&aNation leader updated.")); }
            case "bank" -> {
                if (args.length < 4) return true; Nation nation = findNation(args[2]); int amount = positiveInt(args[3]);
                if (nation == null) return true; nation.bank = adjustBalance(nation.bank, args[1], amount); recordHistory(nation.bankHistory, "Admin " + args[1] + " " + amount + " by " + sender.getName()); saveData(); sender.sendMessage(color("&aNation bank is now &b" + nation.bank + " diamonds&a."));
            }
            default -> sender.sendMessage(color("&cUnknown nation admin action."));
        }
        return true;
    }

    /**
     * Applies admin bank edits: "remove" floors at zero (30 remove 50 gives 0), and an
     * unrecognised operation keeps the current value.
     */
    private int adjustBalance(int current, String operation, int amount) {
        return switch (operation.toLowerCase(Locale.ROOT)) { case "set" -> amount; case "add" -> current + amount; case "remove" -> Math.max(0, current - amount); default -> current; };
    }
    /**
     * Unclaimed land, active bypass, the plot buyer and trusted players are allowed. Others need a
     * town role whose build flag is set, so Members, Visitors and non-members are refused. A claim
     * whose town no longer exists refuses everyone else.
     */
    public boolean canBuildAt(Player player, Location location) {
        Claim claim = claims.get(claimKey(location)); if (claim == null || canBypass(player)) return true;
        if (player.getUniqueId().equals(claim.buyer) || claim.trusted.contains(player.getUniqueId())) return true;
        Town town = towns.get(claim.townId); if (town == null) return false; TownRole role = town.members.get(player.getUniqueId());
        return role != null && role.build;
    }
    /**
     * True when the location's chunk has any claim.
     */
    public boolean isClaimed(Location location) { return claims.containsKey(claimKey(location)); }
    /**
     * Resolves the town owning the location's chunk, or null when the chunk is unclaimed.
     */
    private Town townAt(Location location) { Claim claim = claims.get(claimKey(location)); return claim == null ? null : towns.get(claim.townId); }
    /**
     * Block protection can be switched off in config; otherwise canBuildAt decides.
     */
    @EventHandler public void onBreak(BlockBreakEvent event) { if (!getConfig().getBoolean("protections.blocks", true)) return; if (!canBuildAt(event.getPlayer(), event.getBlock().getLocation())) { event.setCancelled(true); fail(event.getPlayer(), "This land is protected by a town."); } }
    @EventHandler public void onPlace(BlockPlaceEvent event) { if (!getConfig().getBoolean("protections.blocks", true)) return; if (!canBuildAt(event.getPlayer(), event.getBlock().getLocation())) { event.setCancelled(true); fail(event.getPlayer(), "This land is protected by a town."); } }
    /**
     * Blocks the player may build at pass. Switches are recognised by material name; DOOR also
     * covers trapdoors and GATE covers fence gates. A town's visitor-switch setting lets switches
     * through. Beyond that, only protected containers, protected switches and PHYSICAL actions
     * such as pressure plates are cancelled. A non-builder opening a chest in a claim is stopped;
     * clicking a crafting table is not.
     */
    @EventHandler public void onInteract(PlayerInteractEvent event) { Block block = event.getClickedBlock(); if (block == null || canBuildAt(event.getPlayer(), block.getLocation())) return; Town owner = townAt(block.getLocation()); boolean container = block.getState() instanceof Container; boolean switchBlock = block.getType().name().contains("DOOR") || block.getType().name().contains("BUTTON") || block.getType().name().contains("LEVER") || block.getType().name().contains("TRAPDOOR") || block.getType().name().contains("GATE"); if (switchBlock && owner != null && owner.visitorSwitchesAllowed) return; if (!(container && getConfig().getBoolean("protections.containers", true)) && !(switchBlock && getConfig().getBoolean("protections.switches", true)) && event.getAction() != Action.PHYSICAL) return; event.setCancelled(true); fail(event.getPlayer(), "You cannot interact with this town property."); }
    /**
     * The attacking player is the shooter of a projectile or the direct damager; damage not caused
     * by a player is ignored. A player victim in a claim with PvP off is protected unless the
     * attacker has bypass, even when entity protection is disabled. Past that check, any entity,
     * player victims included, is protected from attackers who cannot build in that chunk.
     */
    @EventHandler public void onDamage(EntityDamageByEntityEvent event) { Player player = event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter ? shooter : event.getDamager() instanceof Player attacker ? attacker : null; if (player == null) return; Town town = townAt(event.getEntity().getLocation()); if (event.getEntity() instanceof Player && town != null && !town.pvpAllowed && !canBypass(player)) { event.setCancelled(true); fail(player, "PvP is disabled in this town."); return; } if (!getConfig().getBoolean("protections.entities", true)) return; if (!canBuildAt(player, event.getEntity().getLocation())) { event.setCancelled(true); fail(player, "Entities are protected on this land."); } }
    /**
     * The explosion itself proceeds; only blocks in claims of towns that disallow explosions are
     * taken off the destroy list, and blocks outside claims still break.
     */
    @EventHandler public void onEntityExplode(EntityExplodeEvent event) { if (!getConfig().getBoolean("protections.explosions", true)) return; event.blockList().removeIf(block -> { Town town = townAt(block.getLocation()); return town != null && !town.explosionsAllowed; }); }
    /**
     * The same filtering for block-caused explosions.
     */
    @EventHandler public void onBlockExplode(BlockExplodeEvent event) { if (!getConfig().getBoolean("protections.explosions", true)) return; event.blockList().removeIf(block -> { Town town = townAt(block.getLocation()); return town != null && !town.explosionsAllowed; }); }
    /**
     * Cancels only ignitions with no player behind them, such as spreading fire or lava; a player
     * lighting a fire is not stopped here.
     */
    @EventHandler public void onIgnite(BlockIgniteEvent event) { Town town = townAt(event.getBlock().getLocation()); if (getConfig().getBoolean("protections.fire", true) && town != null && !town.fireSpreadAllowed && event.getPlayer() == null) event.setCancelled(true); }
    /**
     * Stops fluid flowing from unclaimed land into a claim; flow inside claims or between claimed
     * chunks is allowed.
     */
    @EventHandler public void onFlow(BlockFromToEvent event) { if (!getConfig().getBoolean("protections.fluids", true)) return; if (!isClaimed(event.getBlock().getLocation()) && isClaimed(event.getToBlock().getLocation())) event.setCancelled(true); }
    /**
     * A transfer inside a single chunk is allowed; one that crosses chunks and touches any claim
     * on either side is cancelled. Inventories without a location are skipped.
     */
    @EventHandler public void onHopper(InventoryMoveItemEvent event) { if (!getConfig().getBoolean("protections.hoppers", true)) return; Location source = event.getSource().getLocation(); Location destination = event.getDestination().getLocation(); if (source == null || destination == null || claimKey(source).equals(claimKey(destination))) return; if (isClaimed(source) || isClaimed(destination)) event.setCancelled(true); }
    // Names go into a format string, so '%' is escaped.
    @EventHandler public void onChat(AsyncPlayerChatEvent event) { if (!getConfig().getBoolean("chat.town-suffix-enabled", true)) return; Town town = townOf(event.getPlayer().getUniqueId()); if (town == null) return; Nation nation = nationOf(town); String prefix = nation != null && nation.prefixEnabled && getConfig().getBoolean("chat.nation-prefix-enabled", true) ? nationPrefix(nation) + "[" + nation.name + "] &r" : ""; event.setFormat(color(prefix).replace("%", "%%") + event.getFormat().replace(": ", " [" + town.name.replace("%", "%%") + "]: ")); }
    /**
     * Refreshes the tab name 20 and 60 ticks after joining.
     */
    @EventHandler public void onJoin(PlayerJoinEvent event) { Bukkit.getScheduler().runTaskLater(this, () -> updateTab(event.getPlayer()), 20L); Bukkit.getScheduler().runTaskLater(this, () -> updateTab(event.getPlayer()), 60L); }
    /**
     * Drops any pending confirmation so the timestamp does not outlive the session.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { confirmations.remove(event.getPlayer().getUniqueId()); }

    /**
     * Every inventory whose title starts with "Super SMP" belongs to this plugin and has its
     * clicks cancelled, so items cannot be taken out of menus. The action is the clicked item's
     * display name, color-stripped and lowercased.
     */
    @EventHandler
    public void onMenuClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle(); if (!title.startsWith("Super SMP")) return; event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem(); if (clicked == null || !clicked.hasItemMeta()) return;
        String action = ChatColor.stripColor(clicked.getItemMeta().getDisplayName()).toLowerCase(Locale.ROOT);
        // The button label is the town name with a color code, so stripping the color gives the
        // name findTown expects.
        if (title.equals("Super SMP - Public Towns")) { Town destination = findTown(ChatColor.stripColor(clicked.getItemMeta().getDisplayName())); if (destination != null) visitTown(player, destination.name); return; }
        if (title.equals("Super SMP - Confirm Town Disband")) {
            // Mayorship is checked again at click time, since the menu may have stayed open while
            // ownership changed.
            if (action.contains("confirm")) { Town town = townOf(player.getUniqueId()); if (town != null && town.mayor.equals(player.getUniqueId())) { deleteTown(town); player.closeInventory(); msg(player, "&cYour town has been disbanded."); } }
            else if (action.contains("cancel")) player.closeInventory();
            return;
        }
        if (title.equals("Super SMP - Confirm Nation Disband")) {
            if (action.contains("confirm")) { Nation nation = nationOf(townOf(player.getUniqueId())); if (nation != null && nation.leader.equals(player.getUniqueId())) { for (String townId : nation.towns) { Town town = towns.get(townId); if (town != null) { town.nationId = null; updateTownTabs(town); } } nations.remove(nation.id); saveData(); player.closeInventory(); msg(player, "&cNation disbanded."); } }
            else if (action.contains("cancel")) player.closeInventory();
            return;
        }
        // Button labels are matched by substring in this order, so specific phrases must come
        // before broader ones: "Taxes and Bank" hits the bank check before the plain "tax" check,
        // and "Nation Towns" comes before the exact "nation". The access button runs the opposite
        // of the state it shows. Deposit and withdraw buttons take the digits from the label
        // ("deposit 16" gives "16"), run the command, and reopen the bank menu to show the new
        // balance.
        if (action.contains("town settings")) player.performCommand("town settings");
        else if (action.contains("town access: public")) { player.performCommand("town access private"); Town town = townOf(player.getUniqueId()); if (town != null) openTownSettingsMenu(player, town); }
        else if (action.contains("town access: private")) { player.performCommand("town access public"); Town town = townOf(player.getUniqueId()); if (town != null) openTownSettingsMenu(player, town); }
        else if (action.contains("pvp:")) toggleTownSetting(player, "pvp");
        else if (action.contains("visitor switches:")) toggleTownSetting(player, "visitor-switches");
        else if (action.contains("explosion damage:")) toggleTownSetting(player, "explosions");
        else if (action.contains("fire spread:")) toggleTownSetting(player, "fire");
        else if (action.contains("back to town menu")) openTownMenu(player, townOf(player.getUniqueId()));
        else if (action.startsWith("deposit ")) { String amount = action.replaceAll("\\D+", ""); if (title.contains("Nation")) player.performCommand("nation deposit " + amount); else player.performCommand("town deposit " + amount); reopenBankMenu(player, title); }
        else if (action.startsWith("withdraw ")) { String amount = action.replaceAll("\\D+", ""); if (title.contains("Nation")) player.performCommand("nation withdraw " + amount); else player.performCommand("town withdraw " + amount); reopenBankMenu(player, title); }
        else if (action.contains("town bank") || action.contains("taxes and bank")) { Town town = townOf(player.getUniqueId()); if (town != null) openTownBankMenu(player, town); }
        else if (action.contains("nation bank") || action.contains("nation taxes")) { Nation nation = nationOf(townOf(player.getUniqueId())); if (nation != null) openNationBankMenu(player, nation); }
        else if (action.contains("members") || action.contains("roles")) { Town town = townOf(player.getUniqueId()); if (town != null) openMembersMenu(player, town); }
        else if (action.contains("nation towns")) openNationTownsMenu(player, nationOf(townOf(player.getUniqueId())));
        else if (action.equals("nation")) openNationMenu(player, nationOf(townOf(player.getUniqueId())));
        else if (action.contains("land")) player.performCommand("town land");
        else if (action.contains("tax")) player.performCommand("town tax");
        else if (action.contains("warp")) player.performCommand("town warp");
        else if (action.contains("help")) player.performCommand("town help");
        else if (action.contains("claim chunk")) player.performCommand("town claim");
        else if (action.contains("buy this plot")) player.performCommand("town land buy");
        else if (action.contains("public towns")) player.performCommand("town browse");
    }

    /**
     * Without a town the menu holds only the help and public-town buttons. The settings button is
     * shown only to the mayor. Labels must keep the phrases onMenuClick matches.
     */
    private void openTownMenu(Player player, Town town) {
        Inventory menu = Bukkit.createInventory(null, 45, "Super SMP - Town");
        menu.setItem(10, item(Material.BOOK, town == null ? "&eTown Help" : "&eTown Info", town == null ? "&7Create or join a town." : "&7" + town.name));
        if (town == null) menu.setItem(13, item(Material.ENDER_PEARL, "&aPublic Towns", "&7Browse towns that welcome visitors."));
        else {
            menu.setItem(12, item(Material.GRASS_BLOCK, "&aLand", "&7Manage the chunk you stand in."));
            menu.setItem(13, item(Material.PLAYER_HEAD, "&eMembers & Roles", "&7Browse your town roster and roles."));
            menu.setItem(14, item(Material.DIAMOND, "&bTaxes and Bank", "&7Balance: &f" + town.bank + " diamonds", "&7Deposit and withdraw here."));
            menu.setItem(16, item(Material.ENDER_PEARL, "&dWarps", "&7Town destinations."));
            menu.setItem(30, item(Material.BEACON, "&bNation", "&7Open nation controls."));
            menu.setItem(32, item(Material.WRITTEN_BOOK, "&eHelp", "&7Commands and town guidance."));
            if (town.mayor.equals(player.getUniqueId())) menu.setItem(40, item(Material.COMPARATOR, "&eTown Settings", "&7Access: " + (town.isPublic ? "&aPublic" : "&cPrivate"), "&7Click to configure your town."));
        }
        player.openInventory(menu);
    }

    /**
     * Wool item names carry the "setting:" text that onMenuClick matches, and clicks call
     * toggleTownSetting, which reopens this menu.
     */
    private void openTownSettingsMenu(Player player, Town town) {
        Inventory menu = Bukkit.createInventory(null, 27, "Super SMP - Town Settings");
        menu.setItem(4, item(Material.NAME_TAG, "&e" + town.name, "&7Mayor controls", "&7Click a wool switch to change a town rule."));
        menu.setItem(10, item(town.isPublic ? Material.LIME_WOOL : Material.RED_WOOL,
                town.isPublic ? "&aTown Access: Public" : "&cTown Access: Private",
                town.isPublic ? "&7Players can find and teleport to your town spawn." : "&7Only members can teleport to your town spawn.",
                town.isPublic ? "&eClick to make private." : "&eClick to make public."));
        menu.setItem(12, toggleItem(town.pvpAllowed, "PvP", "Players may fight in town claims.", "Players cannot damage each other here."));
        menu.setItem(14, toggleItem(town.visitorSwitchesAllowed, "Visitor Switches", "Visitors may use doors, gates, buttons and levers.", "Only permitted residents can use switches."));
        menu.setItem(16, toggleItem(town.explosionsAllowed, "Explosion Damage", "Explosions may damage claimed blocks.", "Claimed blocks are protected from explosions."));
        menu.setItem(22, toggleItem(town.fireSpreadAllowed, "Fire Spread", "Natural fire may spread in claims.", "Natural fire is prevented in claims."));
        menu.setItem(26, item(Material.ARROW, "&eBack to Town Menu", "&7Return to your town controls."));
        player.openInventory(menu);
    }

    /**
     * The title is "Super SMP - Confirm " plus subject, and onMenuClick matches full titles, so
     * subject must be exactly "Town Disband" or "Nation Disband" to be acted on.
     */
    private void openConfirmationMenu(Player player, String subject, String warning) {
        Inventory menu = Bukkit.createInventory(null, 27, "Super SMP - Confirm " + subject);
        menu.setItem(11, item(Material.LIME_WOOL, "&aConfirm", "&7" + warning, "&cThis cannot be undone."));
        menu.setItem(15, item(Material.RED_WOOL, "&cCancel", "&7Keep everything as it is."));
        player.openInventory(menu);
    }

    /**
     * Produces names like "PvP: Enabled". The "<setting>:" part is what onMenuClick matches, so
     * changing the label format breaks the toggle.
     */
    private ItemStack toggleItem(boolean enabled, String setting, String enabledLore, String disabledLore) {
        return item(enabled ? Material.LIME_WOOL : Material.RED_WOOL,
                (enabled ? "&a" : "&c") + setting + ": " + (enabled ? "Enabled" : "Disabled"),
                "&7" + (enabled ? enabledLore : disabledLore),
                enabled ? "&eClick to disable." : "&eClick to enable.");
    }

    /**
     * Checks mayorship again because the click arrives from a menu. An unknown setting key returns
     * without saving.
     */
    private void toggleTownSetting(Player player, String setting) {
        Town town = townOf(player.getUniqueId());
        if (town == null || !town.mayor.equals(player.getUniqueId())) { fail(player, "Only the town mayor can edit town settings."); return; }
        switch (setting) {
            case "pvp" -> town.pvpAllowed = !town.pvpAllowed;
            case "visitor-switches" -> town.visitorSwitchesAllowed = !town.visitorSwitchesAllowed;
            case "explosions" -> town.explosionsAllowed = !town.explosionsAllowed;
            case "fire" -> town.fireSpreadAllowed = !town.fireSpreadAllowed;
            default -> { return; }
        }
        saveData(); msg(player, "&aUpdated town setting."); openTownSettingsMenu(player, town);
    }

    /**
     * Display-only reference; only buttons whose labels contain phrases onMenuClick matches, such
     * as "land", trigger anything.
     */
    private void openTownHelp(Player player) {
        Inventory menu = Bukkit.createInventory(null, 27, "Super SMP - Town Help");
        menu.setItem(10, item(Material.OAK_SIGN, "&eCreate a Town", "&f/town create <name>", "&764 diamonds"));
        menu.setItem(12, item(Material.CHEST, "&eMembership", "&f/town invite / accept / leave", "&f/town rank <player> <role>"));
        menu.setItem(14, item(Material.GRASS_BLOCK, "&eClaims and Land", "&f/town claim", "&f/town land"));
        menu.setItem(16, item(Material.ENDER_PEARL, "&eWarps", "&f/town warp create <name>"));
        menu.setItem(22, item(Material.MAP, "&aPublic Towns", "&f/town browse", "&f/town visit <town>", "&f/town spawn <town>"));
        menu.setItem(24, item(Material.WRITTEN_BOOK, "&6Guide Book", "&f/town helpbook", "&7A compact towns and nations manual."));
        player.openInventory(menu);
    }

    /**
     * Builds a written book; each page's "&" codes are translated before being added.
     */
    private ItemStack helpBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta(); meta.setTitle("Towns Guide"); meta.setAuthor("Super SMP");
        meta.addPage(color("&6&lTOWNS + NATIONS\n&0Player Guide\n\n&2Pages\n&01. Start\n2. Land\n3. Settings\n4. Nations"));
        meta.addPage(color("&6&l1. START\n\n&0/town create <name>\n/town invite <player>\n/town accept\n/town spawn\n\nTown creation costs 64 diamonds."));
        meta.addPage(color("&6&l2. LAND\n\n&0/town claim\n/town land\n/town warp\n/town bank\n\nClaims protect builds and containers."));
        meta.addPage(color("&6&l3. SETTINGS\n\n&0/town settings\n\nMayor toggles public access, PvP, visitor switches, explosions and fire."));
        meta.addPage(color("&6&l4. NATIONS\n\n&0/nation create <name>\n/nation invite <town>\n/nation tax\n\nNation creation costs 500 diamonds."));
        book.setItemMeta(meta); return book;
    }

    /**
     * Lists public towns that have a spawn, up to 54 slots; a barrier item appears when none
     * qualify.
     */
    private void openPublicTownsMenu(Player player) {
        Inventory menu = Bukkit.createInventory(null, 54, "Super SMP - Public Towns"); int slot = 0;
        for (Town publicTown : towns.values()) if (publicTown.isPublic && publicTown.spawn != null && slot < 54) menu.setItem(slot++, item(Material.ENDER_PEARL, "&a" + publicTown.name, "&7Members: &f" + publicTown.members.size(), "&7Click to teleport to town spawn."));
        if (slot == 0) menu.setItem(22, item(Material.BARRIER, "&7No Public Towns", "&7No towns are accepting visitors yet."));
        player.openInventory(menu);
    }

    /**
     * Shows the chunk's town and owner, "Town" until a plot is bought, plus a buy button when the
     * chunk is for sale.
     */
    private void openLandMenu(Player player, Claim claim) {
        Inventory menu = Bukkit.createInventory(null, 27, "Super SMP - Land");
        if (claim == null) menu.setItem(13, item(Material.GRASS_BLOCK, "&aClaim Chunk", "&7This land is unclaimed."));
        else { Town owner = towns.get(claim.townId); menu.setItem(11, item(Material.MAP, "&eCurrent Chunk", "&7Town: &f" + (owner == null ? "Unknown" : owner.name), "&7Owner: &f" + (claim.buyer == null ? "Town" : Bukkit.getOfflinePlayer(claim.buyer).getName()))); if (claim.forSale) menu.setItem(15, item(Material.DIAMOND, "&aBuy This Plot", "&7Price: &b" + claim.price + " diamonds")); }
        player.openInventory(menu);
    }

    /**
     * Read-only tax summary; the collect button text contains "tax", so clicking it reruns "/town
     * tax".
     */
    private void openTaxMenu(Player player, Town town) {
        Inventory menu = Bukkit.createInventory(null, 27, "Super SMP - Taxes");
        menu.setItem(11, item(Material.DIAMOND, "&bTown Bank", "&7Balance: &f" + town.bank + " diamonds"));
        menu.setItem(13, item(Material.WRITABLE_BOOK, "&eTax Rate", "&7Current: &f" + town.tax + " diamonds"));
        menu.setItem(15, item(Material.HOPPER, "&aCollect Taxes", "&f/town tax collect"));
        player.openInventory(menu);
    }


    /**
     * Deposit buttons sit in slots 10 to 14 and withdraw buttons in 28 to 32; onMenuClick takes
     * the amount from labels such as "Deposit 16", so the labels must keep their digits.
     */
    private void openTownBankMenu(Player player, Town town) {
        Inventory menu = Bukkit.createInventory(null, 54, "Super SMP - Town Bank");
        menu.setItem(4, item(Material.DIAMOND_BLOCK, "&bTown Bank", "&7Balance: &f" + town.bank + " diamonds", "&7Tax: &f" + town.tax + " diamonds/member"));
        int[] amounts = {1, 8, 16, 32, 64};
        for (int i = 0; i < amounts.length; i++) {
            menu.setItem(10 + i, item(Material.LIME_STAINED_GLASS_PANE, "&aDeposit " + amounts[i], "&7Add diamonds to the bank."));
            menu.setItem(28 + i, item(Material.RED_STAINED_GLASS_PANE, "&eWithdraw " + amounts[i], "&7Leadership only."));
        }
        menu.setItem(22, item(Material.HOPPER, "&aCollect Taxes", "&7Use /town tax collect."));
        menu.setItem(25, historyItem(town.bankHistory));
        menu.setItem(49, item(Material.ARROW, "&eBack to Town Menu"));
        player.openInventory(menu);
    }

    /**
     * Same layout as the town bank; "Nation" in the title makes onMenuClick route clicks to nation
     * commands.
     */
    private void openNationBankMenu(Player player, Nation nation) {
        Inventory menu = Bukkit.createInventory(null, 54, "Super SMP - Nation Bank");
        menu.setItem(4, item(Material.DIAMOND_BLOCK, "&bNation Bank", "&7Balance: &f" + nation.bank + " diamonds", "&7Tax: &f" + nation.tax + " diamonds/town"));
        int[] amounts = {1, 8, 16, 32, 64};
        for (int i = 0; i < amounts.length; i++) {
            menu.setItem(10 + i, item(Material.LIME_STAINED_GLASS_PANE, "&aDeposit " + amounts[i], "&7Add diamonds to the nation bank."));
            menu.setItem(28 + i, item(Material.RED_STAINED_GLASS_PANE, "&eWithdraw " + amounts[i], "&7Leader only."));
        }
        menu.setItem(22, item(Material.HOPPER, "&aCollect Taxes", "&7Use /nation tax collect."));
        menu.setItem(25, historyItem(nation.bankHistory));
        player.openInventory(menu);
    }

    /**
     * The title decides which bank to redraw after a menu deposit or withdrawal.
     */
    private void reopenBankMenu(Player player, String title) {
        if (title.contains("Nation")) openNationBankMenu(player, nationOf(townOf(player.getUniqueId())));
        else openTownBankMenu(player, townOf(player.getUniqueId()));
    }

    /**
     * Shows at most the five newest entries, oldest first: with 12 entries the loop starts at
     * index 7.
     */
    private ItemStack historyItem(List<String> history) {
        List<String> lines = new ArrayList<>(); lines.add("&7Recent transactions:");
        int start = Math.max(0, history.size() - 5);
        for (int i = start; i < history.size(); i++) lines.add("&f" + history.get(i));
        if (history.isEmpty()) lines.add("&7No transactions recorded.");
        return item(Material.WRITABLE_BOOK, "&eBank History", lines.toArray(new String[0]));
    }

    /**
     * Slot 49 is skipped because it holds the back arrow, and the loop stops at 54, so at most 53
     * members are shown.
     */
    private void openMembersMenu(Player player, Town town) {
        Inventory menu = Bukkit.createInventory(null, 54, "Super SMP - Members"); int slot = 0;
        for (Map.Entry<UUID, TownRole> member : town.members.entrySet()) {
            if (slot == 49) slot++; if (slot == 54) break;
            OfflinePlayer offline = Bukkit.getOfflinePlayer(member.getKey());
            menu.setItem(slot++, item(Material.PLAYER_HEAD, "&e" + (offline.getName() == null ? "Unknown" : offline.getName()), "&7Role: &f" + member.getValue().label, "&7Status: " + (offline.isOnline() ? "&aOnline" : "&8Offline"), "&7Unpaid tax: &b" + town.unpaid.getOrDefault(member.getKey(), 0)));
        }
        menu.setItem(49, item(Material.ARROW, "&eBack to Town Menu")); player.openInventory(menu);
    }

    private void openWarpsMenu(Player player, Town town) {
        Inventory menu = Bukkit.createInventory(null, 54, "Super SMP - Warps"); int slot = 0;
        for (TownWarp warp : town.warps.values()) menu.setItem(slot++, item(Material.ENDER_PEARL, "&d" + warp.name, "&7/town warp " + warp.name));
        // The same geometric formula as handleWarp, so the displayed price matches what the next
        // creation charges.
        int cost = getConfig().getInt("warps.base-cost", 1) * (int) Math.pow(getConfig().getInt("warps.cost-multiplier", 2), town.warps.size());
        menu.setItem(53, item(Material.DIAMOND, "&eNext Warp", "&7Cost: &b" + cost + " diamonds"));
        player.openInventory(menu);
    }

    /**
     * Accepts a null nation and then shows founding hints instead of details; the towns button
     * appears only with a nation.
     */
    private void openNationMenu(Player player, Nation nation) {
        Inventory menu = Bukkit.createInventory(null, 45, "Super SMP - Nation");
        menu.setItem(11, item(Material.BEACON, nation == null ? "&eNation Help" : "&e" + nation.name, nation == null ? "&7Found a nation for 500 diamonds." : "&7Towns: &f" + nation.towns.size()));
        menu.setItem(13, item(Material.DIAMOND, "&bNation Taxes & Bank", nation == null ? "&7No nation joined." : "&7Balance: &f" + nation.bank + " diamonds"));
        menu.setItem(15, item(Material.NAME_TAG, "&dNation Title", nation == null ? "&7No nation joined." : "&7Prefix: " + nationPrefix(nation) + nation.name, "&7Toggle with /nation title", "&7Color: /nation title color <#hex|&code>"));
        if (nation != null) menu.setItem(22, item(Material.MAP, "&eNation Towns", "&7Browse member towns."));
        player.openInventory(menu);
    }

    /**
     * Lists member towns whose ids still resolve.
     */
    private void openNationTownsMenu(Player player, Nation nation) {
        if (nation == null) { fail(player, "Your town is not in a nation."); return; }
        Inventory menu = Bukkit.createInventory(null, 54, "Super SMP - Nation Towns"); int slot = 0;
        for (String townId : nation.towns) { Town town = towns.get(townId); if (town != null) menu.setItem(slot++, item(Material.OAK_SIGN, "&e" + town.name, "&7Members: &f" + town.members.size(), "&7Claims: &f" + town.claims.size(), "&7Bank: &b" + town.bank)); }
        player.openInventory(menu);
    }

    /**
     * Does nothing when a plugin with the checked name is enabled or the tab suffix is off in
     * config. Otherwise it strips the previous town suffix and any known nation tag from the
     * current list name, then adds the current prefix and suffix, so repeated calls do not stack
     * them.
     */
    private void updateTab(Player player) {
        if (Bukkit.getPluginManager().isPluginEnabled("JaldeViaTablist")) return;
        if (!getConfig().getBoolean("chat.tab-suffix-enabled", true)) return;
        Town town = townOf(player.getUniqueId());
        String current = player.getPlayerListName() == null ? player.getName() : player.getPlayerListName();
        String base = TOWN_SUFFIX.matcher(current).replaceFirst("");
        // Quoting makes nation names literal in the regex, and the leading color-code group also
        // removes the prefix color sequence placed before the tag.
        for (Nation nation : nations.values()) base = base.replaceAll("(\u00A7.)*" + Pattern.quote(color("[" + nation.name + "] &r")), "");
        if (town == null) { player.setPlayerListName(base); return; }
        Nation nation = nationOf(town);
        String prefix = nation != null && nation.prefixEnabled
                && getConfig().getBoolean("chat.nation-prefix-enabled", true)
                ? color(nationPrefix(nation) + "[" + nation.name + "] &r") : "";
        player.setPlayerListName(prefix + base + color(" &8[&a" + town.name + "&8]"));
    }

    /**
     * The config mode TOWN_BANK takes the cost from the town bank and logs it; any other value
     * charges the player's inventory.
     */
    private boolean payWarpCost(Player player, Town town, int cost) {
        if (getConfig().getString("warps.payment-mode", "PLAYER").equalsIgnoreCase("TOWN_BANK")) {
            if (town.bank < cost) { fail(player, "Your town bank needs " + cost + " diamonds."); return false; }
            town.bank -= cost; recordHistory(town.bankHistory, "Warp purchase -" + cost); return true;
        }
        if (!takeDiamonds(player, cost)) { fail(player, "You need " + cost + " diamonds for the next warp."); return false; }
        return true;
    }

    /**
     * True for active bypass or a MAYOR or OFFICER role; non-members get a null role and are
     * refused.
     */
    private boolean canManage(Town town, Player player, boolean leadershipOnly) {
        if (canBypass(player)) return true;
        TownRole role = town.members.get(player.getUniqueId());
        return role == TownRole.MAYOR || role == TownRole.OFFICER;
    }

    /**
     * Both the permission and the toggle from /townadmin bypass are required.
     */
    private boolean canBypass(Player player) { return player.hasPermission("supersmptowns.bypass") && bypassEnabled.contains(player.getUniqueId()); }
    /**
     * Sums diamond stacks across the whole inventory contents.
     */
    private int countDiamonds(Player player) { int total = 0; for (ItemStack item : player.getInventory().getContents()) if (item != null && item.getType() == Material.DIAMOND) total += item.getAmount(); return total; }
    /**
     * A zero or negative amount succeeds without taking anything. Counting first means a short
     * player loses nothing. Stacks are drained in inventory order: stacks of 10 and 64, asked for
     * 30, end as 0 and 44.
     */
    private boolean takeDiamonds(Player player, int amount) {
        if (amount <= 0) return true; if (countDiamonds(player) < amount) return false;
        int remaining = amount;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.DIAMOND) { int take = Math.min(item.getAmount(), remaining); item.setAmount(item.getAmount() - take); remaining -= take; if (remaining == 0) break; }
        }
        player.updateInventory(); return true;
    }
    /**
     * addItem returns whatever did not fit, and that is dropped at the player's location rather
     * than lost.
     */
    private void giveDiamonds(Player player, int amount) {
        HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(new ItemStack(Material.DIAMOND, amount));
        overflow.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
    }

    /**
     * Only the default BLOCK mode checks room; other modes rely on giveDiamonds dropping overflow.
     * Room is 64 per empty storage slot plus the free space in diamond stacks: two empty slots and
     * a stack of 60 give 132.
     */
    private boolean canReceiveDiamonds(Player player, int amount) {
        if (!getConfig().getString("banks.withdraw-full-inventory-behavior", "BLOCK").equalsIgnoreCase("BLOCK")) return true;
        int room = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.getType() == Material.AIR) room += Material.DIAMOND.getMaxStackSize();
            else if (item.getType() == Material.DIAMOND) room += item.getMaxStackSize() - item.getAmount();
        }
        return room >= amount;
    }

    /**
     * Appends, then trims the oldest entries down to the configured cap, which is at least 1.
     */
    private void recordHistory(List<String> history, String entry) {
        history.add(entry); int max = Math.max(1, getConfig().getInt("banks.max-history-entries", 100));
        while (history.size() > max) history.remove(0);
    }

    /**
     * A blank color falls back to "&b" and an "&" code passes through. "#3cccf0" becomes
     * "&x&3&c&c&c&f&0", the legacy hex form that color() turns into chat codes.
     */
    private String nationPrefix(Nation nation) {
        String value = nation.prefixColor == null || nation.prefixColor.isBlank() ? "&b" : nation.prefixColor;
        if (!value.matches("(?i)#[0-9a-f]{6}")) return value;
        StringBuilder legacy = new StringBuilder("&x");
        for (char character : value.substring(1).toCharArray()) legacy.append('&').append(character);
        return legacy.toString();
    }

    private boolean validColor(String value) {
        return value.matches("(?i)#[0-9a-f]{6}") || value.matches("(?i)&[0-9a-f]");
    }

    /**
     * Refreshes tab names for members who are online; offline members are refreshed by onJoin.
     */
    private void updateTownTabs(Town town) {
        for (UUID member : town.members.keySet()) { Player online = Bukkit.getPlayer(member); if (online != null) updateTab(online); }
    }

    /**
     * Walks every member town of the nation.
     */
    private void updateNationTabs(Nation nation) {
        for (String townId : nation.towns) { Town town = towns.get(townId); if (town != null) updateTownTabs(town); }
    }

    /**
     * Returns the same suffix updateTab appends, or an empty string for players without a town.
     */
    public String getTabTownSuffix(UUID uuid) { Town town = townOf(uuid); return town == null ? "" : color(" &8[&a" + town.name + "&8]"); }
    /**
     * Returns the same nation prefix updateTab builds, or an empty string when there is no nation
     * or the prefix is off.
     */
    public String getTabNationPrefix(UUID uuid) { Town town = townOf(uuid); Nation nation = nationOf(town); return nation != null && nation.prefixEnabled && getConfig().getBoolean("chat.nation-prefix-enabled", true) ? color(nationPrefix(nation) + "[" + nation.name + "] &r") : ""; }

    /**
     * Builds "world:chunkX:chunkZ" from the chunk containing the location, so a block at x=100,
     * z=-40 in "world" gives "world:6:-3".
     */
    private String claimKey(Location location) { Chunk chunk = location.getChunk(); return location.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ(); }
    /**
     * A player without a town yields towns.get(null), which is null on a HashMap.
     */
    private Town townOf(UUID uuid) { return towns.get(playerTowns.get(uuid)); }
    private Nation nationOf(Town town) { return town == null ? null : nations.get(town.nationId); }
    /**
     * Display names are matched case-insensitively first; an exact id match is the fallback.
     */
    private Town findTown(String name) { for (Town town : towns.values()) if (town.name.equalsIgnoreCase(name)) return town; return towns.get(name); }
    private Nation findNation(String name) { for (Nation nation : nations.values()) if (nation.name.equalsIgnoreCase(name)) return nation; return nations.get(name); }

    /**
     * The first call stores a timestamp and asks again; a second call within 10,000 ms returns
     * true and clears it. A call at 0 ms then 4,000 ms confirms; a call at 0 then 12,000 ms asks
     * again.
     */
    private boolean confirm(Player player, String action) {
        long now = System.currentTimeMillis(); long last = confirmations.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < 10000) { confirmations.remove(player.getUniqueId()); return true; }
        confirmations.put(player.getUniqueId(), now);
        msg(player, "&cRun the command again within 10 seconds to confirm " + action.replace('-', ' ') + ".");
        return false;
    }

    /**
     * Members leave the index before their tab names refresh, so the suffix is removed. Claims are
     * removed through a copy of the key set. The town is taken out of its nation, and if it was
     * the capital the whole nation is dissolved and its other towns unlinked.
     */
    private void deleteTown(Town town) {
        for (UUID member : town.members.keySet()) { playerTowns.remove(member); Player online = Bukkit.getPlayer(member); if (online != null) updateTab(online); }
        for (String key : new HashSet<>(town.claims)) claims.remove(key);
        if (town.nationId != null) { Nation nation = nations.get(town.nationId); if (nation != null) nation.towns.remove(town.id); }
        // nations.get(null) returns null for a town without a nation, so this block is then
        // skipped.
        Nation led = nations.get(town.nationId); if (led != null && town.id.equals(led.capitalTownId)) { for (String townId : led.towns) { Town member = towns.get(townId); if (member != null) { member.nationId = null; updateTownTabs(member); } } nations.remove(led.id); }
        towns.remove(town.id); saveData(); refreshBlueMap();
    }

    /**
     * Logs the current claim count when the named map plugin is present and the feature is
     * enabled.
     */
    private void refreshBlueMap() {
        if (!getConfig().getBoolean("bluemap.enabled", true)) return;
        if (Bukkit.getPluginManager().getPlugin("BlueMap") != null) {
            getLogger().info("BlueMap detected. " + claims.size() + " Super SMP claims are ready for the optional marker adapter.");
        }
    }

    /**
     * Clears the four persisted maps, while invites, confirmations and bypass state stay. Towns
     * load first so claims can link into them, then nations. A malformed UUID or role name throws
     * and stops the load.
     */
    private void loadData() {
        towns.clear(); nations.clear(); playerTowns.clear(); claims.clear();
        data = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection townSection = data.getConfigurationSection("towns");
        if (townSection != null) for (String id : townSection.getKeys(false)) {
            ConfigurationSection section = townSection.getConfigurationSection(id);
            // A missing name defaults to the id. The mayor must be a valid UUID string or
            // fromString throws.
            Town town = new Town(id, section.getString("name", id), UUID.fromString(section.getString("mayor")));
            town.bank = section.getInt("bank"); town.bankHistory.addAll(section.getStringList("bank-history")); town.tax = section.getInt("tax");
            town.nationId = section.getString("nation"); town.spawn = section.getLocation("spawn"); town.isPublic = section.getBoolean("public", false); town.pvpAllowed = section.getBoolean("settings.pvp", false); town.visitorSwitchesAllowed = section.getBoolean("settings.visitor-switches", false); town.explosionsAllowed = section.getBoolean("settings.explosion-damage", false); town.fireSpreadAllowed = section.getBoolean("settings.fire-spread", false);
            ConfigurationSection members = section.getConfigurationSection("members");
            // playerTowns is rebuilt entirely from member lists, so the index matches the loaded
            // towns.
            if (members != null) for (String uuid : members.getKeys(false)) { UUID member = UUID.fromString(uuid); town.members.put(member, TownRole.valueOf(members.getString(uuid, "MEMBER"))); playerTowns.put(member, id); }
            ConfigurationSection warps = section.getConfigurationSection("warps");
            if (warps != null) for (String warp : warps.getKeys(false)) town.warps.put(warp, new TownWarp(warp, warps.getLocation(warp)));
            ConfigurationSection unpaid = section.getConfigurationSection("unpaid");
            if (unpaid != null) for (String uuid : unpaid.getKeys(false)) town.unpaid.put(UUID.fromString(uuid), unpaid.getInt(uuid));
            towns.put(id, town);
        }
        ConfigurationSection claimSection = data.getConfigurationSection("claims");
        if (claimSection != null) for (String storedKey : claimSection.getKeys(false)) {
            ConfigurationSection section = claimSection.getConfigurationSection(storedKey); Claim claim = new Claim(section.getString("world"), section.getInt("x"), section.getInt("z"), section.getString("town"));
            claim.price = section.getInt("price"); claim.forSale = section.getBoolean("for-sale"); claim.buyer = uuid(section.getString("buyer")); claim.seller = uuid(section.getString("seller"));
            for (String trusted : section.getStringList("trusted")) claim.trusted.add(UUID.fromString(trusted));
            // The map key is rebuilt from the stored fields, because the saved section name went
            // through safeKey and would not match claimKey for world names with dots.
            String key = claim.world + ":" + claim.x + ":" + claim.z; claims.put(key, claim); Town town = towns.get(claim.townId); if (town != null) town.claims.add(key);
        }
        ConfigurationSection nationSection = data.getConfigurationSection("nations");
        if (nationSection != null) for (String id : nationSection.getKeys(false)) { ConfigurationSection section = nationSection.getConfigurationSection(id); Nation nation = new Nation(id, section.getString("name", id), UUID.fromString(section.getString("leader")), section.getString("capital")); nation.tax = section.getInt("tax"); nation.bank = section.getInt("bank"); nation.prefixEnabled = section.getBoolean("prefix-enabled", true); nation.prefixColor = section.getString("prefix-color", getConfig().getString("nation.default-prefix-color", "&b")); nation.bankHistory.addAll(section.getStringList("bank-history")); nation.towns.addAll(section.getStringList("towns")); nations.put(id, nation); }
    }

    /**
     * Synchronized and built into a fresh configuration each time, so deleted towns, claims and
     * nations disappear from the file. On an IOException the error is logged and in-memory state
     * stays as it was.
     */
    private synchronized void saveData() {
        YamlConfiguration output = new YamlConfiguration();
        for (Town town : towns.values()) {
            String root = "towns." + town.id; output.set(root + ".name", town.name); output.set(root + ".mayor", town.mayor.toString());
            // YamlConfiguration.set with null removes the key, so a town without spawn or nation
            // saves no entry for it and loads back as null.
            output.set(root + ".spawn", town.spawn); output.set(root + ".bank", town.bank); output.set(root + ".bank-history", town.bankHistory); output.set(root + ".tax", town.tax); output.set(root + ".nation", town.nationId); output.set(root + ".public", town.isPublic); output.set(root + ".settings.pvp", town.pvpAllowed); output.set(root + ".settings.visitor-switches", town.visitorSwitchesAllowed); output.set(root + ".settings.explosion-damage", town.explosionsAllowed); output.set(root + ".settings.fire-spread", town.fireSpreadAllowed);
            for (Map.Entry<UUID, TownRole> member : town.members.entrySet()) output.set(root + ".members." + member.getKey(), member.getValue().name());
            for (TownWarp warp : town.warps.values()) output.set(root + ".warps." + warp.name, warp.location);
            for (Map.Entry<UUID, Integer> debt : town.unpaid.entrySet()) output.set(root + ".unpaid." + debt.getKey(), debt.getValue());
        }
        for (Map.Entry<String, Claim> entry : claims.entrySet()) {
            // The section name passes through safeKey because a dot in a world name would
            // otherwise split the YAML path.
            Claim claim = entry.getValue(); String root = "claims." + safeKey(entry.getKey()); output.set(root + ".world", claim.world); output.set(root + ".x", claim.x); output.set(root + ".z", claim.z); output.set(root + ".town", claim.townId); output.set(root + ".price", claim.price); output.set(root + ".for-sale", claim.forSale); output.set(root + ".buyer", claim.buyer == null ? null : claim.buyer.toString()); output.set(root + ".seller", claim.seller == null ? null : claim.seller.toString()); output.set(root + ".trusted", claim.trusted.stream().map(UUID::toString).toList());
        }
        // The towns set is copied to a list so it serializes as a plain YAML list.
        for (Nation nation : nations.values()) { String root = "nations." + nation.id; output.set(root + ".name", nation.name); output.set(root + ".leader", nation.leader.toString()); output.set(root + ".capital", nation.capitalTownId); output.set(root + ".towns", new ArrayList<>(nation.towns)); output.set(root + ".tax", nation.tax); output.set(root + ".bank", nation.bank); output.set(root + ".prefix-enabled", nation.prefixEnabled); output.set(root + ".prefix-color", nation.prefixColor); output.set(root + ".bank-history", nation.bankHistory); }
        try { output.save(dataFile); this.data = output; } catch (IOException exception) { getLogger().severe("Failed to save town data: " + exception.getMessage()); }
    }

    /**
     * Dots are YAML path separators, so they become underscores.
     */
    private String safeKey(String key) { return key.replace(".", "_"); }
    /**
     * Saves first so the copy holds current state. Backups are named by timestamp to the second,
     * and a second backup in the same second replaces the first.
     */
    private void backupData() { saveData(); if (!dataFile.exists()) return; File backups = new File(getDataFolder(), "backups"); backups.mkdirs(); File backup = new File(backups, "towns-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".yml"); try { Files.copy(dataFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING); } catch (IOException exception) { getLogger().warning("Could not create backup: " + exception.getMessage()); } }

    /**
     * Translates "&" codes in the name and every lore line.
     */
    private ItemStack item(Material material, String name, String... lore) { ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta(); meta.setDisplayName(color(name)); List<String> text = new ArrayList<>(); for (String line : lore) text.add(color(line)); meta.setLore(text); item.setItemMeta(meta); return item; }
    /**
     * "12" gives 12; "-5", "abc" and values too large for an int all give 0.
     */
    private int positiveInt(String value) { try { return Math.max(0, Integer.parseInt(value)); } catch (NumberFormatException ignored) { return 0; } }
    /**
     * A null or blank stored value gives null, so optional buyer and seller fields load cleanly.
     */
    private UUID uuid(String value) { return value == null || value.isBlank() ? null : UUID.fromString(value); }
    /**
     * Returns true so command branches can "return usage(...)" and Bukkit does not add its own
     * usage text.
     */
    private boolean usage(Player player, String text) { msg(player, "&eUsage: &f" + text); return true; }
    /**
     * Also returns true, for the same reason.
     */
    private boolean fail(Player player, String text) { msg(player, "&c" + text); return true; }
    /**
     * Every player message gets the plugin prefix and color translation.
     */
    private void msg(Player player, String text) { player.sendMessage(color("&8[&6Towns&8] &r" + text)); }
    /**
     * Turns "&" color codes into Minecraft chat codes.
     */
    private String color(String text) { return ChatColor.translateAlternateColorCodes('&', text); }
}
