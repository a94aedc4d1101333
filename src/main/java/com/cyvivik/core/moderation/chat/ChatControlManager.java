package com.cyvivik.core.moderation.chat;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.moderation.ModerationManager;
import com.cyvivik.core.moderation.Punishment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manages chat control features like lock, clear, slowmode, and message filtering.
 * Integrates with the existing moderation system.
 */
public class ChatControlManager {
    
    /**
     * Created lazily by getInstance without synchronization, so two threads calling it first at
     * the same moment could each build an instance.
     */
    private static ChatControlManager instance;
    
    private boolean chatLocked = false;
    private String chatLockReason = "";
    private UUID lockedBy;
    private long lockTime;
    
    private int slowModeSeconds = 0;
    private UUID slowModeSetBy;
    private long slowModeSetTime;
    
    /**
     * Entries are stored lowercased and trimmed by loadBlacklistedWords, and the set is cleared
     * and refilled on reload.
     */
    private final Set<String> blacklistedWords = ConcurrentHashMap.newKeySet();
    /**
     * Written only by updateMessageTracking, so only messages that passed every check set the time
     * used by slow mode and spam checks.
     */
    private final Map<UUID, Long> lastMessageTimes = new ConcurrentHashMap<>();
    /**
     * Cleared whenever slow mode is set or disabled; getStatistics sums these counts.
     */
    private final Map<UUID, Integer> messageCounts = new ConcurrentHashMap<>();
    /**
     * Newest first, at most five entries per player; isSpam compares against these.
     */
    private final Map<UUID, List<String>> recentMessages = new ConcurrentHashMap<>();
    /**
     * Set only when a message is flagged as advertising; it drives the 60 second window in
     * isAdvertising.
     */
    private final Map<UUID, Long> lastAdvertTime = new ConcurrentHashMap<>();
    
    // moderation.yml handles
    private YamlFile moderationFile;
    /**
     * Both flags fall back to true when moderation.yml cannot be read.
     */
    private boolean muteBlockChat = true;
    private boolean muteLogBlocked = true;
    
    /**
     * Gets the singleton instance of the ChatControlManager.
     * @return The ChatControlManager instance
     */
    public static ChatControlManager getInstance() {
        if (instance == null) {
            instance = new ChatControlManager();
        }
        return instance;
    }
    
    /**
     * The blacklist and moderation.yml are read once here; reload() re-reads both later.
     */
    private ChatControlManager() {
        loadBlacklistedWords();
        loadModerationConfig();
    LogUtil.info("ChatControlManager config - mute.block-chat=" + muteBlockChat + ", mute.log-blocked=" + muteLogBlocked);
        LogUtil.info("ChatControlManager initialized");
    }
    
    /**
     * Locks the chat, preventing non-staff players from sending messages.
     * 
     * @param reason The reason for locking chat
     * @param staffId The UUID of the staff member locking chat
     * @return true if chat was successfully locked, false otherwise
     */
    public boolean lockChat(String reason, UUID staffId) {
        // Only lockChat checks the enabled flag; unlockChat does not, so chat can still be
        // unlocked after chat control is turned off.
        if (!CoreConfig.getBoolean("moderation.chat_control.enabled", true)) {
            return false;
        }
        
        if (chatLocked) {
            return false;
        }
        
        // The state is set before broadcasting because the lock message reads lockedBy and
        // chatLockReason.
        chatLocked = true;
        chatLockReason = reason != null ? reason : "Chat locked by staff";
        lockedBy = staffId;
        lockTime = System.currentTimeMillis();
        
        // Broadcast lock message
        broadcastChatLockMessage();
        
        // This logs the raw reason, which may be null even though a default reason was stored.
        LogUtil.info("Chat locked by " + staffId + ": " + reason);
        return true;
    }
    
