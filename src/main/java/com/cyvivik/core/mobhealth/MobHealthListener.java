package com.cyvivik.core.mobhealth;

import com.cyvivik.core.logging.LogUtil;

import io.papermc.paper.event.entity.TameableDeathMessageEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.BroadcastMessageEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * MobHealthListener - Handles events for mob health bar system.
 * 
 * This listener handles:
 * - Entity death cleanup
 * - Chunk unload cleanup  
 * - Entity damage events
 * - Player quit cleanup
 */
public class MobHealthListener implements Listener {

    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();
    /**
     * Matches a "| cur/max" or "| NN%" health suffix with any surrounding spaces. This is the text
     * the health title adds to entity names, which then leaks into death messages.
     */
    private static final Pattern DEATH_HEALTH_SUFFIX_PATTERN = Pattern.compile(
        "\\s*\\|\\s*(?:\\d+\\s*/\\s*\\d+|\\d+\\s*%)"
    );
    private static final Pattern MULTI_SPACE_PATTERN = Pattern.compile("\\s{2,}");
    /**
     * Death messages of player-killed mobs that are suppressed when broadcast,
     * each kept until its expiry time.
     */
    private static final long SUPPRESSED_DEATH_MESSAGE_TTL_MS = 5000L;
    /**
     * Maps a trimmed plain death message to its expiry time in milliseconds. Identical messages
     * share one entry, so a second recording only extends the expiry.
     */
    private static final Map<String, Long> SUPPRESSED_DEATH_MESSAGES = new ConcurrentHashMap<>();

