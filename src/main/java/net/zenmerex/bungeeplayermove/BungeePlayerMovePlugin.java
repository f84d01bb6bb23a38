/*
 * Sets up the plugin: onEnable stores the instance in a static field, then registers the move
 * command under two names along with the connect listener. getCommandSender turns a stored issuer
 * name back into a sender, so move results can be reported later.
 */
package net.zenmerex.bungeeplayermove;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Plugin;

public class BungeePlayerMovePlugin extends Plugin {

    public static BungeePlayerMovePlugin PLUGIN;

    @Override
    public void onEnable() {
        // PLUGIN is set before init because scheduled tasks and sendInformation read it.
        PLUGIN = this;
        this.init();
    }

    // Register plugin stuff
    public void init() {
        this.getProxy().getPluginManager().registerCommand(this, new BungeePlayerMoveCommand("bmove"));
        this.getProxy().getPluginManager().registerCommand(this, new BungeePlayerMoveCommand("bungeemove"));
        this.getProxy().getPluginManager().registerListener(this, new BungeePlayerMoveListener());
    }

    public CommandSender getCommandSender(Object sender) {
        CommandSender commandSender;
        if (sender instanceof CommandSender) {
            commandSender = (CommandSender) sender;
        } else {
            // Any other string is looked up as an online player; an issuer who has logged off
            // gives null, and callers skip the message.
            if (sender.toString().equalsIgnoreCase("CONSOLE")) commandSender = BungeeCord.getInstance().getConsole();
            else commandSender = BungeeCord.getInstance().getPlayer((String)sender);
        }
        return commandSender;
    }


}
