// Stand-in: Bukkit CommandSender (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

/** Anything that can run commands and receive text. Received text is recorded by the stand-in server. */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    boolean isOp();

    String getName();

    Server getServer();
}
