/*
 * Keeps player reports in a concurrent map keyed by report id and rewrites the whole set to
 * moderation/reports.yml after each change it makes. Filing a report runs a chain of checks (null
 * ids, enabled flag, self-report, daily limit, cooldown, active duplicate) before storing, saving
 * and alerting staff chat. Assigning, resolving and dismissing act only on active reports, save,
 * then notify staff or the reporter if the reporter is online. Queries filter the same map and
 * sort newest first. loadReports replaces the map from disk, and saveReports writes a snapshot to
 * a temporary file that is then moved over the real one.
 */
package com.cyvivik.core.moderation;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages player reports and moderation
 */
public class ReportManager {

    /**
     * Concurrent map, so queries, saves and cleanup can iterate it while other calls add or remove
     * entries; saveReports serializes exactly what is in it at that moment.
     */
    private final Map<UUID, Report> reports; // reportId -> Report
    private final ModerationStorage storage;
    /**
     * Null when no plugin instance exists at construction, in which case getMessage always returns
     * the built-in fallback templates.
     */
    private final YamlFile messagesFile;
    private final File moderationFolder;
    private final File reportsFile;

    public ReportManager() {
        this(new ModerationStorage());
    }

    public ReportManager(ModerationStorage storage) {
        this.reports = new ConcurrentHashMap<>();
        // A null storage argument is replaced with a freshly constructed default instead of being
        // kept.
        this.storage = storage != null ? storage : new ModerationStorage();
        RunestoneCore core = RunestoneCore.getInstance();
        this.messagesFile = core != null ? new YamlFile(core, "messages.yml") : null;
        if (messagesFile != null) {
            messagesFile.load();
        }

        // The base folder is resolved in order: the configured data folder, then the plugin's own
        // data folder, then a relative plugins path; reports always live at
        // <base>/moderation/reports.yml.
        File configuredFolder = CoreConfig.getDataFolder();
        File baseFolder = configuredFolder != null
                ? configuredFolder
                : (core != null ? core.getDataFolder() : new File("plugins/RunestoneCore"));
        this.moderationFolder = new File(baseFolder, "moderation");
        this.reportsFile = new File(moderationFolder, "reports.yml");
        LogUtil.info("ReportManager initialized");
    }

    
    /**
     * Returns null for every rejection, returns the already stored report for an active duplicate
     * (without saving or notifying), and otherwise returns the newly stored report.
     */
    public Report fileReport(UUID reporterId, UUID reportedId, String reason, String evidence) {
        if (reporterId == null || reportedId == null) {
            LogUtil.warn("Report rejected: reporterId or reportedId is null");
            return null;
        }

        if (!CoreConfig.getBoolean("moderation.reports.enabled", true)) {
            LogUtil.warn("Report creation blocked because moderation.reports.enabled=false");
            return null;
        }
        
        // Prevent self-reporting
        if (reporterId.equals(reportedId)) {
            LogUtil.warn("Player " + reporterId + " tried to report themselves");
            return null;
        }

        String normalizedReason = reason != null ? reason : "No reason specified";

        // Clamped to at least 1, so a configured 0 or negative limit still allows one report per
        // day. Example: with the default 5, a reporter whose last 5 reports all fall inside the
        // past 24 hours is rejected, whatever those reports' statuses are.
        int maxReportsPerDay = Math.max(1, CoreConfig.getInt("moderation.reports.max_reports_per_day", 5));
        int reportsInLastDay = countRecentReportsByReporter(reporterId, 24 * 60 * 60 * 1000L);
        if (reportsInLastDay >= maxReportsPerDay) {
            LogUtil.warn("Report rejected for " + reporterId + ": reached max reports per day (" + maxReportsPerDay + ")");
            return null;
        }

        // Seconds are converted to milliseconds and a negative setting becomes 0, which skips the
        // check. Example: 60 gives 60000 ms; if the reporter's newest report is 45000 ms old,
        // 45000 < 60000 and the report is rejected. A latest timestamp of 0 means no earlier
        // report.
        long cooldownMillis = Math.max(0L, CoreConfig.getLong("moderation.reports.cooldown_seconds", 60L) * 1000L);
        if (cooldownMillis > 0L) {
            long latestTimestamp = getLatestReportTimestamp(reporterId);
            if (latestTimestamp > 0L && System.currentTimeMillis() - latestTimestamp < cooldownMillis) {
                LogUtil.warn("Report rejected for " + reporterId + ": cooldown active");
                return null;
            }
        }
        
        // Prevent duplicate reports (same reporter, same target, same reason)
        for (Report existing : reports.values()) {
            // Only active reports count as duplicates, and reasons are compared
            // case-insensitively, so "Hacking" and "hacking" against the same target match.
            if (existing.getReporterId().equals(reporterId) && 
                existing.getReportedId().equals(reportedId) && 
                existing.getReason().equalsIgnoreCase(normalizedReason) &&
                existing.isActive()) {
                LogUtil.info("Duplicate report ignored: " + reporterId + " -> " + reportedId);
                return existing;
            }
        }
        
        Report report = new Report(reporterId, reportedId, normalizedReason, evidence);
        // The reported player's name is looked up once at filing and may be null; notifications
        // fall back to a fresh lookup in that case.
        report.setReportedName(getName(reportedId, null));
        reports.put(report.getReportId(), report);
        // The report is stored and written to disk before staff are notified.
        saveReports();
        
        // Notify staff of new report
        if (CoreConfig.getBoolean("moderation.reports.notify_staff_on_new", true)) {
            notifyStaffOfNewReport(report);
        }
        
        LogUtil.info("New report filed: " + reporterId + " -> " + reportedId + " (" + normalizedReason + ")");
        return report;
    }

    
    public Report getReport(UUID reportId) {
        return reports.get(reportId);
    }

    
    /**
     * Sorted by timestamp descending, so the newest report comes first; the other query methods
     * use the same order.
     */
    public List<Report> getActiveReports() {
        return reports.values().stream()
                .filter(Report::isActive)
                .sorted((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()))
                .collect(Collectors.toList());
    }

    
    public List<Report> getReportsByReporter(UUID reporterId) {
        return reports.values().stream()
                .filter(r -> r.getReporterId().equals(reporterId))
                .sorted((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()))
                .collect(Collectors.toList());
    }

    
    public List<Report> getReportsAgainstPlayer(UUID reportedId) {
        return reports.values().stream()
                .filter(r -> r.getReportedId().equals(reportedId))
                .sorted((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()))
                .collect(Collectors.toList());
    }

    
    /**
     * staffId must be non-null, since equals is called on it; reports with no assigned staff never
     * match.
     */
    public List<Report> getReportsAssignedTo(UUID staffId) {
        return reports.values().stream()
                .filter(r -> staffId.equals(r.getAssignedStaffId()))
                .sorted((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()))
                .collect(Collectors.toList());
    }

    
    /**
     * A null status yields an immutable empty list rather than a filtered result.
     */
    public List<Report> getReportsByStatus(ReportStatus status) {
        if (status == null) {
            return Collections.emptyList();
        }

        return reports.values().stream()
                .filter(r -> r.getStatus() == status)
                .sorted((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()))
                .collect(Collectors.toList());
    }

    
    /**
     * Returns an unsorted copy, so changing the list does not touch the stored reports.
     */
    public List<Report> getAllReports() {
        return new ArrayList<>(reports.values());
    }

    
    /**
     * Returns false for unknown ids and for reports that are no longer active; a null staffId is
     * shown as "Console" in the staff notice.
     */
    public boolean assignReport(UUID reportId, UUID staffId) {
        Report report = reports.get(reportId);
        if (report == null || !report.isActive()) {
            return false;
        }
        
        report.assignToStaff(staffId);
        saveReports();
        
        // Notify staff
        notifyStaffOfAssignment(report, staffId);
        
        LogUtil.info("Report " + reportId + " assigned to " + staffId);
        return true;
    }

    
    /**
     * Same guard as assignReport; the reporter is told of the outcome only if online when this
     * runs.
     */
    public boolean resolveReport(UUID reportId, UUID staffId, String resolution) {
        Report report = reports.get(reportId);
        if (report == null || !report.isActive()) {
            return false;
        }
        
        report.resolve(staffId, resolution);
        saveReports();
        
        // Notify reporter if online
        notifyReporterOfResolution(report);
        
        LogUtil.info("Report " + reportId + " resolved by " + staffId + ": " + resolution);
        return true;
    }

    
    /**
     * Same guard as resolveReport; after Report.dismiss the reporter, if online, is sent the
     * dismissal lines.
     */
    public boolean dismissReport(UUID reportId, UUID staffId, String reason) {
        Report report = reports.get(reportId);
        if (report == null || !report.isActive()) {
            return false;
        }
        
        report.dismiss(staffId, reason);
        saveReports();
        
        // Notify reporter
        notifyReporterOfDismissal(report);
        
        LogUtil.info("Report " + reportId + " dismissed by " + staffId + ": " + reason);
        return true;
    }

    
    /**
     * Each count is a separate pass over the live map, not one snapshot, so a change made
     * concurrently can leave the numbers out of step with each other.
     */
    public ReportStatistics getStatistics() {
        int total = reports.size();
        int active = (int) reports.values().stream().filter(Report::isActive).count();
        int pending = (int) reports.values().stream().filter(r -> r.getStatus() == ReportStatus.PENDING).count();
        int investigating = (int) reports.values().stream().filter(r -> r.getStatus() == ReportStatus.INVESTIGATING).count();
        int resolved = (int) reports.values().stream().filter(r -> r.getStatus() == ReportStatus.RESOLVED).count();
        int dismissed = (int) reports.values().stream().filter(r -> r.getStatus() == ReportStatus.DISMISSED).count();
        
        return new ReportStatistics(total, active, pending, investigating, resolved, dismissed);
    }

    
    /**
     * Immutable holder for the counts computed in getStatistics.
     */
    public static class ReportStatistics {
        private final int total;
        private final int active;
        private final int pending;
        private final int investigating;
        private final int resolved;
        private final int dismissed;

