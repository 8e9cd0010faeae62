/*
 * Drives the operator commands townadmin and nationadmin, tab completion, persistence over a
 * restart, autosave and the query methods another plugin calls. Each test builds towns with the
 * inherited town and member helpers, sends typed lines through play and matches the printed text
 * with has. play returns only what was printed since its previous call, so each check sees just
 * its own batch. Every player joins at 0.5 64 0.5, so claims made on arrival land in chunk 0 0.
 */
package net.jaldevia.towns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class AdminTest extends ServerTest {

    /**
     * Bob is no op, so his line is refused, and the bare console command prints the usage.
     */
    @Test
    void townadminIsForOpsAndManagesDataClaimsMayorsBanksAndTowns() throws Exception {
        town("Alice", "Riverside"); member("Alice", "Bob");
        // The debug counts read Claims: 0 before Carol's forced claim and 1 after it. Unclaiming
        // the same chunk twice gives "Claim removed." and then "No claim here."
        String out = play("run Bob townadmin debug", "run console townadmin", "run console townadmin save", "run console townadmin backup",
                "run console townadmin debug", "op Carol", "join Carol", "run Carol townadmin forceclaim Riverside", "run console townadmin debug",
                "run Carol townadmin unclaim", "run Carol townadmin unclaim", "run console townadmin bluemap", "run console townadmin frob");
        has(out, "[Bob] You do not have permission.", "[CONSOLE] /townadmin reload|save", "Towns saved.", "Towns data backup created.",
                "Towns: 1 Nations: 0 Claims: 0", "Chunk force-claimed for Riverside.", "Towns: 1 Nations: 0 Claims: 1", "Claim removed.", "No claim here.",
                "BlueMap marker refresh requested.", "Unknown town admin action.");
        // The backup is matched only by its towns-*.yml shape. Try-with-resources closes the
        // directory stream that Files.list opens.
        try (var backups = Files.list(folder.resolve("plugins/JaldeViaTowns/backups"))) { assertTrue(backups.anyMatch(file -> file.getFileName().toString().matches("towns-.*\\.yml"))); }
        town("Dave", "Hilltown"); member("Dave", "Erin");
        // Dave claims chunk 0 0 for Hilltown, yet Carol's forced claim hands it to Riverside, so
        // Hilltown then shows Claims: 0. The bank traces 0 + 10 = 10; removing 15 stops at 0
        // rather than going negative; set then gives 7. Dave is refused as mayor because he leads
        // Hilltown. Erin takes Riverside instead, which lets her open its settings, drops Alice to
        // Member and leaves Hilltown with one member.
        out = play("run Dave town claim", "run Carol townadmin forceclaim Riverside", "run Dave town info",
                "run console townadmin bank add Riverside 10", "run console townadmin bank remove Riverside 15", "run console townadmin bank set Riverside 7",
                "run console townadmin setmayor Riverside Dave", "run console townadmin setmayor Riverside Erin", "run Erin town settings", "run Alice town members",
                "run Dave town info", "run console townadmin delete Riverside", "run Alice town info");
        has(out, "Hilltown | Members: 2 | Claims: 0", "Town bank is now 10 diamonds.", "Town bank is now 0 diamonds.", "Town bank is now 7 diamonds.",
                "That player is the mayor of Hilltown.", "Mayor updated.", "[Erin] opened Super SMP - Town Settings", "Alice | Role: Member",
                "Hilltown | Members: 1 | Claims: 0", "Town removed.", "[Alice] [Towns] Town not found.");
    }

    /**
     * setking makes Bob the leader, so he may then set the tax. After the reload, nation info
     * still shows both towns and tax 3.
     */
    @Test
    void nationadminReloadsDeletesCrownsAndSetsBanks() {
        town("Alice", "Riverside"); town("Bob", "Hilltown");
        play("give Alice DIAMOND 500", "run Alice nation create Empire", "run Alice nation invite Hilltown", "run Bob nation accept");
        String out = play("run Bob nationadmin reload", "run console nationadmin setking Empire Bob", "run Bob nation tax set 3", "run console nationadmin bank add Empire 5",
                "run console nationadmin reload", "run Bob nation info", "run console nationadmin delete Empire", "run Alice nation info");
        has(out, "You do not have permission.", "Nation leader updated.", "Nation tax set to 3 diamonds per town.", "Nation bank is now 5 diamonds.",
                "Nations reloaded.", "Empire | Towns: 2 | Tax: 3 diamonds", "Nation removed.", "[Alice] [Towns] Nation not found.");
    }

    /**
     * Each tab line prints one bracketed list, so the expected text holds the answers in order.
     * Only Riverside is offered for visit because Alice made it public. rank Bob b offers builder,
     * setking completes nation names, and town chat, which takes free text, offers nothing.
     */
    @Test
    void tabCompletesSubcommandsPlayersTownsAndNations() {
        town("Alice", "Riverside"); town("Bob", "Hilltown");
        String out = play("run Alice town access public", "give Alice DIAMOND 500", "run Alice nation create Empire", "tab Alice town cl", "tab Alice town h",
                "tab Alice town invite B", "tab Alice town visit ", "tab Alice town rank Bob b", "tab Alice nation invite h", "tab Alice nation t",
                "tab console townadmin b", "tab console townadmin bank ", "tab console nationadmin setking ", "tab Alice tc ");
        has(out, "[claim]\n[help, helpbook]\n[Bob]\n[Riverside]\n[builder]\n[Hilltown]\n[towns, tax, title]\n[backup, bank, bypass, bluemap]\n[set, add, remove]\n[Empire]\n[]\n");
    }

    /**
     * restart starts a new server on the same folder, so what follows comes from saved data. The
     * warp and Bob's bare town command both reach 3 70 3, Bob still builds inside the claim as a
     * builder, and outsider Carol is cancelled.
     */
    @Test
    void townsMembersClaimsWarpsNationsAndSpawnsSurviveARestartAndAutosaveRuns() throws Exception {
        town("Alice", "Riverside"); member("Alice", "Bob");
        play("run Alice town claim", "give Alice DIAMOND 501", "tp Alice 3 70 3", "run Alice town spawn", "run Alice town warp create farm",
                "run Alice nation create Empire", "run Alice town rank Bob builder");
        restart();
        String out = play("join Alice", "join Bob", "join Carol", "run Alice town info", "run Alice town warp farm", "run Alice nation info", "run Bob town",
                "place Bob 1 64 1 STONE", "place Carol 2 64 2 STONE");
        has(out, "JaldeViaTowns enabled with 1 towns and 1 claims.", "Riverside | Members: 2 | Claims: 1", "[Alice] teleported to world 3.0 70.0 3.0",
                "Empire | Towns: 1", "[Bob] teleported to world 3.0 70.0 3.0", "world 1 64 1 is now STONE", "cancelled");
        // With the data file deleted, 5999 ticks write nothing and the 6000th writes it. A second
        // run of 6000 ticks writes it again, so the save repeats on that interval.
        Files.delete(data());
        play("tick 5999");
        assertFalse(Files.exists(data()));
        play("tick 1");
        assertTrue(Files.exists(data()));
        Files.delete(data());
        play("tick 6000");
        assertTrue(Files.exists(data()));
    }

    /**
     * Block x 15 lies in chunk 0 and x 16 in chunk 1, so the two locations straddle the claim
     * border. Bob, with no town, may build only in the wild and gets an empty tab prefix and
     * suffix.
     */
    @Test
    void otherPluginsAskWhoMayBuildWhatIsClaimedAndTheTabTags() {
        town("Alice", "Riverside");
        play("run Alice town claim", "give Alice DIAMOND 500", "run Alice nation create Empire", "join Bob");
        JaldeViaTowns towns = (JaldeViaTowns) Bukkit.getPluginManager().getPlugin("JaldeViaTowns");
        Player alice = Bukkit.getPlayerExact("Alice"), bob = Bukkit.getPlayerExact("Bob");
        Location claimed = new Location(Bukkit.getWorld("world"), 15, 64, 15), wild = new Location(Bukkit.getWorld("world"), 16, 64, 15);
        assertTrue(towns.isClaimed(claimed));
        assertFalse(towns.isClaimed(wild));
        assertTrue(towns.canBuildAt(alice, claimed));
        assertFalse(towns.canBuildAt(bob, claimed));
        assertTrue(towns.canBuildAt(bob, wild));
        assertEquals(" \u00A78[\u00A7aRiverside\u00A78]", towns.getTabTownSuffix(alice.getUniqueId()));
        assertEquals("\u00A7b[Empire] \u00A7r", towns.getTabNationPrefix(alice.getUniqueId()));
        assertEquals("", towns.getTabTownSuffix(bob.getUniqueId()) + towns.getTabNationPrefix(bob.getUniqueId()));
    }
}
