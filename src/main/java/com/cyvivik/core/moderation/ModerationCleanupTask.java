/*
 * Runs as a scheduled task that, while cleanup is enabled in config, does three steps in order: it
 * deactivates expired punishments in each player's moderation data and deletes inactive ones older
 * than a retention cutoff, then purges old reports, then asks the jail manager to clear expired
 * jail entries. The first two steps add to a shared counter, which is reset at the start of each
 * run and logged when nonzero.
 */
package com.cyvivik.core.moderation;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.moderation.jail.JailManager;

import java.util.List;

import org.bukkit.scheduler.BukkitRunnable;

public class ModerationCleanupTask extends BukkitRunnable {

    private static final String CLEANUP_ENABLED_PATH = "moderation.cleanup.enabled";
    private static final String PURGE_EXPIRED_AFTER_DAYS_PATH = "moderation.cleanup.purge_expired_after_days";

    private final ModerationManager manager;
    /**
     * Holds the total from the latest run only; jail cleanup does not add to it.
     */
    private int cleanedCount = 0;

    public ModerationCleanupTask(ModerationManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        cleanedCount = 0;

        // A missing setting counts as enabled; when disabled the counter stays zero for this run.
        if (!CoreConfig.getBoolean(CLEANUP_ENABLED_PATH, true)) {
            return;
        }

        // An exception in one step skips the remaining steps for this run and is only logged.
        try {
            cleanupExpiredPunishments();
            cleanupOldReports();
            cleanupOldJailRecords();

            if (cleanedCount > 0) {
                LogUtil.info("Moderation cleanup completed: " + cleanedCount + " items cleaned");
            }
        } catch (Exception e) {
            LogUtil.error("Error during moderation cleanup: " + e.getMessage(), e);
        }
    }

    private void cleanupExpiredPunishments() {
        // Negative settings are clamped to zero, which puts the cutoff at the current time; the
        // long cast keeps the product from overflowing int, e.g. 30 days gives 2,592,000,000 ms.
        int purgeAfterDays = Math.max(0, CoreConfig.getInt(PURGE_EXPIRED_AFTER_DAYS_PATH, 30));
        long cutoffTime = System.currentTimeMillis() - ((long) purgeAfterDays * 24L * 60L * 60L * 1000L);

        for (ModerationData data : manager.getAllModerationData()) {
            if (data == null || data.getPlayerId() == null) {
                continue;
            }

            // Counting active punishments before and after deactivation gives how many just
            // expired; the purge runs afterwards, so a punishment expired in this pass can also be
            // deleted if it is old enough.
            int before = data.getActivePunishmentCount();
            data.cleanupExpiredPunishments();
            int after = data.getActivePunishmentCount();
            int purged = purgeInactivePunishments(data, cutoffTime);

            // Data is saved only when something was deactivated or deleted.
            if (before == after && purged <= 0) {
                continue;
            }

            manager.saveModerationData(data.getPlayerId());
            cleanedCount += Math.max(0, before - after) + purged;
        }
    }

    private int purgeInactivePunishments(ModerationData data, long cutoffTime) {
        // getAllPunishments returns a copy, so removing entries while looping over it is allowed.
        List<Punishment> punishments = data.getAllPunishments();
        int removed = 0;

        for (Punishment punishment : punishments) {
            if (punishment == null || punishment.getPunishmentId() == null || punishment.isActive()) {
                continue;
            }

            Long expiry = punishment.getExpiryTime();
            Long issued = punishment.getIssuedTime();
            // Expiry time is preferred, then issue time; with neither, the current time is used,
            // which is later than any cutoff, so such entries are kept.
            long referenceTime = expiry != null ? expiry : (issued != null ? issued : System.currentTimeMillis());
            if (referenceTime <= cutoffTime) {
                data.removePunishment(punishment.getPunishmentId());
                removed++;
            }
        }

        return removed;
    }

    private void cleanupOldReports() {
        ReportManager reportManager = manager.getReportManager();

        // Keep reports for the configured number of days (at least one, default 30)
        int daysToKeep = Math.max(1, CoreConfig.getInt("moderation.reports.retention_days", 30));
        // The returned count of removed reports feeds the run total.
        int removed = reportManager.cleanupOldReports(daysToKeep);
        cleanedCount += removed;
    }

    private void cleanupOldJailRecords() {

        // getInstance may return null, in which case jail cleanup is skipped for this run.
        JailManager jailManager = JailManager.getInstance();

        if (jailManager != null) {
            jailManager.cleanupExpired();
        }
    }

    public int getLastCleanupCount() {
        return cleanedCount;
    }
}