        public ReportStatistics(int total, int active, int pending, int investigating, int resolved, int dismissed) {
            this.total = total;
            this.active = active;
            this.pending = pending;
            this.investigating = investigating;
            this.resolved = resolved;
            this.dismissed = dismissed;
        }

        public int getTotal() { return total; }
        public int getActive() { return active; }
        public int getPending() { return pending; }
        public int getInvestigating() { return investigating; }
        public int getResolved() { return resolved; }
        public int getDismissed() { return dismissed; }
    }

    
    /**
     * Clears the map first, so a missing file leaves zero reports loaded. Each entry is parsed
     * inside its own try block, so one unreadable report is skipped with a warning while the rest
     * still load.
     */
    public void loadReports() {
        LogUtil.info("Loading reports...");
        reports.clear();

        if (!reportsFile.exists()) {
            LogUtil.info("Reports loaded successfully (0 records)");
            return;
        }

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(reportsFile);
            ConfigurationSection reportsSection = config.getConfigurationSection("reports");

            if (reportsSection != null) {
                for (String key : reportsSection.getKeys(false)) {
                    try {
                        ConfigurationSection reportSection = reportsSection.getConfigurationSection(key);
                        if (reportSection == null) {
                            LogUtil.warn("Skipping report '" + key + "' because it is not a section");
                            continue;
                        }

                        Map<String, Object> reportMap = sectionToDeepMap(reportSection);
                        // The section key is written under both id spellings, overriding any id
                        // stored in the entry, so the loaded report carries the key it was saved
                        // under.
                        reportMap.put("reportId", key);
                        reportMap.put("report_id", key);
                        Report report = Report.fromMap(reportMap);
                        if (report == null || report.getReportId() == null) {
                            LogUtil.warn("Skipping corrupt report '" + key + "'");
                            continue;
                        }

                        reports.put(report.getReportId(), report);
                    } catch (Exception entryEx) {
                        LogUtil.warn("Skipping corrupt report '" + key + "': " + entryEx.getMessage());
                    }
                }
            }

            LogUtil.info("Reports loaded successfully (" + reports.size() + " records)");
        } catch (Exception e) {
            LogUtil.error("Failed to load reports: " + e.getMessage(), e);
        }
    }

    
    /**
     * Errors are logged and never thrown to the caller; the success line is logged only when the
     * file write and move both succeed.
     */
    public void saveReports() {
        LogUtil.info("Saving reports...");

        try {
            // A failed folder creation only warns; the write that follows then fails and is logged
            // by saveYamlConfiguration.
            if (!moderationFolder.exists() && !moderationFolder.mkdirs()) {
                LogUtil.warn("Could not create moderation folder for reports: " + moderationFolder.getPath());
            }

            YamlConfiguration config = new YamlConfiguration();
            ConfigurationSection reportsSection = config.createSection("reports");
            // Copies the map so the loop sees a fixed set even while other calls add or remove
            // reports.
            Map<UUID, Report> snapshot = new HashMap<>(reports);

            for (Map.Entry<UUID, Report> entry : snapshot.entrySet()) {
                Report report = entry.getValue();
                // Each report is written under its own id, falling back to the map key only when
                // the report has none.
                UUID resolvedId = report != null && report.getReportId() != null
                        ? report.getReportId()
                        : entry.getKey();

                if (report == null || resolvedId == null) {
                    continue;
                }

                try {
                    ConfigurationSection reportSection = reportsSection.createSection(resolvedId.toString());
                    for (Map.Entry<String, Object> field : report.toMap().entrySet()) {
                        reportSection.set(field.getKey(), field.getValue());
                    }
                } catch (Exception entryEx) {
                    // A report that fails to serialize is left out of this file while the others
                    // are still written.
                    LogUtil.warn("Skipping report '" + resolvedId + "' during save: " + entryEx.getMessage());
                }
            }

            if (!saveYamlConfiguration(config, reportsFile, "reports data")) {
                return;
            }

            LogUtil.info("Reports saved successfully (" + reports.size() + " records)");
        } catch (Exception e) {
            LogUtil.error("Failed to save reports: " + e.getMessage(), e);
        }
    }

    
    public int cleanupOldReports(int daysToKeep) {
        // The cast to long comes before the multiplication: 30 days is 2,592,000,000 ms, above the
        // int maximum of 2,147,483,647, so int arithmetic would overflow. A daysToKeep of 0 puts
        // the cutoff at the current time.
        long cutoffTime = System.currentTimeMillis() - ((long) daysToKeep * 24 * 60 * 60 * 1000);
        int removed = 0;
        
        Iterator<Report> iterator = reports.values().iterator();
        while (iterator.hasNext()) {
            Report report = iterator.next();
            // Only reports that are no longer active and have a positive resolved timestamp older
            // than the cutoff are removed; active reports are always kept.
            if (!report.isActive() && report.getResolvedTimestamp() > 0 && 
                report.getResolvedTimestamp() < cutoffTime) {
                // Removing through the values-view iterator deletes the entry from the backing map
                // itself.
                iterator.remove();
                removed++;
            }
        }
        
        // The file is rewritten only when at least one report was removed.
        if (removed > 0) {
            saveReports();
            LogUtil.info("Cleaned up " + removed + " old reports");
        }
        
        return removed;
    }

    // Internal helpers
    
    private void notifyStaffOfNewReport(Report report) {
        String reporterName = getName(report.getReporterId(), "Unknown");
        // Prefers the name cached at filing time, then a lookup, then "Unknown".
        String reportedName = report.getReportedName() != null ? report.getReportedName() : getName(report.getReportedId(), "Unknown");

        // Templates are MiniMessage strings read from messages.yml, with this built-in default
        // when the key is missing or blank.
        String template = getMessage("moderation.reports.staff_new", "<gray>[<red>Report</red>] <white><reporter> reported <reported> - Reason: <reason></white>");
        String message = applyReportPlaceholders(template, report, reporterName, reportedName, null);
        sendToStaffChat(message);
    }

    
    private void notifyStaffOfAssignment(Report report, UUID staffId) {
        // A null staff id is shown as "Console".
        String staffName = getName(staffId, "Console");
        String reporterName = getName(report.getReporterId(), "Unknown");
        String reportedName = report.getReportedName() != null ? report.getReportedName() : getName(report.getReportedId(), "Unknown");

        String template = getMessage("moderation.reports.staff_assigned", "<gray>[<red>Report</red>] <white>Report assigned to <staff>: <reporter> -> <reported></white>");
        String message = applyReportPlaceholders(template, report, reporterName, reportedName, staffName);
        sendToStaffChat(message);
    }

    
    private void notifyReporterOfResolution(Report report) {
        // Only an online reporter is told; offline reporters get nothing and no message is kept
        // for later.
        Player reporter = Bukkit.getPlayer(report.getReporterId());
        if (reporter != null) {
            String reportedName = report.getReportedName() != null ? report.getReportedName() : getName(report.getReportedId(), "Unknown");
            String lineOne = getMessage("moderation.reports.reporter_resolved", "<green>Your report against <reported> has been resolved.</green>");
            String lineTwo = getMessage("moderation.reports.reporter_resolution", "<gray>Resolution: <white><resolution></white></gray>");

            // Each line replaces only its own placeholder instead of going through
            // applyReportPlaceholders.
            Messages.sendInfo(reporter, lineOne.replace("<reported>", reportedName));
            Messages.sendInfo(reporter, lineTwo.replace("<resolution>", report.getResolution() != null ? report.getResolution() : "No details provided"));
        }
    }

    
    private void notifyReporterOfDismissal(Report report) {
        Player reporter = Bukkit.getPlayer(report.getReporterId());
        if (reporter != null) {
            String reportedName = report.getReportedName() != null ? report.getReportedName() : getName(report.getReportedId(), "Unknown");
            String lineOne = getMessage("moderation.reports.reporter_dismissed", "<red>Your report against <reported> has been dismissed.</red>");
            // The dismissal reason line reads getResolution, so it shows whatever Report.dismiss
            // stored there.
            String lineTwo = getMessage("moderation.reports.reporter_dismiss_reason", "<gray>Reason: <white><resolution></white></gray>");

            Messages.sendInfo(reporter, lineOne.replace("<reported>", reportedName));
            Messages.sendInfo(reporter, lineTwo.replace("<resolution>", report.getResolution() != null ? report.getResolution() : "No details provided"));
        }
    }

    
    private int countRecentReportsByReporter(UUID reporterId, long windowMillis) {
        if (reporterId == null) {
            return 0;
        }
        // Counts reports whose timestamp is at or after the cutoff; a negative window is treated
        // as 0.
        long cutoff = System.currentTimeMillis() - Math.max(0L, windowMillis);
        return (int) reports.values().stream()
                .filter(report -> reporterId.equals(report.getReporterId()))
                .filter(report -> report.getTimestamp() >= cutoff)
                .count();
    }

    /**
     * Returns 0 when the reporter has no reports, which fileReport reads as no cooldown running.
     */
    private long getLatestReportTimestamp(UUID reporterId) {
        return reports.values().stream()
                .filter(report -> reporterId.equals(report.getReporterId()))
                .mapToLong(Report::getTimestamp)
                .max()
                .orElse(0L);
    }

    private String getName(UUID playerId, String fallback) {
        if (playerId == null) {
            return fallback;
        }

        // The offline-player name can be null for a player the server has never seen, hence the
        // fallback.
        String name = Bukkit.getOfflinePlayer(playerId).getName();
        return name != null ? name : fallback;
    }

    /**
     * Every occurrence of each placeholder is replaced literally, and null values become fixed
     * fallback text. Reason and resolution are passed through MiniMessage escapeTags, so a reason
     * typed as "<bold>spam" shows as text instead of formatting; player names are inserted as they
     * are.
     */
    private String applyReportPlaceholders(String template, Report report, String reporterName, String reportedName, String staffName) {
        String safeTemplate = template != null ? template : "";
        return safeTemplate
                .replace("<report_id>", report.getReportId() != null ? report.getReportId().toString() : "unknown")
                .replace("<reporter>", reporterName != null ? reporterName : "Unknown")
                .replace("<reported>", reportedName != null ? reportedName : "Unknown")
                .replace("<staff>", staffName != null ? staffName : "Unknown")
                .replace("<reason>", report.getReason() != null ? MiniMessage.miniMessage().escapeTags(report.getReason()) : "No reason specified")
                .replace("<resolution>", report.getResolution() != null ? MiniMessage.miniMessage().escapeTags(report.getResolution()) : "No details provided");
    }

    private String getMessage(String key, String fallback) {
        if (messagesFile == null) {
            return fallback;
        }

        // Keys are read under the "messages." prefix; a missing, empty or whitespace-only value
        // falls back to the built-in template.
        String value = messagesFile.getConfig().getString("messages." + key, fallback);
        return value != null && !value.isBlank() ? value : fallback;
    }

    /**
     * With no moderation manager or staff chat available, the notice goes only to the log as a
     * warning.
     */
    private void sendToStaffChat(String message) {
        ModerationManager moderationManager = ModerationManager.getInstance();
        if (moderationManager != null && moderationManager.getStaffChatManager() != null) {
            moderationManager.getStaffChatManager().sendSystemMessage(message);
            return;
        }

        LogUtil.warn("Staff chat manager unavailable for report notification: " + message);
    }

    /**
     * Writes to "<name>.tmp" next to the target, then moves it over the target so readers never
     * see a half-written file. An atomic move is tried first and a plain replacing move is used if
     * that throws. Returns false and logs on failure.
     */
    private boolean saveYamlConfiguration(YamlConfiguration config, File target, String contextName) {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LogUtil.warn("Could not create parent directory for " + contextName + ": " + parent.getPath());
        }

        File tempFile = new File(parent != null ? parent : moderationFolder, target.getName() + ".tmp");
        try {
            config.save(tempFile);
            Path tempPath = tempFile.toPath();
            Path targetPath = target.toPath();
            try {
                Files.move(tempPath, targetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                Files.move(tempPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            LogUtil.error("Failed to save " + contextName + ": " + e.getMessage(), e);
            return false;
        } finally {
            // After a successful move the temp file no longer exists, so this deletes only the
            // file a failed save left behind.
            if (tempFile.exists() && !tempFile.equals(target) && !tempFile.delete()) {
                LogUtil.debug("Could not delete temporary file: " + tempFile.getPath());
            }
        }
    }

    /**
     * Converts nested sections into plain HashMaps by recursion, since getKeys(false) returns only
     * the top-level keys; Report.fromMap then receives ordinary maps instead of configuration
     * sections.
     */
    private static Map<String, Object> sectionToDeepMap(ConfigurationSection section) {
        Map<String, Object> map = new HashMap<>();
        if (section == null) {
            return map;
        }

        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof ConfigurationSection childSection) {
                map.put(key, sectionToDeepMap(childSection));
            } else {
                map.put(key, value);
            }
        }

        return map;
    }
}
