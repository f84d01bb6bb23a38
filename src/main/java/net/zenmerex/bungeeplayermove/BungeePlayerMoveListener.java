package net.zenmerex.bungeeplayermove;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Follows pending moves through two proxy events: ServerConnectEvent, when a connect starts or is
 * cancelled, and ServerConnectedEvent, when the connection is complete.
 */
public class BungeePlayerMoveListener implements Listener {


    @EventHandler
    public void onServerConnect(ServerConnectEvent event) {
        // Part two of the packet process
        // We check here, if the packet to move the player to the server has been successfully preformed or not
        ProxiedPlayer player = event.getPlayer();
        ServerInfo server = event.getTarget();

        PacketSendPlayerMove tempPacket = null;
        // Matches by player name ignoring case and by target server. Connects to other servers, or
        // those not started by this plugin, leave MOVE_PLAYER untouched.
        for(PacketSendPlayerMove sendPlayerMove : BungeePlayerMoveCommand.MOVE_PLAYER) {
            // if the matching packet is found, then break the loop to save time
            if (sendPlayerMove.getPlayer().equalsIgnoreCase(player.getName())) {
                if (sendPlayerMove.getToServer().equals(server)) {
                    tempPacket = sendPlayerMove;
                    break;
                }
            }
        }
        // Copied into a variable assigned only once so the anonymous Runnable below can capture
        // it.
        PacketSendPlayerMove packet = tempPacket;
        // a pending move for this player and target server exists
        if (packet!=null) {
            // If the connect is already cancelled, the packet leaves the pending list and is
            // reported through the MOVE_FAILED branch of moveInfo.
            if (event.isCancelled()) {// If a event has been cancelled
                BungeePlayerMoveCommand.MOVE_PLAYER.remove(packet); // remove the packet
                packet.setType("event_cancelled"); // message: event has been cancelled
                // inform the command sender
                CommandSender commandSender = BungeePlayerMovePlugin.PLUGIN.getCommandSender(packet.getIssuer());
                if (commandSender != null) BungeePlayerMoveCommand.moveInfo(commandSender, packet);
            } else {
                // Create a task to send a "notification" to the command issuer, if
                // the connection attempt to the server did not complete in time
                BungeeCord.getInstance().getScheduler().schedule(BungeePlayerMovePlugin.PLUGIN, new Runnable() {
                    @Override
                    public void run() {
                        if (BungeePlayerMoveCommand.MOVE_PLAYER.remove(packet)) { // has been no successful connection attempt: take the packet off the pending list
                            packet.setType("timeout"); // message: timeout has occurred
                            BungeePlayerMoveCommand.sendInformation(packet); // inform the command sender
                            event.setCancelled(true);
                        }
                    }
                }, 3, TimeUnit.SECONDS);
            }
        }
    }

    @EventHandler
    public void onServerConnected(ServerConnectedEvent event) {
        // part three of the packet process
        // here we check if the player has successfully be moved to the another server
        ProxiedPlayer player = event.getPlayer();
        Server server = event.getServer();

        // Search the matching pending packet for this player and server
        PacketSendPlayerMove packet = null;
        for(PacketSendPlayerMove sendPlayerMove : BungeePlayerMoveCommand.MOVE_PLAYER) {
            if (sendPlayerMove.getPlayer().equalsIgnoreCase(player.getName())) {
                if (sendPlayerMove.getToServer().equals(server.getInfo())) {
                    packet = sendPlayerMove;
                    break;
                }
            }
        }

        // The moved player is told only when someone else issued the move; the issuer is compared
        // by exact name.
        if (packet!=null) {
            // Send player a message, that he has been moved from one server to another server by the command issuer
            if (!packet.getIssuer().equals(player.getName())) {
                player.sendMessage(TextComponent.fromLegacyText(
                        BungeePlayerMoveMessage.MOVE_PLAYER.getMessage(player).
                                replace("{fromServer}", packet.getFromServer().getName()).
                                replace("{toServer}", server.getInfo().getName()).
                                replace("{issuer}", packet.getIssuer())
                ));
                // The reason label is German when the player's locale language is German,
                // otherwise English. A null or empty reason adds no line.
                if (packet.getReason() != null)
                    if (!packet.getReason().isEmpty())
                        player.sendMessage(TextComponent.fromLegacyText(ChatColor.GRAY+""+(player.getLocale() != null && Locale.GERMAN.getLanguage().equals(player.getLocale().getLanguage())?"Grund: ":"Reason: ")+ChatColor.LIGHT_PURPLE+packet.getReason()));
            }
            // remove packet from waiting room - we already know here that the player has been successfully connected
            BungeePlayerMoveCommand.MOVE_PLAYER.remove(packet); // destroy packet
            // The packet is removed before reporting, so both pending timeout tasks later find
            // nothing and stay silent.
            packet.setType("successfully"); // message: the move has been successfully preformed
            BungeePlayerMoveCommand.sendInformation(packet); // Inform the Command sender
        }
    }

}
