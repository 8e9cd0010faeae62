package net.jaldevia.towns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.ChatColor;
import org.bukkit.StubServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plug-in on the console server, as the server itself does, in a fresh folder, and plays typed lines. */
abstract class ServerTest {
    @TempDir Path folder;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StubServer server;
    /** What the last play printed, colour codes kept. */
    String raw;

    @BeforeEach
    void start() throws Exception {
        server = new StubServer(folder.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() { server.stop(); }

    void restart() throws Exception { stop(); start(); }

    /** Plays the lines; returns what was printed since the last play, colour codes stripped. */
    String play(String... lines) {
        for (String line : lines) server.line(line);
        raw = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return ChatColor.stripColor(raw);
    }

    /** MAYOR joins with 64 diamonds and founds the town NAME. */
    void town(String mayor, String name) { has(play("join " + mayor, "give " + mayor + " DIAMOND 64", "run " + mayor + " town create " + name), "Town created"); }

    /** PLAYER joins the town of MAYOR by invitation. */
    void member(String mayor, String player) { has(play("join " + player, "run " + mayor + " town invite " + player, "run " + player + " town accept"), "You joined"); }

    Path data() { return folder.resolve("plugins/JaldeViaTowns/data.yml"); }

    String saved() throws IOException { return Files.readString(data()); }

    /** Replaces text in the plug-in's config.yml and reloads it. */
    void config(String from, String to) throws IOException {
        Path config = folder.resolve("plugins/JaldeViaTowns/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
        has(play("run console townadmin reload"), "Towns reloaded.");
    }

    static void has(String out, String... parts) { for (String part : parts) assertTrue(out.contains(part), "missing \"" + part + "\" in:\n" + out); }

    static void lacks(String out, String... parts) { for (String part : parts) assertFalse(out.contains(part), "unexpected \"" + part + "\" in:\n" + out); }

    static void times(int expected, String out, String part) { assertEquals(expected, out.split(java.util.regex.Pattern.quote(part), -1).length - 1, part + " in:\n" + out); }
}
