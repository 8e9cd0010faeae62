/*
 * Covers what mayors do with nations: founding for 500 diamonds, invitations, leaving, kicking and
 * disbanding, nation chat, tax and bank, and the cosmetic title prefix. The empire helper builds a
 * two-town nation that later tests start from. Each test then plays lines and matches the printed
 * text.
 */
package net.jaldevia.towns;

import org.junit.jupiter.api.Test;

class NationTest extends ServerTest {

    /** Alice's Riverside founds Empire; Bob's Hilltown joins it. */
    void empire() {
        // The 64-diamond town fee uses up all 64 diamonds that town gives, so Alice gets 500
        // before founding. Wrapping the setup in has makes a refused step fail right here.
        town("Alice", "Riverside"); town("Bob", "Hilltown");
        has(play("give Alice DIAMOND 500", "run Alice nation create Empire", "run Alice nation invite Hilltown", "run Bob nation accept"),
                "Nation founded: Empire.", "Your town joined Empire.");
    }

    @Test
    void mayorsFoundJoinLeaveAndDisbandNations() {
        town("Alice", "Riverside"); town("Bob", "Hilltown"); town("Carol", "Lakeside"); member("Alice", "Dave");
        // Alice's first try fails on cost, and Dave's because he is a member, not a mayor. Carol
        // declines, so her accept finds no invitation. After a second invite she founds Lakers,
        // and her accept is then refused because she is already in a nation. The capital cannot
        // leave, but Hilltown can.
        String out = play("run Alice nation create Empire", "run Dave nation create Rebels", "give Alice DIAMOND 500", "run Alice nation create Empire",
                "run Alice nation invite Hilltown", "run Bob nation accept", "run Alice nation invite Lakeside", "run Carol nation deny", "run Carol nation accept",
                "run Alice nation invite Lakeside", "give Carol DIAMOND 500", "run Carol nation create Lakers", "run Carol nation accept", "run Alice nation info", "run Alice nation towns", "run Alice nation leave", "run Bob nation leave", "run Alice nation info");
        has(out, "You need 500 diamonds to found a nation.", "Only a town mayor can found a nation.", "Nation founded: Empire.",
                "Nation invitation sent to Hilltown.", "Your town joined Empire.", "Nation invitation declined.", "Your town has no nation invitation.", "[Carol] [Towns] Your town is already in a nation.",
                "Empire | Towns: 2 | Tax: 0 diamonds", "opened Super SMP - Nation Towns", "OAK_SIGN Hilltown | Members: 1",
                "The capital must disband the nation.", "Your town left the nation.", "Empire | Towns: 1");
        // The capital cannot be kicked. Disband first opens a confirmation menu, and only the
        // click on slot 11 ends the nation.
        out = play("run Alice nation invite Hilltown", "run Bob nation accept", "run Alice nation kick Riverside", "run Alice nation kick Hilltown",
                "run Bob nation info", "run Bob nation disband", "run Alice nation disband", "click Alice 11", "run Alice nation info");
        has(out, "That town cannot be removed.", "Town removed from the nation.", "[Bob] [Towns] Nation not found.", "Only the nation leader can disband it.",
                "opened Super SMP - Confirm Nation Disband", "Nation disbanded.", "[Alice] [Towns] Nation not found.");
        // Disbanding Lakeside, the capital of Lakers, also ends that nation. Bob's town is left
        // without a nation, and his tab name loses the prefix.
        has(play("run Carol nation invite Hilltown", "run Bob nation accept", "run Carol town disband", "click Carol 11", "run Bob nation info", "show Bob"),
                "Your town joined Lakers.", "[Bob] [Towns] Nation not found.", "list name: Bob [Hilltown], menu");
    }

