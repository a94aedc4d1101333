package com.cyvivik.core.xp;

import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import org.bukkit.entity.Player;

/**
 * Combat Xp update logic
 */
@Deprecated
public class CombatXpManager {

    // Update the players combat XP and recalculate level
    public static void addCombatXp(Player player, long amount) {
        // Zero or negative amounts are ignored, so XP never decreases here.
        if (player == null || amount <= 0) {
            return;
        }

        CorePlayer cp = PlayerDataManager.get(player.getUniqueId());
        // Players without loaded data are skipped entirely, including the combat module update.
        if (cp == null) return;

        // Delegate to the combat module
        com.cyvivik.core.combat.CombatXpManager.addCombatXp(player, amount);

        // Also sync back to CorePlayer for dirty-flush persistence
        synchronized (cp) {
            // The level is recomputed from the combat module's total, capped at 99, after the
            // delegate call has applied the amount.
            long combatXp = cp.getCombatXp();
            cp.setExperience(combatXp);
            cp.setLevel(ProfessionXpCurve.levelFromTotalXp(combatXp, 99));
        }

        PlayerDataManager.markDirty(player.getUniqueId());
    }
}
