package net.zenmerex.bungeeplayermove;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Handles /bmove and /bungeemove. It moves one named player, or every player matched by a
 * "server:" and/or "permission:" filter, to the server named in the second argument.
 */
public class BungeePlayerMoveCommand extends Command {

    // Constructor of the command
    public BungeePlayerMoveCommand(String name) {
        super(name);
    }

    // Pending moves: players which are currently being moved to another server. Command, event and
    // scheduler threads add, remove and iterate at the same time, so iteration runs on a snapshot
    public static List<PacketSendPlayerMove> MOVE_PLAYER = new CopyOnWriteArrayList<>();

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Check if the command sender has permission to execute the command
        if (!sender.hasPermission(pluginName()+".command")) {
            // if not, then notify about missing
            sender.sendMessage(TextComponent.fromLegacyText(BungeePlayerMoveMessage.NO_PERMISSION.getMessage(sender)));
            return;
        }

        // if the args array length is zero, then send the correct usage for the command
        if (args.length <= 0) {
            sender.sendMessage(TextComponent.fromLegacyText(BungeePlayerMoveMessage.COMMAND_CORRECT_USAGE.getMessage(sender)+
                    "/"+this.getName()+" [player] <server> (reason)"
            ));
            return;
        }

        // If there is no server provided, then something went wrong
        if (args.length <= 1) {
            sender.sendMessage(TextComponent.fromLegacyText(
                    BungeePlayerMoveMessage.MOVE_NO_SERVER.getMessage(sender).replace("{player}", args[0])
            ));
            return;
        }

        // Variable for permission filter
        String permission = null;
        // Variable for filter or provided server
        String fromServer = null;
        // ToServer - where should all players be moved to
        String toServer = args[1];
        // Filtered player
        String player = null;

        // Check if there is a server defined by "server" or permission by "permission", what should
        // be used to move all players on this server or with this permission!
        if (args[0].toLowerCase().startsWith("server:")) {
            // Accepted filters are "server:lobby", "server:lobby,permission:vip", "permission:vip"
            // and "permission:vip,server:lobby". Only the prefix check ignores case; the inner
            // ",permission:" and ",server:" separators must be lower case.
            fromServer = args[0].substring("server:".length()); // cut "server:" out of the string to get the filter
            // "lobby,permission:vip" splits into ["lobby", "vip"]. Without the separator there is
            // only one element, so fromServer keeps the whole remainder.
            String[] split = fromServer.split(",permission:"); // potentially get another permission in the string
            if (split.length > 1) {
                permission = split[1]; // Filter string is present
                fromServer = split[0];
            }
        } else if (args[0].toLowerCase().startsWith("permission:")) {
            permission = args[0].substring("permission:".length()); // cut "permission:" out of the string to get the filter
            String[] split = permission.split(",server:"); // potentially get another server in the string
            if (split.length > 1) {
                permission = split[0]; // Filter string is present
                fromServer = split[1];
            }
        }

        // If there is no filter provided, then the player should be moved only (without filters)
        if (permission == null && fromServer == null) player = args[0];

        String reason = ""; // Reason of the move
        // Arguments from index 2 on are joined with single spaces, e.g.
        // {"Steve","lobby","afk","too","long"} gives "afk too long". With only two arguments the
        // reason stays empty, not null.
        if(args.length >= 3) for(int i = 2; i < args.length; i++) reason += (reason.isEmpty()?"":" ")+args[i]; // Collect all arguments into a string

        // The target is looked up before the to_server permission check, so an unknown server name
        // is reported even to senders without that permission.
        ServerInfo toServerInfo = BungeeCord.getInstance().getServerInfo(toServer); // get provided server by arguments
        if (toServerInfo == null) {
            // Send message that the server does not exist, if the server with this name is not present
            sender.sendMessage(TextComponent.fromLegacyText(BungeePlayerMoveMessage.SERVER_DOES_NOT_EXIST.getMessage(sender).replace("{server}", toServer)));
            return;
        }