    /**
     * Runs at HIGHEST so the message is recorded before the server broadcasts it. The broadcast
     * handler then cancels that exact text.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMobDeathForMessageSuppression(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isPlayerKilledMob(entity)) {
            return;
        }

        // Uses the combat tracker's message because the death event itself carries none for
        // non-player entities.
        String plainDeathMessage = extractPlainDeathMessage(entity);
        if (plainDeathMessage == null || plainDeathMessage.isBlank()) {
            return;
        }

        recordSuppressedDeathMessage(plainDeathMessage, System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBroadcastMessage(BroadcastMessageEvent event) {
        Component message = event.message();
        if (message == null) {
            return;
        }

        String plain = PLAIN_TEXT.serialize(message).trim();
        if (plain.isBlank()) {
            return;
        }

        // The raw text is tried first. The sanitized form is tried only if it differs, so a
        // message recorded before or after the health suffix was added still matches.
        if (shouldSuppressDeathMessage(plain, System.currentTimeMillis())) {
            event.setCancelled(true);
            return;
        }

        String sanitized = sanitizeDeathMessage(plain);
        if (!sanitized.equals(plain) && shouldSuppressDeathMessage(sanitized, System.currentTimeMillis())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTameableDeathMessage(TameableDeathMessageEvent event) {
        // Tamed pets killed by players lose their owner notice along with the broadcast
        // suppression.
        if (event.getEntity().getKiller() instanceof Player) {
            event.setCancelled(true);
        }
    }

    /**
     * Handles entity death events for cleanup.
     * 
     * @param event The entity death event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        
        if (entity == null) {
            return;
        }
        
        try {
            // Clean up any health bar data for this entity
            MobHealthManager.cleanupEntity(entity.getUniqueId());
            
            if (MobHealthConfig.isDebugMode()) {
                LogUtil.debug("Entity died: " + entity.getType() + 
                    " (" + entity.getUniqueId() + ") - cleaned up health bars");
            }
            
        } catch (Exception e) {
            LogUtil.error("Error handling entity death for " + entity.getType() + ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Handles chunk unload events for cleanup.
     * 
     * @param event The chunk unload event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Entities in an unloading chunk are removed from tracking because their bars would
        // otherwise remain for entities that are no longer ticked.
        if (event == null || event.getChunk() == null) {
            return;
        }
        
        try {
            // Clean up health bars for entities in the unloading chunk
            for (Entity entity : event.getChunk().getEntities()) {
                if (entity instanceof LivingEntity living) {
                    MobHealthManager.cleanupEntity(living.getUniqueId());
                }
            }
            
        } catch (Exception e) {
            LogUtil.error("Error handling chunk unload for mob-health cleanup: " + e.getMessage(), e);
        }
    }
    
    /**
     * Handles entity damage events to trigger health bar updates.
     * 
     * @param event The entity damage event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity)) {
            return;
        }
        
        LivingEntity entity = (LivingEntity) event.getEntity();
        
        // Skip certain entity types that shouldn't show health bars
        if (entity.getType() == EntityType.ARMOR_STAND) {
            return;
        }
        
        try {
            // Update on the next tick: the event fires before the damage is taken off the health
            org.bukkit.Bukkit.getScheduler().runTask(com.cyvivik.core.RunestoneCore.getInstance(), () -> MobHealthManager.updateMobHealth(entity));
            
            if (MobHealthConfig.isDebugMode()) {
                double max = MobHealthProfileResolver.resolveMaxHealthValue(entity);
                LogUtil.debug("Entity damaged: " + entity.getType() + 
                    " - " + entity.getHealth() + "/" + max);
            }
            
        } catch (Exception e) {
            LogUtil.error("Error handling entity damage for " + entity.getType() + ": " + e.getMessage(), e);
        }
    }
    

    /**
     * Records when a player damages a living entity and when a player receives damage
     * from another entity.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        Entity victim = event.getEntity();
        try {
            // Resolve player attacker if the damager is a player or a player-owned projectile
            Player playerDamager = null;
            // A projectile counts as player damage only when its shooter is a player; dispenser or
            // mob projectiles are not attributed.
            if (damager instanceof Player p) {
                playerDamager = p;
            } else if (damager instanceof Projectile proj && proj.getShooter() instanceof Player shooter) {
                playerDamager = shooter;
            }
            
            if (playerDamager != null) {
                // Mark that this player attacked the victim entity (only living entities shown)
                if (victim instanceof LivingEntity le && le.getType() != EntityType.ARMOR_STAND) {
                    MobHealthManager.recordPlayerDamagedEntity(playerDamager, le);
                }
            }
            
            // If the victim is a player, record that this player received damage
            if (victim instanceof Player pVictim) {
                MobHealthManager.recordPlayerReceivedDamage(pVictim);
            }
        } catch (Throwable ignored) {}
    }
    
    /**
     * Handles entity heal events to display health bars.
     * 
     * @param event The entity heal event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof LivingEntity)) {
            return;
        }
        
        LivingEntity entity = (LivingEntity) event.getEntity();
        
        // Skip certain entity types
        if (entity.getType() == EntityType.ARMOR_STAND) {
            return;
        }
        
        try {
            // Force immediate update for healed entities
            MobHealthManager.updateMobHealth(entity);
            
            if (MobHealthConfig.isDebugMode()) {
                double max = MobHealthProfileResolver.resolveMaxHealthValue(entity);
                LogUtil.debug("Entity healed: " + entity.getType() + 
                    " - " + entity.getHealth() + "/" + max);
            }
            
        } catch (Exception e) {
            LogUtil.error("Error handling entity heal for " + entity.getType() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Strips inserted HP suffixes from player death messages, replacing the message
     * with plain text when anything was removed.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (event == null) {
            return;
        }

        Component deathMessage = event.deathMessage();
        if (deathMessage == null) {
            return;
        }

        String plainDeathMessage = PLAIN_TEXT.serialize(deathMessage);
        if (plainDeathMessage == null || plainDeathMessage.isBlank()) {
            return;
        }

        String sanitized = sanitizeDeathMessage(plainDeathMessage);
        if (plainDeathMessage.equals(sanitized)) {
            return;
        }

        // Replacing the message with plain text drops any colours or hover content from the
        // original; this happens only when a suffix was actually stripped.
        event.deathMessage(Component.text(sanitized));
    }
    
    /**
     * Handles player quit events for cleanup.
     * 
     * @param event The player quit event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        try {
            // Clean up any health bar data for this player
            MobHealthManager.cleanupPlayer(player.getUniqueId());
            
            if (MobHealthConfig.isDebugMode()) {
                LogUtil.debug("Player quit: " + player.getName() + 
                    " (" + player.getUniqueId() + ") - cleaned up health bars");
            }
            
        } catch (Exception e) {
            LogUtil.error("Error handling player quit for " + player.getName() + ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Handles player world change events for cleanup.
     * 
     * @param event The player change world event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        
        try {
            // Clean up health bars when player changes worlds
            MobHealthManager.cleanupPlayer(player.getUniqueId());
            
            if (MobHealthConfig.isDebugMode()) {
                LogUtil.debug("Player changed world: " + player.getName() + 
                    " (" + player.getUniqueId() + ") - cleaned up health bars");
            }
            
        } catch (Exception e) {
            LogUtil.error("Error handling world change for " + player.getName() + ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Handles player teleport events for cleanup.
     * 
     * @param event The player teleport event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        
        try {
            // Only clean up if teleporting significant distance or between worlds
            if (isSignificantTeleport(event)) {
                MobHealthManager.cleanupPlayer(player.getUniqueId());
                
                if (MobHealthConfig.isDebugMode()) {
                    LogUtil.debug("Player teleported: " + player.getName() + 
                        " (" + player.getUniqueId() + ") - cleaned up health bars due to significant teleport");
                }
            }
            
        } catch (Exception e) {
            LogUtil.error("Error handling teleport for " + player.getName() + ": " + e.getMessage(), e);
        }
    }
    
    // Utility methods
    
    /**
     * Determines if a teleport event represents a significant location change.
     * 
     * @param event The teleport event
     * @return true if this represents significant movement that warrants cleanup
     */
    private boolean isSignificantTeleport(PlayerTeleportEvent event) {
        if (event == null) {
            return false;
        }
        
        // Null checks for teleport locations
        Location from = event.getFrom();
        Location to = event.getTo();
        
        if (from == null || to == null) {
            return false;
        }
        
        // Null checks for worlds
        World fromWorld = from.getWorld();
        World toWorld = to.getWorld();
        
        if (fromWorld == null || toWorld == null) {
            // An unknown world on either side is treated as a move that needs a reset rather than
            // as a short hop.
            return true; // If any world is null, treat as significant
        }
        
        // Different worlds = significant
        if (!fromWorld.getUID().equals(toWorld.getUID())) {
            return true;
        }
        
        // Same world but far distance = significant (more than 2x the health bar range)
        double threshold = MobHealthConfig.getRange() * 2.0;
        
        double distSq = from.distanceSquared(to);
        return distSq > (threshold * threshold);
    }
    
