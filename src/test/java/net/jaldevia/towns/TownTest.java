/*
 * Covers a town from creation to disband: membership and ranks, spawn, claims and their limit,
 * access and visits, chat, tax, the bank, land sales and trust, warps, settings and menus. Tests
 * start from the inherited town and member helpers, play typed lines, and check the printed text
 * with has, lacks and times, or data.yml through saved. config rewrites config.yml and reloads it,
 * so later lines run under the new limits or payment mode.
 */
package net.jaldevia.towns;

import org.junit.jupiter.api.Test;

class TownTest extends ServerTest {

    @Test
    void createTakesDiamondsAndRefusesReservedTakenNamesMembersAndThePoor() throws Exception {
        // Trace: 63 diamonds fall short of 64; adding 5 makes 68, and 4 remain after the fee. The
        // space in River Side becomes an underscore, claim is reserved, and a second town for
        // Alice is refused.
        String out = play("join Alice", "give Alice DIAMOND 63", "run Alice town create River Side", "give Alice DIAMOND 5",
                "run Alice town create claim", "run Alice town create River Side", "run Alice town create Other", "show Alice");
        has(out, "You need 64 diamonds to create a town.", "That name is reserved", "Town created: River_Side.", "You are already in a town.", "inventory: 1 DIAMOND x4");
        // Bob's lower-case river_side still counts as taken, so name clashes ignore case.
        has(play("join Bob", "give Bob DIAMOND 64", "run Bob town create river_side"), "That town name is already taken.");
        has(saved(), "name: River_Side");
    }

    @Test
    void spawnIsSetByLeadershipAndBareTownGoesHomeOrOpensTheMenuWhenSneaking() {
        town("Alice", "Riverside"); member("Alice", "Bob");
        // Bob, a plain member, may not set the spawn. Alice's bare town command then takes her
        // home to 40 70 40; when she sneaks, it opens the town menu instead.
        has(play("tp Alice 40 70 40", "run Alice town spawn", "run Bob town spawn"), "Town spawn set here.", "Only town leadership can set the spawn.");
        has(play("tp Alice 0 64 0", "run Alice town"), "[Alice] teleported to world 40.0 70.0 40.0", "Welcome home to Riverside.");
        has(play("sneak Alice on", "run Alice town"), "[Alice] opened Super SMP - Town");
    }

    @Test
    void membersAreInvitedAcceptOrDenyAreKickedAndLeaveButTheMayorStays() {
        town("Alice", "Riverside");
        // Dave never joined, so inviting him fails. Carol declines, which leaves nothing to
        // accept. The mayor can neither kick herself nor leave, and kicked Bob has no town.
        String out = play("join Bob", "join Carol", "run Alice town invite Dave", "run Alice town invite Bob", "run Bob town accept",
                "run Alice town invite Carol", "run Carol town deny", "run Carol town accept", "run Alice town kick Alice",
                "run Alice town kick Bob", "run Bob town info", "run Alice town leave");
        has(out, "That player is not online.", "Alice invited you to Riverside.", "You joined Riverside.", "Town invitation declined.",
                "You do not have a pending town invite.", "That member cannot be removed.", "Removed Bob from the town.", "[Bob] [Towns] Town not found.",
                "The mayor must disband the town or assign a new mayor.");
        member("Alice", "Carol");
        has(play("run Carol town leave", "run Carol town info"), "You left Riverside.", "Town not found.");
    }

    @Test
    void tabListCarriesOneTownSuffixWhileAMember() {
        town("Alice", "Riverside"); member("Alice", "Bob");
        // The suffix shows after rejoining, and it goes when Bob leaves and when Alice confirms
        // the disband at slot 11.
        has(play("quit Alice", "join Alice", "tick 60", "show Alice"), "list name: Alice [Riverside], menu");
        has(play("run Bob town leave", "show Bob"), "list name: Bob, menu");
        has(play("run Alice town disband", "click Alice 11", "show Alice"), "list name: Alice, menu");
    }

