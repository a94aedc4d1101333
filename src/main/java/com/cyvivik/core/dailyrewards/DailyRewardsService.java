package com.cyvivik.core.dailyrewards;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * API pentru UI (status / preview) și pentru comenzi (claim). Entry point pentru status, claim și integrări.
 */
public interface DailyRewardsService {

    boolean isEnabled();

    DailyRewardsStatus getStatus(UUID uuid);

    /**
     * Returns a ClaimResult that tells success from failure.
     */
    ClaimResult claim(Player player);
}
