// Stand-in: Bukkit OfflinePlayer (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();

    long getFirstPlayed();

    long getLastPlayed();

    boolean isWhitelisted();

    void setWhitelisted(boolean value);

    boolean isOp();

    Player getPlayer();
}