    @Test
    void onlyTheMayorRanksAndBuildersMayBuildWhereMembersMayNot() {
        town("Alice", "Riverside"); member("Alice", "Bob");
        // Bob cannot rank, and mayor and king are rejected. Carol is not a member. Bob, as a
        // Member, is cancelled inside the claim until he is made Builder.
        String out = play("run Alice town claim", "run Bob town rank Alice officer", "run Alice town rank Bob mayor", "run Alice town rank Bob king",
                "run Alice town rank Carol builder", "place Bob 1 64 1 STONE", "run Alice town rank Bob builder", "place Bob 1 64 1 STONE");
        has(out, "Only the mayor can assign town ranks.", "Use /townadmin setmayor", "Use officer, builder, member, or visitor.",
                "That player is not a rankable member", "cancelled", "Set Bob to Builder.", "world 1 64 1 is now STONE");
    }

    @Test
    void claimsAreTakenOnceByLeadershipUnclaimedByTheOwnerAndLimited() throws Exception {
        town("Alice", "Riverside"); member("Alice", "Bob");
        // Bob may not claim, and a second claim of the same chunk is refused. At x 20 Alice stands
        // in chunk 1, which her town does not own.
        has(play("run Bob town claim", "run Alice town claim", "run Alice town claim", "tp Alice 20 64 0", "run Alice town unclaim"),
                "You cannot claim land.", "Chunk claimed for Riverside.", "This chunk is already claimed.", "Your town does not own this chunk.");
        has(saved(), "world:0:0");
        // With max-per-town at 1, the town already holds one chunk, so the claim at x 20 is
        // refused. Unclaiming chunk 0 0 removes world:0:0 from the saved file.
        config("max-per-town: 0", "max-per-town: 1");
        has(play("run Alice town claim", "tp Alice 0 64 0", "run Alice town unclaim"), "This town has reached its claim limit.", "Chunk unclaimed.");
        lacks(saved(), "world:0:0");
    }

    @Test
    void infoShowsTheTownAndAccessHidesAPrivateOneFromOutsiders() {
        town("Alice", "Riverside");
        // Bob is refused the private town's info, open is not a valid access word, and Bob may not
        // change access. Once the town is public, Bob sees the full info line.
        String out = play("join Bob", "run Bob town info Riverside", "run Alice town access open", "run Bob town access public",
                "run Alice town access public", "run Bob town info Riverside", "run Alice town access private");
        has(out, "[Bob] [Towns] That town is private.", "Usage: /town access <public|private>", "Only the town mayor can change public access.",
                "Your town is public.", "Riverside | Members: 1 | Claims: 0 | Access: Public | Bank: 0 diamonds", "Your town is private.");
    }

    @Test
    void visitorsReachAPublicTownByEveryCommandAndByTheBrowseMenu() {
        town("Alice", "Riverside");
        has(play("tp Alice 100 64 100", "run Alice town spawn", "join Bob", "run Bob town visit Riverside", "run Bob town tp Nowhere"),
                "That town is private.", "Town not found.");
        // The five teleports come from visit, tp with lower-case riverside, spawn Riverside, bare
        // town Riverside and slot 0 of the browse menu. times requires exactly five.
        String out = play("run Alice town access public", "run Bob town visit Riverside", "run Bob town tp riverside", "run Bob town spawn Riverside",
                "run Bob town Riverside", "run Bob town browse", "tp Bob 0 64 0", "click Bob 0");
        times(5, out, "[Bob] [Towns] Teleported to Riverside.");
        has(out, "opened Super SMP - Public Towns", "  0 ENDER_PEARL Riverside | Members: 1");
    }

    @Test
    void townChatReachesEveryOnlineMemberOnly() {
        town("Alice", "Riverside"); member("Alice", "Bob");
        // Carol is in no town, so her tc only prints the usage.
        String out = play("join Carol", "run Bob town chat hello all", "run Alice tc hi", "run Carol tc hi");
        has(out, "[Alice] [Towns] [Town] Bob: hello all", "[Bob] [Towns] [Town] Bob: hello all", "[Bob] [Towns] [Town] Alice: hi",
                "[Carol] [Towns] Usage: /town chat <message>");
        lacks(out, "[Carol] [Towns] [Town]");
    }

