/*
 * Keeps each player's chosen chat channel in a shared concurrent map keyed by UUID and parses
 * typed channel names. All methods are static, and a null player or one with no stored entry
 * counts as GLOBAL.
 */
package com.cyvivik.core.chat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Stores per-player chat channel preferences.
 */
public final class ChatChannelManager {

    /**
     * Holds only explicit choices; reset removes the entry instead of storing GLOBAL, which gives
     * the same result on the next lookup.
     */
    private static final Map<UUID, ChatChannel> playerChannels = new ConcurrentHashMap<>();

    private ChatChannelManager() {}

    public static ChatChannel getChannel(Player player) {
        if (player == null) {
            return ChatChannel.GLOBAL;
        }
        return playerChannels.getOrDefault(player.getUniqueId(), ChatChannel.GLOBAL);
    }

    public static void setChannel(Player player, ChatChannel channel) {
        if (player == null || channel == null) {
            return;
        }
        playerChannels.put(player.getUniqueId(), channel);
    }

    public static void reset(Player player) {
        if (player == null) {
            return;
        }
        playerChannels.remove(player.getUniqueId());
    }

    /**
     * Trims and lower-cases the input, so " P " and "Party" both give PARTY; any other word, or
     * null, gives null, which callers must handle.
     */
    public static ChatChannel parse(String input) {
        if (input == null) {
            return null;
        }
        return switch (input.trim().toLowerCase()) {
            case "global", "g" -> ChatChannel.GLOBAL;
            case "local", "l" -> ChatChannel.LOCAL;
            case "party", "p" -> ChatChannel.PARTY;
            case "staff", "s" -> ChatChannel.STAFF;
            default -> null;
        };
    }
}
