// Stand-in: Bukkit console sender (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.Server;

/** The server console: has every permission; what it receives is printed as [CONSOLE]. */
public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override public void sendMessage(String message) { server.deliver(this, "chat", message); }
    @Override public void sendMessage(Component message) { server.deliver(this, "chat", message); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
}
