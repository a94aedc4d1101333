package com.cyvivik.core.combat.listener;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.combat.CombatXpManager;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Grants combat XP to the player who killed an entity, and counts the player's mob kills. How
 * much XP (if any) is decided by CombatXpManager from combat.yml (CombatXpConfig: rewards,
 * multipliers, permission).
 */
public class CombatXpListener implements Listener {

    /**
     * MONITOR, so the kill is final; each death event awards once, to its killer only.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity slain = event.getEntity();
        Player killer = slain.getKiller();
        // Environmental deaths have no killer and give no XP.
        if (killer == null) return;
        // A kill of a mob, not of a player, also counts toward the killer's mob kills.
        if (!(slain instanceof Player)) RunestoneCoreAPI.get().incrementMobKills(killer.getUniqueId());
        CombatXpManager.awardCombatXp(killer, slain, event.getEntityType());
    }
}
