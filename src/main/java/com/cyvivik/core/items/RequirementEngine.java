/*
 * Decides whether a player meets an item definition's use requirements: permissions, combat level,
 * skill levels and quest tags, checked in that order, stopping at the first failure. Success
 * carries an empty message and failure the configured text. A null player or definition, or
 * enforcement switched off, counts as a pass. When the core API is unavailable, every level is
 * taken as 1.
 */
package com.cyvivik.core.items;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Evaluates item requirements and returns a result object.
 */
public final class RequirementEngine {
    private final RunestoneItemConfig cfg;

    public RequirementEngine(RunestoneItemConfig cfg) {
        this.cfg = cfg;
    }

    public static final class Result {
        public final boolean ok;
        public final String message;
        public Result(boolean ok, String message) { this.ok = ok; this.message = message; }
    }

    public Result canUse(Player player, ItemDefinition def) {
        // Null inputs pass rather than fail.
        if (player == null || def == null) return new Result(true, "");
        if (!cfg.enforcementEnabled) return new Result(true, "");

        // permissions_any
        List<String> perms = def.requirements.permissionsAny;
        if (perms != null && !perms.isEmpty()) {
            // Holding any one listed permission is enough.
            boolean any = false;
            for (String p : perms) {
                if (player.hasPermission(p)) { any = true; break; }
            }
            if (!any) return fail();
        }

        // combat_level (use RunestoneCoreAPI if available)
        if (def.requirements.combatLevel > 0) {
            // With no API the level stays 1, so a requirement of 1 passes and 2 or more fails.
            int level = 1;
            if (RunestoneCoreAPI.isAvailable()) {
                level = RunestoneCoreAPI.get().getXpService().getLevel(player.getUniqueId(), "combat");
            }
            if (level < def.requirements.combatLevel) return fail();
        }

        // skills
        if (def.requirements.skills != null && !def.requirements.skills.isEmpty()) {
            for (Map.Entry<String, Integer> e : def.requirements.skills.entrySet()) {
                // Every listed skill must reach its level; the first one short fails the check.
                int have = 1;
                if (RunestoneCoreAPI.isAvailable()) {
                    have = RunestoneCoreAPI.get().getXpService().getLevel(player.getUniqueId(), e.getKey());
                }
                if (have < e.getValue()) return fail();
            }
        }

        // quest_tags_all
        if (def.requirements.questTagsAll != null && !def.requirements.questTagsAll.isEmpty()) {
            CorePlayer cp = PlayerDataManager.get(player.getUniqueId());
            // With quest tags required, a player with no loaded data fails, and every tag must be
            // held.
            if (cp == null) return fail();
            for (String qt : def.requirements.questTagsAll) {
                if (!cp.hasQuestTag(qt)) return fail();
            }
        }

        return new Result(true, "");
    }

    private Result fail() {
        // A null configured message falls back to the built-in text.
        String msg = cfg.messageOnFail == null ? "You do not meet the requirements to use this item." : cfg.messageOnFail;
        return new Result(false, msg);
    }
}
