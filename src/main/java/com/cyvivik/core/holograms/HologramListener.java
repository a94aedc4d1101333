/*
 * Bukkit listener that asks the HologramManager singleton to spawn the holograms in each chunk as
 * it loads, and does nothing while the manager is missing or disabled.
 */
package com.cyvivik.core.holograms;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

public final class HologramListener implements Listener {

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        HologramManager mgr = HologramManager.getInstance();
        if (mgr == null || !mgr.isEnabled()) return;
        // Try spawn for any holograms in this chunk
        mgr.trySpawnInChunk(event.getChunk());
    }
}