    /**
     * Unlocks the chat, allowing all players to send messages.
     * 
     * @param staffId The UUID of the staff member unlocking chat
     * @return true if chat was successfully unlocked, false otherwise
     */
    public boolean unlockChat(UUID staffId) {
        // Unlocking an unlocked chat returns false and broadcasts nothing.
        if (!chatLocked) {
            return false;
        }
        
        chatLocked = false;
        chatLockReason = "";
        lockedBy = null;
        lockTime = 0;
        
        // Broadcast unlock message
        broadcastChatUnlockMessage();
        
        LogUtil.info("Chat unlocked by " + staffId);
        return true;
    }
    
    /**
     * Clears the chat by sending many separator lines to players without the bypass permission.
     * 
     * @param staffId The UUID of the staff member clearing chat
     * @return true if chat was successfully cleared, false otherwise
     */
    public boolean clearChat(UUID staffId) {
        if (!CoreConfig.getBoolean("moderation.chat_control.enabled", true)) {
            return false;
        }
        
        // Send separator lines to push old messages out of view
        String clearMessage = "§8§m========================================";
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!hasPermission(player, "runestonecore.chat.bypass")) {
                // A hundred lines per player are sent so that earlier messages scroll out of the
                // client's visible chat history; players with the bypass permission keep their
                // history.
                for (int i = 0; i < 100; i++) {
                    player.sendMessage(clearMessage);
                }
            }
        }
        
        // Send clear message
        String notification = CoreConfig.getString("moderation.chat_control.clear_message", 
            "§eChat has been cleared by §f" + Bukkit.getOfflinePlayer(staffId).getName());
        Bukkit.getServer().broadcast(LegacyComponentSerializer.legacySection().deserialize(notification));
        
        LogUtil.info("Chat cleared by " + staffId);
        return true;
    }
    
    /**
     * Sets slow mode for chat.
     * 
     * @param staffId The UUID of the staff member setting slow mode
     * @param seconds The number of seconds between messages (0 to disable)
     * @return true if slow mode was successfully set, false otherwise
     */
    public boolean setSlowMode(UUID staffId, int seconds) {
        if (!CoreConfig.getBoolean("moderation.chat_control.enabled", true)) {
            return false;
        }
        
        // Negative values are clamped to 0, which leaves slow mode off; the log line below still
        // shows the value that was passed in.
        slowModeSeconds = Math.max(0, seconds);
        slowModeSetBy = staffId;
        slowModeSetTime = System.currentTimeMillis();
        
        // Clear message tracking when slow mode changes
        messageCounts.clear();
        
        // Broadcast slow mode message
        broadcastSlowModeMessage();
        
        LogUtil.info("Slow mode set to " + seconds + "s by " + staffId);
        return true;
    }
    
    /**
     * Disables slow mode.
     * 
     * @param staffId The UUID of the staff member disabling slow mode
     * @return true if slow mode was successfully disabled, false otherwise
     */
    public boolean disableSlowMode(UUID staffId) {
        // Returns false without broadcasting when slow mode is already off.
        if (slowModeSeconds == 0) {
            return false;
        }
        
        slowModeSeconds = 0;
        slowModeSetBy = null;
        slowModeSetTime = 0;
        
        // Clear message tracking
        messageCounts.clear();
        
        // Broadcast slow mode disabled message
        broadcastSlowModeDisabledMessage();
        
        LogUtil.info("Slow mode disabled by " + staffId);
        return true;
    }
    
    /**
     * Checks if chat is currently locked.
     * 
     * @return true if chat is locked, false otherwise
     */
    public boolean isChatLocked() {
        return chatLocked;
    }
    
    /**
     * Gets the reason for the current chat lock.
     * 
     * @return The lock reason, or empty string if not locked
     */
    public String getChatLockReason() {
        return chatLockReason;
    }
    
    /**
     * Gets the UUID of the staff member who locked chat.
     * 
     * @return The UUID of the staff member, or null if not locked
     */
    public UUID getChatLockedBy() {
        return lockedBy;
    }
    
    /**
     * Gets the current slow mode delay in seconds.
     * 
     * @return The slow mode delay in seconds, or 0 if disabled
     */
    public int getSlowModeSeconds() {
        return slowModeSeconds;
    }
    
    /**
     * Checks if a message contains blacklisted words.
     * 
     * @param message The message to check
     * @return true if the message contains blacklisted words, false otherwise
     */
    public boolean containsBlacklistedWords(String message) {
        if (!CoreConfig.getBoolean("moderation.chat_control.enabled", true) ||
            !CoreConfig.getBoolean("moderation.chat_control.blacklist.enabled", false)) {
            return false;
        }
        
        // Both sides are lowercased, so matching ignores case and finds a word inside a longer
        // word as well.
        String lowerMessage = message.toLowerCase();
        
        for (String word : blacklistedWords) {
            if (lowerMessage.contains(word.toLowerCase())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Checks if a message appears to be advertising.
     * 
     * @param message The message to check
     * @param playerId The UUID of the player sending the message
     * @return true if the message appears to be advertising, false otherwise
     */
    public boolean isAdvertising(String message, UUID playerId) {
        if (!CoreConfig.getBoolean("moderation.chat_control.enabled", true) ||
            !CoreConfig.getBoolean("moderation.chat_control.anti_advertising.enabled", false)) {
            return false;
        }
        
        // Plain substring matching, so words such as "sale" or "offer" also match inside ordinary
        // sentences.
        String lowerMessage = message.toLowerCase();
        
        // Check for common advertising patterns
        String[] advertPatterns = {
            "buy now", "discount", "sale", "offer", "promo",
            "coupon", "join now", "server ip", "mc.",
            "play.", "discord.gg/", "youtube.com/", "twitch.tv/",
            "twitter.com/"
        };
        
        boolean isAdvert = false;
        for (String pattern : advertPatterns) {
            if (lowerMessage.contains(pattern)) {
                isAdvert = true;
                break;
            }
        }
        
        if (isAdvert) {
            // Check cooldown
            Long lastAdvert = lastAdvertTime.get(playerId);
            long cooldownMs = 60 * 1000; // 60 seconds cooldown
            long currentTime = System.currentTimeMillis();
            
            // While the player is inside the 60 second window, a matching message is still flagged;
            // the window is not restarted by it.
            if (lastAdvert != null && (currentTime - lastAdvert) <= cooldownMs) {
                return true; // Still on cooldown
            }
            
            // The window restarts only when a match falls outside it, not on every matching message.
            lastAdvertTime.put(playerId, currentTime);
            return true;
        }
        
        return false;
    }
    
    /**
     * Checks if a player can send a message in slow mode.
     * 
     * @param playerId The UUID of the player
     * @return true if the player can send a message, false otherwise
     */
    public boolean canChatInSlowMode(UUID playerId) {
        // With slow mode off the wait is never enforced, whatever lastMessageTimes holds.
        if (slowModeSeconds == 0) {
            return true;
        }
        
        Long lastMessageTime = lastMessageTimes.get(playerId);
        if (lastMessageTime == null) {
            return true;
        }
        
        long timeSinceLastMessage = System.currentTimeMillis() - lastMessageTime;
        // Example: with 5 seconds of slow mode, a message sent 4200 ms after the last one is
        // refused and one sent after 5000 ms is allowed.
        return timeSinceLastMessage >= (slowModeSeconds * 1000L);
    }
    
    /**
     * Checks if a player is spamming chat.
     * 
     * @param playerId The UUID of the player
     * @param message The message to check
     * @return true if the player is spamming, false otherwise
     */
    public boolean isSpam(UUID playerId, String message) {
        if (!CoreConfig.getBoolean("moderation.chat_control.enabled", true) ||
            !CoreConfig.getBoolean("moderation.chat_control.anti_spam.enabled", true)) {
            return false;
        }
        
        long currentTime = System.currentTimeMillis();
        Long lastMessageTime = lastMessageTimes.get(playerId);
        // When there is no earlier message, Long.MAX_VALUE keeps every time-based branch below
        // from firing.
        long timeDiff = lastMessageTime != null ? currentTime - lastMessageTime : Long.MAX_VALUE;
        
        // Check for rapid messages
        if (lastMessageTime != null && timeDiff < 2000) { // 2 seconds
            // Check for similar messages
            List<String> recent = recentMessages.get(playerId);
            if (recent != null) {
                for (String recentMsg : recent) {
                    if (message.equalsIgnoreCase(recentMsg) || 
                        calculateSimilarity(message, recentMsg) > 0.8) {
                        return true;
                    }
                }
            }
        }
        
        // Check message count
        Integer messageCount = messageCounts.get(playerId);
        if (messageCount == null) {
            messageCount = 0;
        }
        
        // The count resets to 1 when 30 seconds have passed since the last allowed message;
        // otherwise it grows by one.
        if (lastMessageTime != null && currentTime - lastMessageTime <= 30 * 1000) { // 30 seconds
            messageCounts.put(playerId, messageCount + 1);
        } else {
            messageCounts.put(playerId, 1);
        }
        
        // messageCount is the value read before this message was counted, so with a 6th message or
        // later less than 10 seconds after the last allowed one, the message is treated as spam.
        if (messageCount > 5 && timeDiff < 10000) { // too many messages, last one under 10 seconds ago
            return true;
        }
        
        return false;
    }
    
    /**
     * Processes a chat message for filtering and control.
     * 
     * @param playerId The UUID of the player
     * @param message The message to process
     * @return A ChatProcessingResult containing the processing result
     */
    public ChatProcessingResult processChatMessage(UUID playerId, String message) {
        if (!CoreConfig.getBoolean("moderation.chat_control.enabled", true)) {
            return new ChatProcessingResult(true, "Chat control is disabled");
        }
        
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return new ChatProcessingResult(false, "Player not found");
        }

        // If this player is muted and mute blocking is enabled, stop the message here
        if (muteBlockChat && ModerationManager.getInstance() != null && ModerationManager.getInstance().isMuted(playerId)) {
            String reason = "No reason specified";
            try {
                Punishment mute = ModerationManager.getInstance().getActiveMute(playerId);
                if (mute != null && mute.getReason() != null && !mute.getReason().isBlank()) {
                    reason = mute.getReason();
                }
            } catch (Exception ignored) {
            }
            String remaining = ModerationManager.getInstance().getMuteRemainingString(playerId);
            String denial;
            if (remaining != null && !remaining.isBlank()) {
                denial = "§cYou are muted. Reason: §f" + reason + "§c. Time remaining: §f" + remaining;
            } else {
                denial = "§cYou are muted. Reason: §f" + reason;
            }
            if (muteLogBlocked) {
                LogUtil.info("[Chat-Mute] Blocked message from " + player.getName() + ": " + message);
            }
            return new ChatProcessingResult(false, denial);
        }
        
        // Check if chat is locked
        if (chatLocked && !hasPermission(player, "runestonecore.chat.bypass")) {
            return new ChatProcessingResult(false, "§cChat is locked! Reason: " + chatLockReason);
        }
        
        // Check slow mode
        if (slowModeSeconds > 0 && !canChatInSlowMode(playerId) && 
            !hasPermission(player, "runestonecore.chat.bypass")) {
            // lastMessageTimes cannot be null here, because canChatInSlowMode returns true when
            // there is no entry.
            long timeRemaining = (slowModeSeconds * 1000L) - 
                (System.currentTimeMillis() - lastMessageTimes.get(playerId));
            return new ChatProcessingResult(false, 
                "§cSlow mode is active! Wait " + (timeRemaining / 1000) + " seconds");
        }
        
        // Check blacklisted words
        if (containsBlacklistedWords(message) && !hasPermission(player, "runestonecore.chat.bypass")) {
            return new ChatProcessingResult(false, "§cYour message contains blacklisted content!");
        }
        
        // Check advertising
        if (isAdvertising(message, playerId) && !hasPermission(player, "runestonecore.chat.bypass")) {
            return new ChatProcessingResult(false, "§cAdvertising is not allowed in chat!");
        }
        
        // Check spam
        if (isSpam(playerId, message) && !hasPermission(player, "runestonecore.chat.bypass")) {
            return new ChatProcessingResult(false, "§cPlease do not spam chat!");
        }
        
        // Update message tracking
        updateMessageTracking(playerId, message);
        
        return new ChatProcessingResult(true, "Message allowed");
    }

    /**
     * Loads mute settings from moderation.yml.
     */
    private void loadModerationConfig() {
        try {
            RunestoneCore plugin = RunestoneCore.getInstance();
            // The file is created on the first call; later calls only reload it.
            if (moderationFile == null) {
                moderationFile = new YamlFile(plugin, "moderation.yml");
                moderationFile.load();
            } else {
                moderationFile.reload();
            }
            muteBlockChat = moderationFile.getConfig().getBoolean("moderation.mute.block-chat", true);
            muteLogBlocked = moderationFile.getConfig().getBoolean("moderation.mute.log-blocked", true);
        } catch (Exception ex) {
            LogUtil.warn("Failed to load moderation.yml for ChatControlManager: " + ex.getMessage());
            muteBlockChat = true;
            muteLogBlocked = true;
        }
    }

    /**
     * Reloads the mute settings from moderation.yml and the blacklisted words.
     */
    public void reload() {
        loadModerationConfig();
        loadBlacklistedWords();
    }
    
    /**
     * Updates message tracking for a player.
     * 
     * @param playerId The UUID of the player
     * @param message The message to track
     */
    private void updateMessageTracking(UUID playerId, String message) {
        long currentTime = System.currentTimeMillis();
        
        // Update last message time
        lastMessageTimes.put(playerId, currentTime);
        
        // Update recent messages, newest first; drop the oldest once over the limit
        List<String> recent = recentMessages.computeIfAbsent(playerId, k -> new ArrayList<>());
        // Inserting at index 0 keeps the newest message first, so removing the last element drops
        // the oldest one.
        recent.add(0, message);
        if (recent.size() > 5) {
            recent.remove(recent.size() - 1);
        }
    }
    
    /**
     * Calculates similarity between two strings.
     * 
     * @param s1 First string
     * @param s2 Second string
     * @return Similarity score between 0 and 1
     */
    private double calculateSimilarity(String s1, String s2) {
        int maxLength = Math.max(s1.length(), s2.length());
        // Two empty strings count as identical.
        if (maxLength == 0) return 1.0;
        
        int commonChars = 0;
        for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
            if (s1.charAt(i) == s2.charAt(i)) {
                commonChars++;
            }
        }
        
        // Only characters in the same position are compared, so a single inserted character at the
        // start can make the score drop sharply.
        return (double) commonChars / maxLength;
    }
    
    /**
     * Checks if a player has a specific permission.
     * 
     * @param player The player to check
     * @param permission The permission to check for
     * @return true if the player has the permission, false otherwise
     */
    private boolean hasPermission(Player player, String permission) {
        return player.hasPermission(permission);
    }
    
    /**
     * Loads blacklisted words from configuration.
     */
    public void loadBlacklistedWords() {
        // The set is cleared first so that words removed from the config do not stay loaded after
        // a reload.
        blacklistedWords.clear();
        List<String> words = CoreConfig.getStringList("moderation.chat_control.blacklist.words", 
            Arrays.asList("badword1", "badword2"));
        for (String word : words) {
            // Stored lowercased and trimmed to match the lowercased message text in
            // containsBlacklistedWords.
            blacklistedWords.add(word.toLowerCase().trim());
        }
        LogUtil.info("Loaded " + blacklistedWords.size() + " blacklisted words");
    }
    
    /**
     * Broadcasts chat lock message to all players.
     */
    private void broadcastChatLockMessage() {
        String staffName = lockedBy != null ? 
            Bukkit.getOfflinePlayer(lockedBy).getName() : "System";
        // A custom lock message must keep two %s slots in this order, staff name then reason.
        String message = String.format(
            CoreConfig.getString("moderation.chat_control.messages.lock", 
                "§eChat has been locked by §f%s §7(§o%s§7)"),
            staffName, chatLockReason);
        Bukkit.getServer().broadcast(LegacyComponentSerializer.legacySection().deserialize(message));
    }
    
    /**
     * Broadcasts chat unlock message to all players.
     */
    private void broadcastChatUnlockMessage() {
        String message = CoreConfig.getString("moderation.chat_control.messages.unlock", 
            "§aChat has been unlocked!");
        Bukkit.getServer().broadcast(LegacyComponentSerializer.legacySection().deserialize(message));
    }
    
    /**
     * Broadcasts slow mode enabled message to all players.
     */
    private void broadcastSlowModeMessage() {
        String staffName = slowModeSetBy != null ? 
            Bukkit.getOfflinePlayer(slowModeSetBy).getName() : "System";
        // A custom slow message must keep %d before %s, because seconds and then the staff name
        // are passed.
        String message = String.format(
            CoreConfig.getString("moderation.chat_control.messages.slow", 
                "§eSlow mode has been enabled (§f%d§7 second delay) by §f%s"),
            slowModeSeconds, staffName);
        Bukkit.getServer().broadcast(LegacyComponentSerializer.legacySection().deserialize(message));
    }
    
    /**
     * Broadcasts slow mode disabled message to all players.
     */
    private void broadcastSlowModeDisabledMessage() {
        String message = CoreConfig.getString("moderation.chat_control.messages.slow_disabled", 
            "§aSlow mode has been disabled!");
        Bukkit.getServer().broadcast(LegacyComponentSerializer.legacySection().deserialize(message));
    }
    
    /**
     * Gets chat statistics for display.
     * 
     * @return A ChatStatistics object containing current statistics
     */
    public ChatStatistics getStatistics() {
        int totalPlayers = Bukkit.getOnlinePlayers().size();
        // This is the sum of current message counts, not a count of blocked messages, and it
        // resets whenever slow mode changes.
        int spamBlocked = messageCounts.values().stream().mapToInt(Integer::intValue).sum();
        
        return new ChatStatistics(chatLocked, slowModeSeconds, 
            blacklistedWords.size(), totalPlayers, spamBlocked);
    }
    
    /**
     * Result of chat message processing.
     */
    public static class ChatProcessingResult {
        private final boolean allowed;
        private final String reason;
        
        public ChatProcessingResult(boolean allowed, String reason) {
            this.allowed = allowed;
            this.reason = reason;
        }
        
        public boolean isAllowed() {
            return allowed;
        }
        
        public String getReason() {
            return reason;
        }
    }
    
    /**
     * Chat statistics container.
     */
    public static class ChatStatistics {
        private final boolean chatLocked;
        private final int slowModeSeconds;
        private final int blacklistedWords;
        private final int totalPlayers;
        private final int spamBlocked;
        
        public ChatStatistics(boolean chatLocked, int slowModeSeconds, 
                             int blacklistedWords, int totalPlayers, int spamBlocked) {
            this.chatLocked = chatLocked;
            this.slowModeSeconds = slowModeSeconds;
            this.blacklistedWords = blacklistedWords;
            this.totalPlayers = totalPlayers;
            this.spamBlocked = spamBlocked;
        }
        
        public boolean isChatLocked() { return chatLocked; }
        public int getSlowModeSeconds() { return slowModeSeconds; }
        public int getBlacklistedWords() { return blacklistedWords; }
        public int getTotalPlayers() { return totalPlayers; }
        public int getSpamBlocked() { return spamBlocked; }
    }
}
