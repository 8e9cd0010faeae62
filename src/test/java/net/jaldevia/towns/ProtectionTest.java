/*
 * Checks that claims hold off outsiders, explosions, fire, fluids and hoppers. Riverside claims
 * chunk 0 0 before each test, with a few blocks set inside and outside it. Outcomes are compared
 * as an ordered list through assertLines, and town settings are flipped by clicking menu slots.
 */
package net.jaldevia.towns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Riverside claims chunk 0 0 (blocks 0..15); chunk 1 (x 16..31) is wild. Bob is an outsider. */
class ProtectionTest extends ServerTest {

    @BeforeEach
    void riverside() {
        town("Alice", "Riverside");
        play("run Alice town claim", "join Bob", "setblock 1 64 1 STONE", "setblock 2 64 2 CHEST", "setblock 3 64 3 OAK_DOOR", "setblock 20 64 1 STONE");
    }

    @Test
    void outsidersCannotBreakPlaceOrOpenButMayWhereUnclaimed() {
        // Bob is cancelled at the stone, chest and door, and when stepping at 4 64 4. The block at
        // 20 64 1 is wild and breaks.
        String out = play("break Bob 1 64 1", "place Bob 1 65 1 STONE", "use Bob 2 64 2", "use Bob 3 64 3", "use Bob 4 64 4", "step Bob 4 64 4", "break Bob 20 64 1");
        assertLines(out, "cancelled", "cancelled", "cancelled", "cancelled", "allowed", "cancelled", "world 20 64 1 is now AIR");
        has(out, "This land is protected by a town.", "You cannot interact with this town property.");
        // Slot 14 turns on visitor switches, which opens the door to Bob but not the chest.
        assertLines(play("break Alice 1 64 1", "run Alice town settings", "click Alice 14", "use Bob 3 64 3", "use Bob 2 64 2"), "world 1 64 1 is now AIR", "allowed", "cancelled");
    }

    @Test
    void pvpAndEntitiesAreProtectedUntilTheTownAllowsPvp() {
        // Inside the claim only Alice may hit the entity; Bob's hits and shots are cancelled. His
        // hit at 20 64 1 is in the wild and allowed.
        String out = play("attack Alice Bob", "attack Bob 5 64 5", "attack Alice 5 64 5", "attack Bob 20 64 1", "shoot Bob Alice", "shoot Bob 5 64 5");
        assertLines(out, "cancelled", "cancelled", "allowed", "allowed", "cancelled", "cancelled");
        has(out, "PvP is disabled in this town.", "Entities are protected on this land.");
        has(play("run Alice town settings", "click Alice 12", "attack Alice Bob"), "allowed");
    }

    @Test
    void explosionsFireAndFluidsSpareTheClaimUnlessTheTownAllowsThem() {
        // Explosions at 15 64 6 remove only the wild block at 16, and flow from the wild into the
        // claim is cancelled. Slots 16 and 22 then let explosions and fire reach the claim.
        String out = play("setblock 15 64 6 STONE", "setblock 16 64 6 STONE", "explode 15 64 6", "setblock 16 64 6 STONE", "blockexplode 15 64 6",
                "ignite 7 64 7", "ignite 8 64 8 Bob", "flow 16 64 8 15 64 8", "flow 14 64 8 15 64 8", "flow 15 64 9 16 64 9");
        assertLines(out, "world 16 64 6 is now AIR", "world 16 64 6 is now AIR", "cancelled", "world 8 64 8 is now FIRE", "cancelled",
                "world 15 64 8 is now AIR", "world 16 64 9 is now AIR");
        has(play("run Alice town settings", "click Alice 16", "click Alice 22", "explode 15 64 6", "ignite 7 64 7"), "world 15 64 6 is now AIR", "world 7 64 7 is now FIRE");
    }

    @Test
    void hoppersMayNotCarryItemsAcrossTheClaimBorder() {
        // The chest at 15 is claimed and the hopper at 16 is wild. Moves across the border either
        // way are cancelled; moves within one side are allowed.
        assertLines(play("setblock 15 64 10 CHEST", "setblock 16 64 10 HOPPER", "hopper 15 64 10 16 64 10", "hopper 16 64 10 15 64 10",
                "hopper 14 64 10 15 64 10", "hopper 17 64 10 16 64 10"), "cancelled", "cancelled", "allowed", "allowed");
    }

    @Test
    void anOpWithBypassOnGoesThrough() {
        // Bypass needs op and starts off, so Bob's first break as op is still cancelled. It
        // succeeds while bypass is ON and is cancelled again after OFF.
        String out = play("run Bob townadmin bypass", "op Bob", "break Bob 1 64 1", "run Bob townadmin bypass", "break Bob 1 64 1", "run Bob townadmin bypass", "setblock 1 64 1 STONE", "break Bob 1 64 1");
        has(out, "You do not have permission.", "Protection bypass: ON", "Protection bypass: OFF", "world 1 64 1 is now AIR");
        assertLines(out, "cancelled", "world 1 64 1 is now AIR", "cancelled");
    }

    /** The outcomes the console server printed (no player's lines, no menu slots), in order. */
    static void assertLines(String out, String... lines) {
        // Lines a player received start with "[" and menu slot lines with a space, so both are
        // dropped. List equality then checks both order and count.
        assertEquals(List.of(lines), out.lines().filter(line -> !line.startsWith("[") && !line.startsWith(" ")).toList());
    }
}