    /**
     * Gets statistics about the listener's operation.
     * 
     * @return Formatted statistics string
     */
    public String getEventStats() {
        return String.format("MobHealthListener[registered=true, trackingEvents=true]");
    }
    
    /**
     * Checks if the listener is properly configured.
     * 
     * @return true if listener is ready to handle events
     */
    public boolean isHealthy() {
        // Reflects only whether the manager is initialised; registration of this listener is not
        // checked.
        return MobHealthManager.isInitialized();
    }

    /**
     * Only non-player victims with a player killer count; player deaths keep their vanilla
     * message.
     */
    static boolean isPlayerKilledMob(LivingEntity entity) {
        if (entity == null) {
            return false;
        }

        // PvP kills should keep vanilla death messaging.
        if (entity instanceof Player) {
            return false;
        }

        return entity.getKiller() instanceof Player;
    }

    private static String extractPlainDeathMessage(LivingEntity entity) {
        if (entity == null) {
            return null;
        }

        try {
            Component deathMessage = entity.getCombatTracker().getDeathMessage();
            if (deathMessage == null) {
                return null;
            }

            String plain = PLAIN_TEXT.serialize(deathMessage);
            if (plain == null) {
                return null;
            }

            String normalized = plain.trim();
            return normalized.isEmpty() ? null : normalized;
        } catch (Throwable ignored) {
            return null;
        }
    }

    static void recordSuppressedDeathMessage(String deathMessage, long nowMillis) {
        if (deathMessage == null) {
            return;
        }

        String normalized = deathMessage.trim();
        if (normalized.isEmpty()) {
            return;
        }

        // Expired entries are purged on every record and lookup, so the map stays small without a
        // scheduled task.
        cleanupExpiredSuppressedDeathMessages(nowMillis);
        SUPPRESSED_DEATH_MESSAGES.put(normalized, nowMillis + SUPPRESSED_DEATH_MESSAGE_TTL_MS);
    }

    static boolean shouldSuppressDeathMessage(String deathMessage, long nowMillis) {
        if (deathMessage == null || deathMessage.isBlank()) {
            return false;
        }

        cleanupExpiredSuppressedDeathMessages(nowMillis);
        Long expiry = SUPPRESSED_DEATH_MESSAGES.get(deathMessage);
        if (expiry == null) {
            return false;
        }

        // Expiry is exclusive of now. An entry recorded at t=1000 still matches at t=6000 and is
        // gone at t=6001.
        if (expiry < nowMillis) {
            SUPPRESSED_DEATH_MESSAGES.remove(deathMessage, expiry);
            return false;
        }

        // Consume one copy to avoid suppressing unrelated same-named deaths later.
        return SUPPRESSED_DEATH_MESSAGES.remove(deathMessage, expiry);
    }

    private static void cleanupExpiredSuppressedDeathMessages(long nowMillis) {
        SUPPRESSED_DEATH_MESSAGES.entrySet().removeIf(entry -> entry.getValue() < nowMillis);
    }

    static void clearSuppressedDeathMessagesForTests() {
        SUPPRESSED_DEATH_MESSAGES.clear();
    }

    /**
     * Strip mob health suffixes from death messages (e.g., "| 22/22" or "| 100%").
     */
    static String sanitizeDeathMessage(String message) {
        if (message == null || message.isBlank()) {
            return message;
        }

        String sanitized = message;
        String previous;
        // Replacement repeats until nothing changes, so stacked suffixes such as "Zombie | 20/20 |
        // 100%" are fully removed.
        do {
            previous = sanitized;
            sanitized = DEATH_HEALTH_SUFFIX_PATTERN.matcher(sanitized).replaceAll("");
        } while (!sanitized.equals(previous));

        // Collapses the double spaces left where a suffix was cut out of the middle. If stripping
        // leaves nothing, the original message is kept instead of an empty one.
        sanitized = MULTI_SPACE_PATTERN.matcher(sanitized).replaceAll(" ").trim();
        return sanitized.isEmpty() ? message : sanitized;
    }
}
