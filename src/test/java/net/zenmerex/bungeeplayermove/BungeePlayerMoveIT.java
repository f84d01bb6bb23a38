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

    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static BungeeCord proxy;
    private static Configuration config;

    @BeforeAll
    static void start() throws IOException {
        File folder = new File("target/it-proxy");
        new File(folder, "plugins").mkdirs();
        Files.copy(Paths.get("stubs/config.yml"), folder.toPath().resolve("config.yml"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Paths.get(System.getProperty("plugin.jar")), folder.toPath().resolve("plugins/bungeeplayermove.jar"), StandardCopyOption.REPLACE_EXISTING);
        config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, "config.yml"));
        System.setOut(new PrintStream(OUT, true));
        proxy = BungeeCord.start(folder);
    }

    @BeforeEach
    void playersBackOnTheirStartServers() {
        for (String name : config.getSection("players").getKeys()) {
            proxy.getPlayer(name).connect(proxy.getServerInfo(config.getString("players." + name + ".server")));
        }
        OUT.reset();
    }

    private static List<String> run(String... lines) {
        for (String line : lines) proxy.console(line);
        String printed = OUT.toString();
        OUT.reset();
        return printed.isEmpty() ? Collections.emptyList() : Arrays.asList(printed.split("\\R"));
    }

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
}
