/*
 * Carries one move request from the command that builds it to the code that carries out and
 * reports the move. Issuer, player name, target server and reason are fixed when it is built. The
 * source server and the type start as null and stay null until their setters are called, so a
 * reader must not use them before the command has set them.
 */
package net.zenmerex.bungeeplayermove;

import net.md_5.bungee.api.config.ServerInfo;

/**
 * One pending move: who issued it, which player goes to which server and why. The command sets the
 * source server before the connect, and the type before the issuer is informed.
 */
public class PacketSendPlayerMove {

    private final String issuer;
    private final String player;
    private final ServerInfo toServer;
    private final String reason;
    private ServerInfo fromServer;
    private String type;

    public PacketSendPlayerMove(String issuer, String player, ServerInfo toServer, String reason) {
        this.issuer = issuer;
        this.player = player;
        this.toServer = toServer;
        this.reason = reason;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getPlayer() {
        return player;
    }

    public ServerInfo getToServer() {
        return toServer;
    }

    public String getReason() {
        return reason;
    }

    public ServerInfo getFromServer() {
        return fromServer;
    }

    public void setFromServer(ServerInfo fromServer) {
        this.fromServer = fromServer;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
