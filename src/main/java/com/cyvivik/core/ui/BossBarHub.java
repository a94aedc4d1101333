/*
 * Keeps at most one boss bar per channel for each player and decides which are shown and in what
 * order. show and update set title, progress, color and overlay and mark the channel active; hide
 * and hideAll clear that mark. After a change, the visible list is rebuilt from active channels
 * that config shows, sorted by configured order and cut to the max-visible budget. It is applied
 * by hiding the rest and re-showing the kept bars in order. The last list is remembered so an
 * unchanged list sends nothing unless forced.
 */
package com.cyvivik.core.ui;

import com.cyvivik.core.logging.LogUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class BossBarHub {
    private static final class PlayerState {
        /**
         * Bars are created once per channel and reused; active holds channels callers want shown,
         * which can exceed what the budget lets through.
         */
        final Map<BossBarChannel, BossBar> bars = new EnumMap<>(BossBarChannel.class);
        final Set<BossBarChannel> active = EnumSet.noneOf(BossBarChannel.class);
        /**
         * Last list applied to the client, compared against to skip redundant re-shows.
         */
        List<BossBarChannel> lastAppliedOrder = List.of();
    }

    private final Map<UUID, PlayerState> perPlayer = new ConcurrentHashMap<>();

    private PlayerState state(Player p) {
        return perPlayer.computeIfAbsent(p.getUniqueId(), k -> new PlayerState());
    }

    public BossBarHandle show(Player player, BossBarChannel channel, Component title, double progress,
                              BossBar.Color color, BossBar.Overlay overlay) {
        if (player == null || !player.isOnline()) return null;
        if (!UiBarsConfig.isEnabled() || !UiBarsConfig.isBossbarEnabled()) return null;

        PlayerState ps = state(player);
        // A new bar takes these values from the factory; the setters below apply them to a reused
        // bar as well.
        BossBar bar = ps.bars.computeIfAbsent(channel, ch -> BossBar.bossBar(title, clamp(progress), color, overlay));
        bar.name(title);
        bar.progress(clamp(progress));
        bar.color(color);
        bar.overlay(overlay);

        ps.active.add(channel);
        applyVisibilityAndOrdering(player, ps);
        return new BossBarHandle(player.getUniqueId(), channel, this);
    }

    public void update(Player player, BossBarChannel channel, Component title, double progress,
                       BossBar.Color color, BossBar.Overlay overlay) {
        if (player == null || !player.isOnline()) return;
        PlayerState ps = state(player);
        BossBar bar = ps.bars.get(channel);
        if (bar == null) {
            // create lazily
            show(player, channel, title, progress, color, overlay);
            return;
        }
        bar.name(title);
        bar.progress(clamp(progress));
        bar.color(color);
        bar.overlay(overlay);
        // Ordering is recomputed only when a channel turns active again, so frequent progress
        // updates skip it.
        if (!ps.active.contains(channel)) {
            ps.active.add(channel);
            applyVisibilityAndOrdering(player, ps);
        }
    }

    public void hide(Player player, BossBarChannel channel) {
        if (player == null) return;
        PlayerState ps = state(player);
        BossBar bar = ps.bars.get(channel);
        // With no bar there is nothing to hide or reorder, but the active mark is still cleared.
        if (bar == null) { ps.active.remove(channel); return; }
        try { player.hideBossBar(bar); } catch (Throwable ignored) {}
        ps.active.remove(channel);
        applyVisibilityAndOrdering(player, ps);
    }

    public void hideAll(Player player) {
        if (player == null) return;
        PlayerState ps = state(player);
        for (BossBar bar : ps.bars.values()) {
            try { player.hideBossBar(bar); } catch (Throwable ignored) {}
        }
        ps.active.clear();
        // Clearing the last order makes the next show apply its list even if it equals the old
        // one.
        ps.lastAppliedOrder = List.of();
    }

    /** Drops what is kept for a player who left, so their next session starts with no bar shown. */
    public void forget(UUID playerId) {
        perPlayer.remove(playerId);
    }

    public void refreshOrdering(Player player) {
        if (player == null) return;
        PlayerState ps = state(player);
        // Forced, so the list is applied to the client even when it matches the last one.
        applyVisibilityAndOrdering(player, ps, true);
    }

    private void applyVisibilityAndOrdering(Player player, PlayerState ps) {
        applyVisibilityAndOrdering(player, ps, false);
    }

    private void applyVisibilityAndOrdering(Player player, PlayerState ps, boolean force) {
        // Build active, visible list and sort by configured order
        List<BossBarChannel> candidates = new ArrayList<>();
        for (BossBarChannel ch : ps.active) {
            if (UiBarsConfig.isBossbarChannelVisible(ch)) candidates.add(ch);
        }
        candidates.sort((a, b) -> {
            int oa = UiBarsConfig.getBossbarOrder(a);
            int ob = UiBarsConfig.getBossbarOrder(b);
            if (oa != ob) return Integer.compare(oa, ob);
            // Equal order values fall back to the enum name, giving the same result for any
            // config.
            return a.name().compareTo(b.name());
        });
        // Budget is at least 1. Example: RESOURCE_MANA, MOBHEALTH_1 and MOBHEALTH_2 active and
        // visible with orders 3, 1, 2 and a budget of 2. If resources cannot be hidden, the result
        // is RESOURCE_MANA then MOBHEALTH_1; otherwise it is MOBHEALTH_1 then MOBHEALTH_2.
        int budget = Math.max(1, UiBarsConfig.getBossbarMaxVisible());
        List<BossBarChannel> toShow = new ArrayList<>(Math.min(budget, candidates.size()));
        if (!UiBarsConfig.isAllowHidingResources()) {
            // prefer resources first
            for (BossBarChannel ch : candidates) { if (toShow.size() >= budget) break; if (ch.isResource()) toShow.add(ch); }
            for (BossBarChannel ch : candidates) { if (toShow.size() >= budget) break; if (!toShow.contains(ch)) toShow.add(ch); }
        } else {
            for (BossBarChannel ch : candidates) { if (toShow.size() >= budget) break; toShow.add(ch); }
        }

        boolean orderChanged = force || !toShow.equals(ps.lastAppliedOrder);
        if (!orderChanged) return;

        // Hide bars not in top N
        Set<BossBarChannel> toShowSet = new HashSet<>(toShow);
        for (Map.Entry<BossBarChannel, BossBar> e : ps.bars.entrySet()) {
            BossBarChannel ch = e.getKey();
            BossBar bar = e.getValue();
            if (!toShowSet.contains(ch)) {
                try { player.hideBossBar(bar); } catch (Throwable ignored) {}
            }
        }
        // Re-show in order to adjust visual stacking order
        for (BossBarChannel ch : toShow) {
            BossBar bar = ps.bars.get(ch);
            if (bar != null) {
                // Each kept bar is hidden and shown again so the bars are re-added to the client
                // in toShow order.
                try { player.hideBossBar(bar); } catch (Throwable ignored) {}
                try { player.showBossBar(bar); } catch (Throwable t) { LogUtil.debug("[BossBarHub] show error: " + t.getMessage()); }
            }
        }
        ps.lastAppliedOrder = List.copyOf(toShow);
    }

    /**
     * Maps progress into the 0 to 1 range: NaN gives 0, 1.5 gives 1, -0.2 gives 0.
     */
    private static float clamp(double p) {
        if (Double.isNaN(p)) return 0f;
        return (float) Math.max(0.0, Math.min(1.0, p));
    }
}