    @Test
    void taxIsSetByLeadershipPaidFromMembersDiamondsAndUnpaidIsListed() {
        town("Alice", "Riverside"); member("Alice", "Bob"); member("Alice", "Carol");
        // Bob, a member, cannot set tax. Collecting 5 moves 5 of Bob's 10 into the bank. Carol has
        // none and stays at Unpaid tax: 5, while mayor Alice shows 0. That unpaid line appears
        // both before and after the reload, so it survives the reload.
        String out = play("give Bob DIAMOND 10", "run Bob town tax set 5", "run Alice town tax set 5", "run Alice town tax collect",
                "run Alice town members", "run Alice town tax", "show Bob", "run console townadmin reload", "run Alice town members");
        times(2, out, "Carol | Role: Member | Status: Online | Unpaid tax: 5");
        has(out, "Only town leadership can manage taxes.", "Town tax set to 5 diamonds per member.", "[Bob] [Towns] Paid 5 diamonds in town tax.",
                "Collected 5 diamonds into the town bank.", "Carol | Role: Member | Status: Online | Unpaid tax: 5", "Alice | Role: Mayor | Status: Online | Unpaid tax: 0",
                "opened Super SMP - Taxes", "Tax Rate | Current: 5 diamonds", "[Bob] at world 0.5 64.0 0.5, list name: Bob [Riverside], menu: none, inventory: 0 DIAMOND x5");
    }

    @Test
    void bankTakesDepositsAndGivesWithdrawalsToLeadershipWithRoom() {
        town("Alice", "Riverside"); member("Alice", "Bob");
        // Bob deposits 10 but as a member cannot withdraw. 50 exceeds the bank's 10, and 100
        // exceeds Alice's 5. Bank menu slot 10 deposits 1 and slot 28 withdraws 1, so Alice ends
        // with 5 and the history lists all three moves in order.
        String out = play("give Bob DIAMOND 10", "give Alice DIAMOND 5", "run Bob town deposit 10", "run Bob town withdraw 5", "run Alice town bank withdraw 50",
                "run Alice town bank deposit 100", "run Alice town bank", "click Alice 10", "click Alice 28", "show Alice");
        has(out, "Deposited 10 diamonds.", "Only leadership may withdraw town diamonds.", "The town bank does not have enough diamonds.",
                "You do not have enough diamonds.", "Deposited 1 diamonds.", "Withdrew 1 diamonds.", "inventory: 0 DIAMOND x5",
                "25 WRITABLE_BOOK Bank History | Recent transactions: | Deposit +10 by Bob | Deposit +1 by Alice | Withdrawal -1 by Alice");
        // Alice deposits all 5, and then 2304 stone, 36 stacks of 64, fills her inventory, so the
        // withdrawal is refused.
        has(play("run Alice town deposit 5", "give Alice STONE 2304", "run Alice town withdraw 1"), "Make inventory space before withdrawing diamonds.");
    }

    @Test
    void landIsSoldToMembersIntoTheBankAndTrustLetsOthersBuild() {
        town("Alice", "Riverside"); member("Alice", "Bob");
        // Bob may not sell, 0 is not a valid price, and outsider Carol may not buy. After unsell
        // Bob finds nothing for sale. Once he buys at 5, the bank holds 5, he owns the plot and he
        // may build there.
        String out = play("join Carol", "give Bob DIAMOND 10", "run Alice town claim", "run Bob town land sell 5", "run Alice town land sell 0",
                "run Alice town land sell 5", "run Carol town land buy", "run Alice town land unsell", "run Bob town land buy", "run Alice town land sell 5",
                "run Bob town land buy", "place Bob 1 64 1 STONE", "run Alice town info", "run Alice town land");
        has(out, "You cannot manage this land.", "Price must be above 0 diamonds.", "This chunk is now for sale for 5 diamonds.",
                "You must join this town before buying a plot.", "This chunk is no longer for sale.", "This chunk is not for sale.",
                "You now own this town plot.", "world 1 64 1 is now STONE", "Bank: 5 diamonds", "Owner: Bob");
        // Trust lets outsider Carol build on Bob's plot, and untrust cancels her again.
        has(play("run Alice town land trust Carol", "place Carol 2 64 2 STONE", "run Alice town land untrust Carol", "place Carol 3 64 3 STONE"),
                "Trusted Carol on this plot.", "world 2 64 2 is now STONE", "Removed trust for Carol.", "cancelled");
    }

