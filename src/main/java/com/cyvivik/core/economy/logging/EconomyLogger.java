package com.cyvivik.core.economy.logging;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.economy.EconomyConfig;
import com.cyvivik.core.economy.Transaction;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Economy transaction logger.
 * Handles file-based logging with daily rotation.
 */
public class EconomyLogger {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FILE_TS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final RunestoneCore plugin;
    private final EconomyConfig config;
    private final Path logDirectory;
    private boolean enabled;

    public EconomyLogger(RunestoneCore plugin, EconomyConfig config) {
        this.plugin = plugin;
        this.config = config;
        // The folder is fixed at logs/economy under the plugin data folder and is not read from
        // configuration.
        this.logDirectory = Paths.get(plugin.getDataFolder().getPath(), "logs", "economy");
        this.enabled = config.isLogTransactions();
        
        initializeLoggingDirectory();
    }

    /**
     * Initializes the logging directory structure.
     */
    private void initializeLoggingDirectory() {
        try {
            Files.createDirectories(logDirectory);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create economy log directory", e);
        }
    }

    /**
     * Logs a transaction to file system.
     * @param transaction The transaction to log
     */
    public void logTransaction(Transaction transaction) {
        if (!enabled || transaction == null) {
            return;
        }

        String logEntry = createLogEntry(transaction);
        // The file write happens on the calling thread.
        writeToFile(getCurrentLogFile(), logEntry);

        // Also log to console for immediate visibility
        plugin.getLogger().info("[ECONOMY] " + createConsoleLogEntry(transaction));
    }

    /**
     * Creates a formatted log entry.
     * @param transaction The transaction to format
     * @return Formatted log entry
     */
    private String createLogEntry(Transaction transaction) {
        StringBuilder sb = new StringBuilder();
        sb.append(TIMESTAMP_FORMAT.format(LocalDateTime.now())).append("|");
        sb.append(transaction.getTransactionId().toString()).append("|");
        sb.append(transaction.getType().name()).append("|");
        // playerId is required; a null value throws here, while the target is written as "NULL".
        sb.append(transaction.getPlayerId().toString()).append("|");
        
        if (transaction.getTargetPlayerId() != null) {
            sb.append(transaction.getTargetPlayerId().toString()).append("|");
        } else {
            sb.append("NULL|");
        }
        
        // toPlainString avoids exponent notation, so large or small amounts stay readable in the
        // file.
        sb.append(transaction.getAmount().toPlainString()).append("|");
        sb.append(transaction.getBalanceBefore().toPlainString()).append("|");
        sb.append(transaction.getBalanceAfter().toPlainString()).append("|");
        sb.append(sanitizeString(transaction.getIssuer())).append("|");
        sb.append(sanitizeString(transaction.getReason()));
        
        return sb.toString();
    }

    /**
     * Creates a console-friendly log entry.
     * @param transaction The transaction to format
     * @return Console-friendly log entry
     */
    private String createConsoleLogEntry(Transaction transaction) {
        StringBuilder sb = new StringBuilder();
        sb.append(transaction.getType().getDisplayName()).append(" | ");
        // Only the first 8 characters of the UUID are shown, which is its first hyphen-separated
        // group.
        sb.append("Player: ").append(transaction.getPlayerId().toString().substring(0, 8)).append("... | ");
        sb.append("Amount: ").append(transaction.getAmount().toPlainString());
        
        if (transaction.isTransfer()) {
            // isTransfer is assumed to mean a target is set; without one this line throws.
            sb.append(" | To: ").append(transaction.getTargetPlayerId().toString().substring(0, 8)).append("...");
        }
        
        return sb.toString();
    }

    /**
     * Gets the current log file path.
     * @return Path to current log file
     */
    private Path getCurrentLogFile() {
        String dateStr = LocalDate.now().format(DATE_FORMAT);
        String fileName = "transactions-" + dateStr + ".log";
        return logDirectory.resolve(fileName);
    }

    /**
     * Writes a log entry to file.
     * @param logFile The log file to write to
     * @param entry The log entry to write
     */
    private void writeToFile(Path logFile, String entry) {
        try {
            // Rotate if needed
            checkAndRotate(logFile);
            
            try (FileWriter writer = new FileWriter(logFile.toFile(), true)) {
                writer.write(entry);
                writer.write(System.lineSeparator());
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to write to economy log file: " + logFile, e);
        }
    }

    /**
     * Sanitizes strings for log format (escapes pipe and line break characters).
     * @param input The string to sanitize
     * @return Sanitized string
     */
    private String sanitizeString(String input) {
        if (input == null) {
            return "";
        }
        // The pipe is the field separator, so escaping it and line breaks keeps each transaction
        // on one line with a fixed number of fields. Backslashes are not escaped.
        return input.replace("|", "\\|")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r");
    }

    /**
     * Deletes old log files based on retention settings.
     */
    public void rotateLogs() {
        if (!enabled) {
            return;
        }

        try {
            int retentionDays = ConfigManager.getInt("economy.logging.retention_days", 30);
            // Negative retention is treated as zero. Example: 30 days sets the cutoff
            // 2,592,000,000 ms before now.
            long cutoffMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Math.max(retentionDays, 0));

            File dir = logDirectory.toFile();
            // The filter also matches size-rotated files such as transactions-DATE-TIME.log, so
            // those age out the same way.
            File[] candidates = dir.listFiles((d, name) -> name.startsWith("transactions-") && name.endsWith(".log"));
            // listFiles returns null when the folder is missing or unreadable.
            if (candidates == null) return;

            for (File f : candidates) {
                // Age comes from last modification time, not the date in the file name.
                if (f.lastModified() < cutoffMillis) {
                    try {
                        Files.deleteIfExists(f.toPath());
                    } catch (IOException ioe) {
                        plugin.getLogger().log(Level.WARNING, "Failed to delete old economy log: " + f.getName(), ioe);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error during log rotation", e);
        }
    }

    /**
     * Enables or disables logging.
     * @param enabled Whether logging should be enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Gets whether logging is enabled.
     * @return true if logging is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reloads the logger configuration.
     */
    public void reload() {
        this.enabled = config.isLogTransactions();
    }

    /**
     * Gets the log directory path.
     * @return Path to log directory
     */
    public Path getLogDirectory() {
        return logDirectory;
    }

    /**
     * Rotates a file by size if enabled and threshold exceeded.
     */
    private void checkAndRotate(Path logFile) throws IOException {
        boolean rotateBySize = ConfigManager.getBoolean("economy.logging.rotate_by_size", true);
        if (!rotateBySize) return;

        long maxMb = ConfigManager.getInt("economy.logging.max_file_size_mb", 10);
        // At least 1 MB is enforced. Example: the default 10 gives 10,485,760 bytes.
        long maxBytes = Math.max(1, maxMb) * 1024L * 1024L;

        File file = logFile.toFile();
        if (!file.exists()) return;
        if (file.length() >= maxBytes) {
            String base = "transactions-" + LocalDate.now().format(DATE_FORMAT);
            String ts = LocalDateTime.now(ZoneId.systemDefault()).format(FILE_TS_FORMAT);
            File rotated = new File(file.getParentFile(), base + "-" + ts + ".log");
            // After renaming, the next write's FileWriter creates a fresh file under the dated
            // name.
            boolean ok = file.renameTo(rotated);
            if (!ok) {
                // Retry with a unique name
                rotated = new File(file.getParentFile(), base + "-" + ts + "-" + System.nanoTime() + ".log");
                file.renameTo(rotated);
            }
            plugin.getLogger().info("Economy log rotated due to size: " + rotated.getName());
        }
    }
}
