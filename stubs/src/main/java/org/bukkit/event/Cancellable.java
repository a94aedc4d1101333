// Stand-in: Bukkit Cancellable (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