    @Test
    void nationChatReachesEveryMemberTownOnly() {
        empire(); town("Carol", "Lakeside");
        // Carol's town is in no nation, so her nc only prints the usage. lacks confirms that no
        // nation chat reached her.
        String out = play("run Bob nation chat hi all", "run Alice nc yo", "run Carol nc hi");
        has(out, "[Alice] [Towns] [Nation] Bob: hi all", "[Bob] [Towns] [Nation] Bob: hi all", "[Bob] [Towns] [Nation] Alice: yo",
                "[Carol] [Towns] Usage: /nation chat <message>");
        lacks(out, "[Carol] [Towns] [Nation]");
    }

    @Test
    void nationTaxComesFromMemberTownBanksButTheCapitalsAndTheBankIsTheLeaders() {
        empire(); town("Carol", "Lakeside");
        // Trace: Hilltown banks 10, Riverside 5 and Lakeside 0. Collecting 4 takes Hilltown to 6,
        // leaves capital Riverside at 5 and gets nothing from empty Lakeside, so 4 is collected.
        // Bob's 3 makes the nation bank 7, and only Alice may withdraw it. After she takes 7, one
        // more fails and the balance is 0.
        String out = play("give Bob DIAMOND 13", "run Bob town deposit 10", "give Alice DIAMOND 5", "run Alice town deposit 5", "run Alice nation invite Lakeside", "run Carol nation accept",
                "run Bob nation tax set 4", "run Alice nation tax set 4", "run Alice nation tax collect", "run Bob town info", "run Alice town info", "run Bob nation deposit 3",
                "run Bob nation withdraw 1", "run Alice nation withdraw 7", "run Alice nation withdraw 1", "run Alice nation bank");
        has(out, "Only the nation leader manages tax.", "Nation tax set to 4 diamonds per town.", "Collected 4 diamonds in nation taxes.",
                "Hilltown | Members: 1 | Claims: 0 | Access: Private | Bank: 6 diamonds", "Riverside | Members: 1 | Claims: 0 | Access: Private | Bank: 5 diamonds",
                "Deposited 3 diamonds into the nation bank.",
                "Only the nation leader may withdraw nation diamonds.", "Withdrew 7 diamonds from the nation bank.",
                "The nation bank does not have enough diamonds.", "Nation Bank | Balance: 0 diamonds");
    }

    @Test
    void titleTogglesTheNationPrefixInChatAndTabListAndTakesAColor() throws Exception {
        // config swaps the default prefix colour to &c and reloads, so the raw chat line starts
        // with section sign c.
        config("default-prefix-color: \"&b\"", "default-prefix-color: \"&c\"");
        empire();
        has(play("chat Bob hello", "tick 60", "show Bob"), "[Empire] Bob [Hilltown]: hello", "list name: [Empire] Bob [Hilltown], menu");
        has(raw, "\u00A7c[Empire] \u00A7rBob [Hilltown]: hello");
        has(play("run Bob nation title", "chat Bob hi", "show Bob"), "Nation cosmetic prefix is now disabled.", "\nBob [Hilltown]: hi", "list name: Bob [Hilltown], menu");
        // Only the leader may recolour the prefix, and purple is rejected. #3cccf0 appears in raw
        // output as section sign x followed by each hex digit, each behind its own section sign.
        String out = play("run Bob nation title color #3cccf0", "run Alice nation title", "run Alice nation title color purple",
                "run Alice nation title color #3cccf0", "chat Bob hey", "show Bob");
        has(out, "Only the nation leader can change the prefix color.", "Nation cosmetic prefix is now enabled.", "Use a color such as #3cccf0 or .",
                "Nation prefix color updated.");
        has(raw, "\u00A7x\u00A73\u00A7c\u00A7c\u00A7c\u00A7f\u00A70[Empire] \u00A7rBob [Hilltown]: hey",
                "list name: \u00A7x\u00A73\u00A7c\u00A7c\u00A7c\u00A7f\u00A70[Empire] \u00A7rBob \u00A78[\u00A7aHilltown\u00A78], menu");
    }
}
