// Stand-in: Paper CommandSourceStack (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** Who runs a Brigadier command; the server makes one per command line. */
@FunctionalInterface
public interface CommandSourceStack {
    CommandSender getSender();
}
