package com.cyvivik.core.sleep;

import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.worldrules.WorldRuleConfig;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Sleep Manager for handling custom sleep mechanics
 * 
 * Features:
 * - Night skipping (12542-23458 ticks)
 * - Weather clearing
 * - Broadcast messages
 */
public class SleepManager {
    private static SleepManager instance;
    private boolean initialized = false;
    
    private SleepManager() {
    }
    
    /**
     * Initialize the Sleep Manager
     */
    public static void init() {
        if (instance == null) {
            instance = new SleepManager();
        }
        // Calling init again keeps the same instance and only sets the flag back to true.
        instance.initialized = true;
        LogUtil.info("Sleep Manager initialized");
    }
    
    /**
     * Get singleton instance
     */
    public static SleepManager getInstance() {
        // Returns null until init has run, so callers that skip init fail on the first use.
        return instance;
    }
    
    /**
     * Handle player sleep event
     * Called when player enters bed
     */
    public void handleSleep(Player player) {
        // After shutdown the instance still exists but ignores sleep until init runs again.
        if (!initialized) {
            LogUtil.warn("SleepManager not initialized, ignoring sleep event");
            return;
        }
        
        if (!WorldRuleConfig.isSleepEnabled()) {
            return;
        }
        
        World world = player.getWorld();
        // Without one-player sleep the night waits until the configured share of the world's players sleeps.
        if (!WorldRuleConfig.isOnePlayerSleepEnabled()) {
            long sleeping = world.getPlayers().stream().filter(p -> p.equals(player) || p.isSleeping()).count();
            if (sleeping < Math.ceil(world.getPlayers().size() * WorldRuleConfig.getRequiredSleepPercentage())) return;
        }
        skipNight(world, player);
    }
    
    /**
     * Skip to morning in the world
     * 
     * @param world The world to skip night in
     * @param sleepingPlayer The player who is sleeping
     */
    public void skipNight(World world, Player sleepingPlayer) {
        if (world == null) {
            LogUtil.warn("Attempted to skip night in null world");
            return;
        }
        
        // Check if it's actually night time (simplified check)
        long currentTime = world.getTime();
        // The tick range is inclusive at both ends; outside it, entering a bed changes nothing.
        boolean isNight = currentTime >= 12542 && currentTime <= 23458;
        
        if (!isNight) {
            LogUtil.debug("Player slept during day, no night skip needed");
            return;
        }
        
        // Broadcast message if enabled
        if (WorldRuleConfig.isSleepBroadcastEnabled()) {
            // This message goes only to players in the sleeper's world, while the done message
            // goes to every online player.
            broadcastSleepMessage(sleepingPlayer);
        }
        
        // Skip to the start of the next day (24000 ticks)
        // Use setFullTime to avoid time going backwards
        world.setFullTime(world.getFullTime() + (24000L - currentTime));
        
        // Clear weather if it's an overworld
        if (world.getEnvironment() == World.Environment.NORMAL) {
            // Weather is cleared only in NORMAL worlds; other environments keep their weather.
            world.setWeatherDuration(0);
            world.setStorm(false);
            clearWeather(world);
        }
        
        // Broadcast completion message
        if (WorldRuleConfig.isSleepBroadcastEnabled()) {
            broadcastDoneMessage();
        }
        
        // sleepingPlayer is dereferenced here even though only world is null-checked.
        LogUtil.info("Night skipped in world " + world.getName() + " by player " + sleepingPlayer.getName());
    }
    
    
    /**
     * Broadcast message when player starts sleeping
     */
    private void broadcastSleepMessage(Player sleepingPlayer) {
        String playerName = sleepingPlayer.getName();
        String message = WorldRuleConfig.getSleepSkippingMessage(playerName);
        
        for (Player player : sleepingPlayer.getWorld().getPlayers()) {
            Messages.sendInfo(player, message);
        }
    }
    
    /**
     * Broadcast message when night skip is complete
     */
    private void broadcastDoneMessage() {
        String message = WorldRuleConfig.getSleepDoneMessage();
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            Messages.sendSuccess(player, message);
        }
    }
    
    /**
     * Clear weather in the world
     */
    private void clearWeather(World world) {
        // Clear rain/snow
        world.setStorm(false);
        
        // Clear thunder
        world.setThundering(false);
        
        world.setWeatherDuration(0);
        
        LogUtil.debug("Weather cleared in world " + world.getName());
    }
    
    /**
     * Check if the Sleep Manager is initialized
     */
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Shutdown the Sleep Manager
     */
    public void shutdown() {
        if (initialized) {
            LogUtil.info("Sleep Manager shut down");
        }
        initialized = false;
    }
}
