package net.zenmerex.bungeeplayermove;

import java.util.HashMap;
import java.util.Locale;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * These are chat texts with {player}, {server}, {fromServer}, {toServer} and {issuer}
 * placeholders, which callers fill with String.replace. Colours are embedded as legacy codes for
 * TextComponent.fromLegacyText.
 */
public enum BungeePlayerMoveMessage {

    NO_PERMISSION, // Inform the user that they lack the permission for this action
    COMMAND_CORRECT_USAGE, // Tell the user how to use the plugin
    COMMAND_PLAYER_NOT_ONLINE, // Inform the user that the player is nor online or existing
    MOVE_NO_PLAYER_FOUND, // Inform the user that no player was found to move
    MOVE_NO_SERVER,  // Inform the user that there is no server provided where to move player/s
    MOVE_SUCCESSFULLY, // Inform that the move has been successfully completed
    MOVE_ALREADY_ON_THIS_SERVER, // Inform the player that he already on this server
    MOVE_FAILED, // Inform the command sender, that the player could not be moved from one server to another
    MOVE_PLAYER, // Inform the player, that he / she has been moved from one server to another
    SERVER_DOES_NOT_EXIST; // Inform the player that the provided server does not exists

    /**
     * Players get the text for their locale's language if one is registered. The console and any
     * other sender always get the default text.
     */
    public String getMessage(Object sender) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            String result = getDefault();
            if (player.getLocale() != null) {
                String language = player.getLocale().getLanguage();
                if (language != null) {
                    String text = getLanguage(language);
                    // getLanguage already falls back to Default for unregistered languages, so
                    // this mainly covers a stored null.
                    if (text != null) {
                        result = text;
                    }
                }
            }
            return result;
        } else {
            return getDefault();
        }
    }

    /**
     * This stays empty only until the static block below calls setDefault for every constant.
     */
    private String Default = "";

    private HashMap<String,String> languages = new HashMap<>();

    // Set default and German messages
    static {
        // An enum's static block runs after all constants are constructed, so their instance
        // fields already exist here.
        NO_PERMISSION.setDefault(ChatColor.RED+"You do not have the permission to do that!");
        NO_PERMISSION.setGerman(ChatColor.RED+"Du hast nicht die Befugnisse, das zu tun!");

        COMMAND_CORRECT_USAGE.setDefault(ChatColor.RED+"Incorrect usage! Correct usage: "+ChatColor.AQUA);
        COMMAND_CORRECT_USAGE.setGerman(ChatColor.RED+"Falsche Benutzung! Richtige Benutzung: "+ChatColor.AQUA);

        COMMAND_PLAYER_NOT_ONLINE.setDefault(ChatColor.RED+"Player "+"{player}"+ChatColor.RED+" is currently not online!");
        COMMAND_PLAYER_NOT_ONLINE.setGerman(ChatColor.RED+"Der Spieler "+"{player}"+ChatColor.RED+" ist zurzeit nicht Online!");

        MOVE_NO_PLAYER_FOUND.setDefault(ChatColor.RED+"There is no online player found to move!");
        MOVE_NO_PLAYER_FOUND.setGerman(ChatColor.RED+"Es konnte kein online Spieler zum bewegen gefunden werden!");

        MOVE_NO_SERVER.setDefault(ChatColor.RED+"You need to define a server to move player "+"{player}"+ChatColor.RED+" to your defined server");
        MOVE_NO_SERVER.setGerman(ChatColor.RED+"Du musst noch einen Server definieren, um den Spieler "+"{player}"+ChatColor.RED+" zu einem Server zu bewegen!");

        MOVE_SUCCESSFULLY.setDefault(ChatColor.GREEN+"You moved "+"{player}"+ChatColor.GREEN+" from {fromServer} server to {toServer} server!");
        MOVE_SUCCESSFULLY.setGerman(ChatColor.GREEN+"Du hast "+"{player}"+ChatColor.GREEN+" vom {fromServer} Server zum {toServer} Server bewegt!");

        MOVE_ALREADY_ON_THIS_SERVER.setDefault(ChatColor.RED+"Player "+"{player}"+ChatColor.RED+" is already connected to {server}!");
        MOVE_ALREADY_ON_THIS_SERVER.setGerman(ChatColor.RED+"Der Spieler "+"{player}"+ChatColor.RED+" ist bereits auf dem Server {server}!");

        MOVE_FAILED.setDefault(ChatColor.RED+"Failed to moved "+"{player}"+ChatColor.RED+" from {fromServer} server to {toServer} server!");
        MOVE_FAILED.setGerman(ChatColor.RED+"Der Spieler "+"{player}"+ChatColor.RED+" konnte vom {fromServer} Server zum {toServer} Server nicht bewegt werden!");

        MOVE_PLAYER.setDefault(ChatColor.GREEN+"You were moved from {fromServer} server to {toServer} server from {issuer}!");
        MOVE_PLAYER.setGerman(ChatColor.GREEN+"Du wurdest von {issuer} vom {fromServer} Server zum {toServer} Server bewegt!");

        SERVER_DOES_NOT_EXIST.setDefault(ChatColor.RED+"Server {server} does not exists!");
        SERVER_DOES_NOT_EXIST.setGerman(ChatColor.RED+"Der Server {server} existiert nicht!");
    }

    public String getDefault() {
        return Default;
    }

    public void setDefault(String aDefault) {
        Default = aDefault;
    }

    /**
     * Keys are language codes as returned by Locale.getLanguage(), e.g. "de" for German.
     */
    public String getLanguage(String language) {
        if (languages.containsKey(language)) return languages.get(language);
        return Default;
    }

    public void addLanguage(String locale, String text) {
        languages.put(locale, text);
    }

    /**
     * Returns the live map, so changes made by callers affect every later lookup.
     */
    public HashMap<String, String> getLanguages() {
        return languages;
    }

    public void setGerman(String text) {
        addLanguage(Locale.GERMAN.getLanguage(), text);
    }

    public String getGerman() {
        return languages.get(Locale.GERMAN.getLanguage());
    }


}