    @Test
    void warpsCostDoubleTeleportAreDeletedLimitedAndMayBePaidByTheBank() throws Exception {
        town("Alice", "Riverside");
        // Each warp costs double the last: farm costs 1 and mine_2 costs 2, using up Alice's 3,
        // and the next would cost 4. Farm and farm clash, and the dot in mine.2 becomes an
        // underscore.
        String out = play("give Alice DIAMOND 3", "tp Alice 5 70 5", "run Alice town warp create Farm", "run Alice town warp create farm",
                "run Alice town warp create mine.2", "run Alice town warp", "tp Alice 0 64 0", "run Alice town warp farm", "run Alice town warp delete farm",
                "run Alice town warp farm");
        has(out, "Created warp farm for 1 diamonds.", "That warp already exists.", "Created warp mine_2 for 2 diamonds.", "ENDER_PEARL farm | /town warp farm",
                "53 DIAMOND Next Warp | Cost: 4 diamonds", "[Alice] teleported to world 5.0 70.0 5.0", "Warp deleted.", "Warp not found.");
        config("max: 10", "max: 2");
        config("payment-mode: PLAYER", "payment-mode: TOWN_BANK");
        // After farm is deleted one warp remains, so gate costs 2, taken from the empty bank only
        // after Alice deposits 2. That makes two warps, the new max, so tower is refused.
        has(play("give Alice DIAMOND 2", "run Alice town warp create gate", "run Alice town deposit 2", "run Alice town warp create gate",
                "run Alice town warp create tower", "run Alice town info", "show Alice", "run Alice town warp mine_2"), "Your town bank needs 2 diamonds.",
                "Created warp gate for 2 diamonds.", "Your town has reached its warp limit.", "Bank: 0 diamonds", "inventory: \n", "Teleported to mine_2.");
    }

    @Test
    void theMayorTogglesEverySettingByClicks() throws Exception {
        town("Alice", "Riverside"); member("Alice", "Bob");
        // Bob is not mayor. Slots 10, 12, 14, 16 and 22 toggle access, PvP, visitor switches,
        // explosion damage and fire spread, and each is saved as true.
        String out = play("run Bob town settings", "run Alice town settings", "click Alice 10", "click Alice 12", "click Alice 14", "click Alice 16", "click Alice 22");
        has(out, "Only the town mayor can edit town settings.", "10 RED_WOOL Town Access: Private", "Your town is public.", "10 LIME_WOOL Town Access: Public",
                "12 LIME_WOOL PvP: Enabled", "14 LIME_WOOL Visitor Switches: Enabled", "16 LIME_WOOL Explosion Damage: Enabled", "22 LIME_WOOL Fire Spread: Enabled");
        has(saved(), "public: true", "pvp: true", "visitor-switches: true", "explosion-damage: true", "fire-spread: true");
    }

    @Test
    void townMembersAndHelpMenusOpenAndTheHelpBookIsGiven() {
        town("Alice", "Riverside"); member("Alice", "Bob");
        // Slot 13 opens the members list, 49 reopens the town menu (hence two openings), and 32
        // opens help. Bob's menu lacks settings, and Carol, who has no town, gets help and public
        // towns.
        String out = play("run Alice town menu", "click Alice 13", "click Alice 49", "click Alice 32", "run Bob town help", "run Alice town helpbook", "show Alice");
        has(out, "40 COMPARATOR Town Settings", "opened Super SMP - Members", "Bob | Role: Member", "opened Super SMP - Town Help",
                "[Bob] opened Super SMP - Town Help", "Gave you the Towns and Nations guide.", "WRITTEN_BOOK book \"Towns Guide\" by Super SMP, 5 pages");
        times(2, out, "[Alice] opened Super SMP - Town\n");
        lacks(play("run Bob town menu"), "Town Settings");
        has(play("join Carol", "run Carol town"), "10 BOOK Town Help", "13 ENDER_PEARL Public Towns");
    }

    @Test
    void disbandAsksForConfirmationAndRemovesTownClaimsAndMembership() throws Exception {
        town("Alice", "Riverside"); member("Alice", "Bob");
        // Slot 15 only closes the confirmation and leaves the town intact. Slot 11 disbands it,
        // after which Carol may build on the former claim and the saved data drops both the name
        // and world:0:0.
        String out = play("run Alice town claim", "run Bob town disband", "run Alice town disband", "click Alice 15", "run Alice town info");
        has(out, "Only the mayor can disband this town.", "opened Super SMP - Confirm Town Disband", "closed Super SMP - Confirm Town Disband", "Riverside | Members: 2 | Claims: 1");
        has(play("run Alice town disband", "click Alice 11", "run Bob town info", "join Carol", "place Carol 1 64 1 STONE"), "Your town has been disbanded.",
                "[Bob] [Towns] Town not found.", "world 1 64 1 is now STONE");
        lacks(saved(), "Riverside", "world:0:0");
    }
}
