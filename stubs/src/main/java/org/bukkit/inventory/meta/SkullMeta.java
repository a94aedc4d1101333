// Stand-in: Bukkit SkullMeta (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** A player head's owner. */
public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);

    OfflinePlayer getOwningPlayer();

    void setPlayerProfile(com.destroystokyo.paper.profile.PlayerProfile profile);
}