        // Either the wildcard node or the per-server node is enough, e.g.
        // "bungeeplayermove.to_server.lobby". The from_server checks below follow the same pattern
        // for the source server.
        if (!sender.hasPermission(pluginName() + ".to_server.*") && !sender.hasPermission(pluginName() + ".to_server." + toServer)) {
            sender.sendMessage(TextComponent.fromLegacyText(BungeePlayerMoveMessage.NO_PERMISSION.getMessage(sender)));
            return;
        }

        // if player is defined to move
        if (player != null) {
            ProxiedPlayer movePlayer = BungeeCord.getInstance().getPlayer(player); // get player to move by provided arguments
            // If the player is null (not existing or not online) or still logging in without a server
            if (movePlayer == null || movePlayer.getServer() == null) {
                sender.sendMessage(TextComponent.fromLegacyText(
                        BungeePlayerMoveMessage.COMMAND_PLAYER_NOT_ONLINE.getMessage(sender).replace("{player}", player)
                ));
                return;
            }

            if (!sender.hasPermission(pluginName() + ".from_server.*") &&
                    !sender.hasPermission(pluginName() + ".from_server." +movePlayer.getServer().getInfo().getName()) ) {
                sender.sendMessage(TextComponent.fromLegacyText(BungeePlayerMoveMessage.NO_PERMISSION.getMessage(sender)));
                return;
            }
            // PacketSendPlayerMove packet as the reason of "why" and "by whom" this move has been executed
            PacketSendPlayerMove packet = new PacketSendPlayerMove(sender.getName(), player, toServerInfo, reason);
            movePlayer(movePlayer, packet); // move player
        } else {
            // list to move with all defined players
            List<ProxiedPlayer> movePlayers = new ArrayList<>();
            // if server defined
            if (fromServer != null) {
                ServerInfo serverInfo = BungeeCord.getInstance().getServerInfo(fromServer);
                // if server dont exist
                if (serverInfo == null) {
                    sender.sendMessage(TextComponent.fromLegacyText(BungeePlayerMoveMessage.SERVER_DOES_NOT_EXIST.getMessage(sender).replace("{server}", fromServer)));
                    return;
                }
                if (!sender.hasPermission(pluginName() + ".from_server.*") && !sender.hasPermission(pluginName() + ".from_server." + fromServer)) {
                    sender.sendMessage(TextComponent.fromLegacyText(BungeePlayerMoveMessage.NO_PERMISSION.getMessage(sender)));
                    return;
                }
                // Add players from server
                movePlayers.addAll(serverInfo.getPlayers());
            }

            // if we have a permission defined
            if (permission != null) {
                // If there are already players provided, then whe have to remove all players from the
                // list, which does not have the defined permission
                if (fromServer != null) {
                    // This iterates over the server's own player collection, not over movePlayers,
                    // so removing from movePlayers inside the loop does not disturb the iteration.
                    for (ProxiedPlayer proxiedPlayer : BungeeCord.getInstance().getServerInfo(fromServer).getPlayers()) {
                        if (movePlayers.contains(proxiedPlayer)) {
                            if (!proxiedPlayer.hasPermission(permission)) movePlayers.remove(proxiedPlayer);
                        }
                    }
                } else {// if list is empty add all players, which have the defined permission
                    // With no server filter, the sender's from_server permission is checked
                    // against each player's current server. Players without a server yet are still
                    // logging in and are left out, as there is no server to move them from.
                    for (ProxiedPlayer proxiedPlayer : BungeeCord.getInstance().getPlayers()) {
                        if (proxiedPlayer.getServer() != null && (sender.hasPermission(pluginName() + ".from_server.*")
                                || sender.hasPermission(pluginName() + ".from_server." + proxiedPlayer.getServer().getInfo().getName()))) {
                            if (proxiedPlayer.hasPermission(permission)) movePlayers.add(proxiedPlayer);
                        }
                    }
                }
            }

            // If no player
            if (movePlayers.isEmpty()) {
                sender.sendMessage(TextComponent.fromLegacyText(BungeePlayerMoveMessage.MOVE_NO_PLAYER_FOUND.getMessage(sender)));
                return;
            }

            // Move all players
            for (ProxiedPlayer proxiedPlayer : movePlayers) {
                // Each player gets their own packet, so timeouts and confirmations are reported
                // per player.
                PacketSendPlayerMove packet = new PacketSendPlayerMove(sender.getName(), proxiedPlayer.getName(), toServerInfo, reason);
                movePlayer(proxiedPlayer, packet); // move player
            }
        }

    }


    /**
     * Records the source server, then either queues the packet and starts the connect, or reports
     * at once why no connect happens. The packet is added before connect() so the listener's
     * connect events can find it.
     */
    public static void movePlayer(ProxiedPlayer player, PacketSendPlayerMove packet) {
        ServerInfo fromServer = player.getServer().getInfo(); // get the server where the player is from
        packet.setFromServer(fromServer); // set from server to the packet
        // equals(null) is false, so a missing target reaches the null check below instead of being
        // treated as "already there".
        if (!fromServer.equals(packet.getToServer())) { // if the player does not belong to the server, then connect to the server
            if (packet.getToServer() == null) { // if the tooServer dont exist "Because Nullpointer"
                packet.setType("server_not_found"); // Send information that server dont exist
                sendInformation(packet);
                return;
            }
            MOVE_PLAYER.add(packet);
            player.connect(packet.getToServer());
        } else {
            packet.setType("player_already_on_this_server"); // Send information that player is already on server
            sendInformation(packet);
        }
        // Create a task to send a "notification" to the command issuer, if
        // the connection attempt to the server did not complete in time; a timed out packet
        // leaves the pending list, so it is reported once and matched by no later move
        BungeeCord.getInstance().getScheduler().schedule(BungeePlayerMovePlugin.PLUGIN, new Runnable() {
            @Override
            public void run() {
                if (MOVE_PLAYER.remove(packet)) {
                    packet.setType("timeout");
                    sendInformation(packet);
                }
            }
        }, 5, TimeUnit.SECONDS);
    }

    public static void sendInformation(PacketSendPlayerMove packet) {
        // The issuer is kept as a name and resolved again here. If that player has left, null
        // comes back and the report is dropped.
        CommandSender commandSender = BungeePlayerMovePlugin.PLUGIN.getCommandSender(packet.getIssuer());
        if (commandSender == null) return;
        moveInfo(commandSender, packet);
    }

    public static void moveInfo(CommandSender sender, PacketSendPlayerMove packet) {
        // Any other type, e.g. "timeout" or "event_cancelled", falls through to MOVE_FAILED, which
        // reads getFromServer(), so setFromServer must have run first.
        switch (packet.getType()) {
            case "server_not_found":
                sender.sendMessage(TextComponent.fromLegacyText(
                        BungeePlayerMoveMessage.SERVER_DOES_NOT_EXIST.getMessage(sender).replace("{server}", packet.getToServer().getName())
                ));
                break;
            case "player_already_on_this_server":
                sender.sendMessage(TextComponent.fromLegacyText(
                        BungeePlayerMoveMessage.MOVE_ALREADY_ON_THIS_SERVER.getMessage(sender).
                                replace("{server}", packet.getToServer().getName()).
                                replace("{player}", packet.getPlayer())
                ));
                break;
            case "successfully":
                sender.sendMessage(TextComponent.fromLegacyText(
                        BungeePlayerMoveMessage.MOVE_SUCCESSFULLY.getMessage(sender).
                                replace("{fromServer}", packet.getFromServer().getName()).
                                replace("{toServer}", packet.getToServer().getName()).
                                replace("{player}", packet.getPlayer())
                ));
                break;
            default:
                sender.sendMessage(TextComponent.fromLegacyText(
                        BungeePlayerMoveMessage.MOVE_FAILED.getMessage(sender).
                                replace("{fromServer}", packet.getFromServer().getName()).
                                replace("{toServer}", packet.getToServer().getName()).
                                replace("{player}", packet.getPlayer())
                ));
                break;
        }
    }

    /**
     * Prefix for every permission node, e.g. "bungeeplayermove.command".
     */
    public static String pluginName() {
        return "bungeeplayermove";
    }

}
