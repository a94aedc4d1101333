/*
 * Lets one message at a time own each player's action bar, with channels competing by configured
 * priority and duration. send stores the new message, or drops it when a live message from another
 * channel has higher priority. It sends at once unless the player was sent one within the throttle
 * window. The ticker started by init advances a shared counter, removes expired entries and
 * resends the stored component whenever the throttle allows, so text stays shown until it expires.
 */
package com.cyvivik.core.ui;

import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.MessageFormatter;
import com.cyvivik.core.tasks.TaskRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ActionBarBus {
    /**
     * The winning message for one player; replaced whole on each accepted send, and only
     * lastSentAtMs is changed in place by the ticker.
     */
    private static final class State {
        ActionBarChannel channel;
        int priority;
        long expiresAtTick;
        long lastSentAtMs;
        Component component;
    }

    private final Map<UUID, State> perPlayer = new ConcurrentHashMap<>();
    /**
     * Counts ticker runs; expiresAtTick is measured against it, so durations are in ticker runs.
     */
    private volatile int tickCounter = 0;
    /**
     * -1 means no ticker is scheduled; shutdown sets it back to -1.
     */
    private int tickerTaskId = -1;

    public void init() {
        tickerTaskId = TaskRegistry.getInstance().runTaskTimer(() -> {
            try {
                tickCounter++;
                long now = System.currentTimeMillis();
                long throttleMs = Math.max(0L, UiBarsConfig.getActionbarThrottleMs());
                for (Map.Entry<UUID, State> e : perPlayer.entrySet()) {
                    UUID uuid = e.getKey();
                    State st = e.getValue();
                    if (st == null) continue;
                    // Sent at counter 100 with duration 3, an entry expires at 103: it is kept on
                    // runs 101 and 102 and removed on 103.
                    if (st.expiresAtTick <= tickCounter) {
                        perPlayer.remove(uuid);
                        continue;
                    }
                    // A throttle of 0 resends on every run.
                    if (now - st.lastSentAtMs >= throttleMs) {
                        Player p = Bukkit.getPlayer(uuid);
                        if (p != null && p.isOnline()) {
                            p.sendActionBar(st.component);
                            st.lastSentAtMs = now;
                        }
                    }
                }
            } catch (Throwable t) { LogUtil.debug("[ActionBarBus] ticker error: " + t.getMessage()); }
        }, 1L, 2L);
        if (tickerTaskId == -1) LogUtil.warn("[ActionBarBus] Failed to start ticker task");
    }

    public void shutdown() {
        if (tickerTaskId != -1) {
            TaskRegistry.getInstance().cancel(tickerTaskId);
            tickerTaskId = -1;
        }
        perPlayer.clear();
    }

    public void send(Player player, ActionBarChannel channel, String miniMessageText, int durationTicksOverride) {
        if (player == null || !player.isOnline()) return;
        if (!UiBarsConfig.isEnabled() || !UiBarsConfig.isActionbarEnabled()) return;

        int priority = UiBarsConfig.getActionbarPriority(channel);
        // An override of zero or less falls back to the channel default, and Math.max makes the
        // expiry at least one step past the current counter.
        int duration = durationTicksOverride > 0 ? durationTicksOverride : UiBarsConfig.getActionbarDefaultDurationTicks(channel);
        long expiresAt = (long) tickCounter + Math.max(1, duration);
        UUID uuid = player.getUniqueId();

        State cur = perPlayer.get(uuid);
        if (cur != null) {
            boolean expired = cur.expiresAtTick <= tickCounter;
            boolean sameChannel = cur.channel == channel;
            // Only a live entry from another channel with strictly higher priority blocks the new
            // text; equal priority, the same channel or an expired entry lets it replace. If INFO
            // is configured at 5, a live INFO blocks an XP_GAIN at 3 but not one at 5.
            if (!expired && !sameChannel) {
                if (cur.priority > priority) return; // current higher priority; skip
            }
        }

        State st = new State();
        st.channel = channel;
        st.priority = priority;
        st.expiresAtTick = expiresAt;
        st.component = MessageFormatter.getInstance().parseMessage(miniMessageText);

        long now = System.currentTimeMillis();
        long throttleMs = Math.max(0L, UiBarsConfig.getActionbarThrottleMs());
        // When the last send was too recent, the new text is only stored with the old timestamp,
        // and the ticker shows it once the window has passed.
        if (cur == null || now - cur.lastSentAtMs >= throttleMs) {
            player.sendActionBar(st.component);
            st.lastSentAtMs = now;
        } else {
            st.lastSentAtMs = cur.lastSentAtMs;
        }
        perPlayer.put(uuid, st);
    }
}
