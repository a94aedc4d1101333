// Stand-in: Bukkit CommandExecutor (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
