/*
 * Stand-in for the BungeeCord proxy (net.md_5.bungee.BungeeCord), which no registry serves, with
 * its game clients and backend servers. It is not the real proxy: nothing goes over the network.
 * Servers, players and permissions come from config.yml in the working folder, plugins from
 * plugins/, and console lines from standard input: a plain line is a console command,
 * "Name: /command args" is that player typing the command in chat. Every message that a player or
 * the console receives is printed as "[Name] text". Members that no caller uses throw
 * UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeCord extends ProxyServer {

    private static final Pattern CHAT = Pattern.compile("(\\w+): /(.*)");

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Configuration config;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    // Online players by lower-case name, as player names ignore case
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = answer(CommandSender.class, new Client("CONSOLE", null, null));
    // Delayed tasks run on the timer thread
    private final TaskScheduler scheduler = answer(TaskScheduler.class, (self, member, values) -> {
        if (member.getName().equals("schedule") && values.length == 4) {
            // Only the four-argument schedule is served, and it returns null, while the real
            // TaskScheduler.schedule returns a ScheduledTask that can cancel the task; every other
            // scheduler member throws here.
            timer.schedule((Runnable) values[1], (Long) values[2], (TimeUnit) values[3]);
            return null;
        }
        throw unsupported(member);
    });
    private final ProxyConfig proxyConfig;

    private BungeeCord(Configuration config) {
        this.config = config;
        proxyConfig = answer(ProxyConfig.class, (self, member, values) -> {
            if (member.getName().equals("isLogCommands")) return config.getBoolean("log_commands");
            throw unsupported(member);
        });
        for (String name : config.getSection("servers").getKeys()) {
            // "online: false" is a stand-in key: a backend that does not answer
            servers.put(name, answer(ServerInfo.class, new Backend(name, config.getBoolean("servers." + name + ".online", true))));
        }
        // "players" is a stand-in key: the clients connected at start, with their server and locale;
        // one without a server is still logging in
        for (String name : config.getSection("players").getKeys()) {
            Client client = new Client(name, Locale.forLanguageTag(config.getString("players." + name + ".locale").replace('_', '-')),
                    servers.get(config.getString("players." + name + ".server")));
            players.put(name.toLowerCase(Locale.ROOT), answer(ProxiedPlayer.class, client));
        }
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        BungeeCord proxy = start(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) proxy.console(line);
        proxy.timer.shutdown(); // tasks already scheduled still run before the JVM exits
    }

    /** Reads folder/config.yml, then loads and enables every plugin jar in folder/plugins. */
    public static BungeeCord start(File folder) throws IOException {
        BungeeCord proxy = new BungeeCord(ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, "config.yml")));
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(new File(folder, "plugins"));
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        return proxy;
    }

    /** One line typed on the proxy's console. */
    public void console(String line) {
        Matcher chat = CHAT.matcher(line);
        CommandSender sender = chat.matches() ? getPlayer(chat.group(1)) : console;
        if (sender == null) console.sendMessage(chat.group(1) + " is not online");
        else if (!pluginManager.dispatchCommand(sender, sender == console ? line : chat.group(2))) sender.sendMessage("Command not found");
    }

    /**
     * Runs synchronously and sends nothing over the network. A backend marked offline leaves the
     * player where he is with a message. Otherwise the player's server changes and
     * ServerConnectedEvent fires before connect returns. The real proxy instead connects in the
     * background and also fires ServerSwitchEvent, which is never fired here.
     */
    private void connect(ProxiedPlayer player, ServerInfo target) {
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player, target, ServerConnectEvent.Reason.PLUGIN));
        if (event.isCancelled()) return;
        if (!((Backend) Proxy.getInvocationHandler(event.getTarget())).online) {
            player.sendMessage("Could not connect to " + event.getTarget().getName() + ": the server does not answer");
            return;
        }
        ((Client) Proxy.getInvocationHandler(player)).server = event.getTarget();
        pluginManager.callEvent(new ServerConnectedEvent(player, player.getServer()));
    }

    private List<String> permissions(String player) {
        List<String> groups = new ArrayList<>(config.getStringList("groups." + player));
        groups.add("default");
        List<String> nodes = new ArrayList<>();
        for (String group : groups) nodes.addAll(config.getStringList("permissions." + group));
        return nodes;
    }

    private static <T> T answer(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static UnsupportedOperationException unsupported(Object member) {
        return new UnsupportedOperationException("not in the stand-in proxy: " + member);
    }

    /** An object of the stand-in, known by its name and equal only to itself. */
    private abstract static class Named implements InvocationHandler {
        protected final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    return member(self, method, args);
            }
        }

        /** Answers the members that are not the name or the identity. */
        abstract Object member(Object self, Method method, Object[] args);
    }

    /** A game client on a backend server, or the console, which has no server and every permission. */
    private class Client extends Named {
        private final Locale locale;
        private ServerInfo server;

        Client(String name, Locale locale, ServerInfo server) {
            super(name);
            this.locale = locale;
            this.server = server;
        }

        @Override
        Object member(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getLocale":
                    return locale;
                case "getServer":
                    ServerInfo info = server;
                    // Builds a new Server object on each call, and these objects compare by
                    // identity, so two calls never give equal objects; the real proxy returns the
                    // player's one current server connection.
                    return info == null ? null : answer(Server.class, (connection, member, values) -> {
                        if (member.getName().equals("getInfo")) return info;
                        throw unsupported(member);
                    });
                case "hasPermission":
                    return self == console || permissions(name).contains((String) args[0]);
                case "sendMessage":
                    System.out.println("[" + name + "] " + (args[0] instanceof String ? args[0] : BaseComponent.toPlainText((BaseComponent[]) args[0])));
                    return null;
                case "connect":
                    connect((ProxiedPlayer) self, (ServerInfo) args[0]);
                    return null;
                default:
                    throw unsupported(method);
            }
        }
    }

    /** A backend game server; its players are the clients connected to it. */
    private class Backend extends Named {
        private final boolean online;

        Backend(String name, boolean online) {
            super(name);
            this.online = online;
        }

        @Override
        Object member(Object self, Method method, Object[] args) {
            if (!method.getName().equals("getPlayers")) throw unsupported(method);
            List<ProxiedPlayer> on = new ArrayList<>();
            for (ProxiedPlayer player : players.values()) {
                if (((Client) Proxy.getInvocationHandler(player)).server == self) on.add(player);
            }
            return on;
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty here, unlike the real proxy, which returns the disabled_commands list from
        // its config.yml.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return proxyConfig;
    }

    @Override public String getName() { throw unsupported("getName"); }
    @Override public String getVersion() { throw unsupported("getVersion"); }
    @Override public String getTranslation(String name, Object... args) { throw unsupported("getTranslation"); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported("getPlayer"); }
    @Override public Map<String, ServerInfo> getServers() { throw unsupported("getServers"); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported("getConfigurationAdapter"); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported("setConfigurationAdapter"); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported("getReconnectHandler"); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported("setReconnectHandler"); }
    @Override public void stop() { throw unsupported("stop"); }
    @Override public void stop(String reason) { throw unsupported("stop"); }
    @Override public void registerChannel(String channel) { throw unsupported("registerChannel"); }
    @Override public void unregisterChannel(String channel) { throw unsupported("unregisterChannel"); }
    @Override public Collection<String> getChannels() { throw unsupported("getChannels"); }
    @Override public String getGameVersion() { throw unsupported("getGameVersion"); }
    @Override public int getProtocolVersion() { throw unsupported("getProtocolVersion"); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported("constructServerInfo"); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported("constructServerInfo"); }
    @Override public File getPluginsFolder() { throw unsupported("getPluginsFolder"); }
    @Override public int getOnlineCount() { throw unsupported("getOnlineCount"); }
    @Override public void broadcast(String message) { throw unsupported("broadcast"); }
    @Override public void broadcast(BaseComponent... message) { throw unsupported("broadcast"); }
    @Override public void broadcast(BaseComponent message) { throw unsupported("broadcast"); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw unsupported("matchPlayer"); }
    @Override public Title createTitle() { throw unsupported("createTitle"); }
    @Override public Unsafe unsafe() { throw unsupported("unsafe"); }
}
