/*
 * Runs the built plugin end to end inside the stub proxy and checks the exact lines each move
 * command prints and where players end up. One proxy and one captured standard output serve every
 * test. Before each test the BeforeEach step puts each configured player back on his start server
 * and clears the output. Tests then call run, which types console or "Name: /command" lines and
 * returns what was printed since the last reset, and serverOf, which reads a player's current
 * server.
 */
package net.zenmerex.bungeeplayermove;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Starts the stand-in proxy once, as the README's start does: the sample stubs/config.yml and the
 * built plugin jar in plugins/. Lines are typed on its console and what it prints is read back.
 */
class BungeePlayerMoveIT {

    /**
     * Receives everything the stub's players and console are sent, because start points System.out
     * here; run and the BeforeEach step empty it after reading, so each result holds only the
     * lines of one call.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static BungeeCord proxy;
    private static Configuration config;

    /**
     * Runs once for the whole class: later tests are not given a fresh proxy, so BeforeEach must
     * undo each test's moves instead.
     */
    @BeforeAll
    static void start() throws IOException {
        // The folder under target is reused between runs; mkdirs also creates missing parents, and
        // the copies replace older files, so every run starts from the same files.
        File folder = new File("target/it-proxy");
        new File(folder, "plugins").mkdirs();
        Files.copy(Paths.get("stubs/config.yml"), folder.toPath().resolve("config.yml"), StandardCopyOption.REPLACE_EXISTING);
        // The plugin.jar system property must name the built jar; without it getProperty gives
        // null and Paths.get throws before the proxy starts.
        Files.copy(Paths.get(System.getProperty("plugin.jar")), folder.toPath().resolve("plugins/bungeeplayermove.jar"), StandardCopyOption.REPLACE_EXISTING);
        // The test reads the same config.yml itself to learn each player's start server, which the
        // BeforeEach step needs.
        config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, "config.yml"));
        // Set before BungeeCord.start so that everything printed from start onward goes to OUT;
        // autoflush makes each println visible at once.
        System.setOut(new PrintStream(OUT, true));
        proxy = BungeeCord.start(folder);
    }

    @BeforeEach
    void playersBackOnTheirStartServers() {
        // Each reconnect goes through the proxy's connect events like any move, so whatever it
        // prints is dropped by the reset below.
        for (String name : config.getSection("players").getKeys()) {
            ServerInfo server = proxy.getServerInfo(config.getString("players." + name + ".server"));
            if (server != null) proxy.getPlayer(name).connect(server); // Kai is still logging in
        }
        OUT.reset();
    }

    /**
     * All lines are typed first and the output is collected afterwards, so one returned list holds
     * the answers to several commands in the order they were printed. An empty capture gives an
     * empty list, because splitting an empty string would give a list holding one blank line.
     */
    private static List<String> run(String... lines) {
        for (String line : lines) proxy.console(line);
        String printed = OUT.toString();
        OUT.reset();
        // \R matches any line break, so output with either \n or \r\n splits the same way.
        return printed.isEmpty() ? Collections.emptyList() : Arrays.asList(printed.split("\\R"));
    }

    /**
     * Throws NullPointerException for a player who is offline or who has no server yet.
     */
    private static String serverOf(String player) {
        return proxy.getPlayer(player).getServer().getInfo().getName();
    }

    @Test
    void startEnablesBothCommands() {
        assertEquals(Arrays.asList(
                "[CONSOLE] Incorrect usage! Correct usage: /bmove [player] <server> (reason)",
                "[CONSOLE] Incorrect usage! Correct usage: /bungeemove [player] <server> (reason)"),
                run("bmove", "bungeemove"));
    }

    @Test
    void movesOnePlayer() {
        assertEquals(Arrays.asList(
                "[Steve] You were moved from lobby server to survival server from CONSOLE!",
                "[Steve] Reason: afk too long",
                "[CONSOLE] You moved Steve from lobby server to survival server!"),
                run("bmove Steve survival afk too long"));
        // The stub proxy switches the server before the command returns, so the new server can be
        // checked at once.
        assertEquals("survival", serverOf("Steve"));
        // no reason, no reason line; a player who moves himself is not told he was moved
        assertEquals(Arrays.asList(
                "[Steve] You were moved from survival server to lobby server from CONSOLE!",
                "[CONSOLE] You moved Steve from survival server to lobby server!",
                "[Hans] Du hast Hans vom lobby Server zum survival Server bewegt!"),
                run("bmove Steve lobby", "Hans: /bmove Hans survival"));
    }

    @Test
    void movesEveryoneOnAServer() {
        // Alex already starts on survival, so only Steve, Hans and Jeb leave lobby: all four end
        // on survival, but only three "You moved" lines are printed.
        List<String> printed = run("bmove server:lobby survival");
        assertEquals(Arrays.asList("survival", "survival", "survival", "survival"),
                Arrays.asList(serverOf("Steve"), serverOf("Hans"), serverOf("Jeb"), serverOf("Alex")));
        assertEquals(3, printed.stream().filter(line -> line.startsWith("[CONSOLE] You moved ")).count());
    }

    @Test
    void movesByPermission() {
        // The same two-part filter in either order must select the same players, here only Hans;
        // the filter is passed as the assertion message to show which order failed.
        for (String filter : new String[]{"server:lobby,permission:vip", "permission:vip,server:lobby"}) {
            // Each pass moves Hans, so players are put back before every pass and again after the
            // loop.
            playersBackOnTheirStartServers();
            assertEquals(Arrays.asList(
                    "[Hans] Du wurdest von CONSOLE vom lobby Server zum survival Server bewegt!",
                    "[CONSOLE] You moved Hans from lobby server to survival server!"),
                    run("bmove " + filter + " survival"), filter);
        }
        playersBackOnTheirStartServers();
        // from any server that the issuer's from_server nodes allow: all for the console; Kai, still
        // logging in, has no server to be moved from
        assertEquals(Arrays.asList(
                "[CONSOLE] Player Hans is already connected to lobby!",
                "[Alex] You were moved from survival server to lobby server from CONSOLE!",
                "[CONSOLE] You moved Alex from survival server to lobby server!"),
                run("bmove permission:vip lobby"));
        playersBackOnTheirStartServers();
        // only lobby for Jeb, so Alex on survival is left out
        assertEquals(Arrays.asList(
                "[Hans] Du wurdest von Jeb vom lobby Server zum survival Server bewegt!",
                "[Jeb] You moved Hans from lobby server to survival server!"),
                run("Jeb: /bmove permission:vip survival"));
        // Steve is not picked by the permission filter and stays on lobby.
        assertEquals("lobby", serverOf("Steve"));
    }

    @Test
    void refusesWithoutPermission() {
        assertEquals(Arrays.asList(
                "[Steve] You do not have the permission to do that!", // no .command
                "[Jeb] You do not have the permission to do that!", // no to_server node for lobby
                "[Jeb] You do not have the permission to do that!", // no from_server node for Alex's survival
                "[Jeb] You do not have the permission to do that!"), // no from_server node for survival
                run("Steve: /bmove Hans survival", "Jeb: /bmove server:survival lobby", "Jeb: /bmove Alex survival",
                        "Jeb: /bmove server:survival survival"));
        // Refused commands move nobody.
        assertEquals(Arrays.asList("lobby", "survival"), Arrays.asList(serverOf("Hans"), serverOf("Alex")));
        // the per-server nodes are enough
        assertEquals(Arrays.asList(
                "[Steve] You were moved from lobby server to survival server from Jeb!",
                "[Jeb] You moved Steve from lobby server to survival server!"),
                run("Jeb: /bmove Steve survival"));
    }

    @Test
    void answersInputErrors() {
        // One answer per command, in order: no target server, an unknown target server, an unknown
        // server in a filter, an unknown player, a player who has no server yet, a filter that
        // matches no one, and a player already on the target.
        assertEquals(Arrays.asList(
                "[CONSOLE] You need to define a server to move player Steve to your defined server",
                "[CONSOLE] Server nowhere does not exists!",
                "[CONSOLE] Server nowhere does not exists!",
                "[CONSOLE] Player Herobrine is currently not online!",
                "[CONSOLE] Player Kai is currently not online!",
                "[CONSOLE] There is no online player found to move!",
                "[CONSOLE] Player Steve is already connected to lobby!"),
                run("bmove Steve", "bmove Steve nowhere", "bmove server:nowhere survival", "bmove Herobrine survival",
                        "bmove Kai survival", "bmove permission:nobody survival", "bmove Steve lobby"));
        assertEquals("lobby", serverOf("Steve"));
    }

    @Test
    void reportsFailedMoves() throws InterruptedException {
        // The stub tells Steve at once that minigames does not answer; the plugin's own failure
        // report to the issuer arrives only later, from its delayed tasks.
        assertEquals(Arrays.asList("[Steve] Could not connect to minigames: the server does not answer"),
                run("bmove Steve minigames"));
        Thread.sleep(6000); // both timeout tasks have run: the failure is reported once
        // run() with no lines only collects what the timer thread printed during the sleep.
        assertEquals(Arrays.asList("[CONSOLE] Failed to moved Steve from lobby server to minigames server!"), run());
        assertEquals("lobby", serverOf("Steve"));

        // another plugin's listener, running before this plugin's, cancels the connect
        Listener cancel = new CancelConnects();
        // The listener is registered under the plugin's own Plugin object, looked up by name;
        // registering it needs a plugin to own it.
        proxy.getPluginManager().registerListener(proxy.getPluginManager().getPlugin("BungeePlayerMove"), cancel);
        try {
            assertEquals(Arrays.asList("[CONSOLE] Failed to moved Steve from lobby server to survival server!"),
                    run("bmove Steve survival"));
        } finally {
            // The proxy is shared by all tests, so the listener is removed even when the assertion
            // fails; otherwise every later connect would be cancelled.
            proxy.getPluginManager().unregisterListener(cancel);
        }
        assertEquals("lobby", serverOf("Steve"));
    }

    /**
     * Cancels every ServerConnectEvent; LOWEST priority is called first, so the listeners that run
     * after it see an event that is already cancelled.
     */
    public static class CancelConnects implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void cancel(ServerConnectEvent event) {
            event.setCancelled(true);
        }
    }

    @Test
    void speaksGermanToGermanPlayers() {
        assertEquals(Arrays.asList(
                "[Hans] Du wurdest von CONSOLE vom lobby Server zum survival Server bewegt!",
                "[Hans] Grund: weil ich es sage",
                "[CONSOLE] You moved Hans from lobby server to survival server!",
                "[Steve] You were moved from lobby server to survival server from Hans!",
                "[Hans] Du hast Steve vom lobby Server zum survival Server bewegt!",
                "[Hans] Der Spieler Herobrine ist zurzeit nicht Online!"),
                run("bmove Hans survival weil ich es sage", "Hans: /bmove Steve survival", "Hans: /bmove Herobrine lobby"));
    }
}
