// Stand-in: Bukkit TabCompleter (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.command;

import java.util.List;

@FunctionalInterface
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
