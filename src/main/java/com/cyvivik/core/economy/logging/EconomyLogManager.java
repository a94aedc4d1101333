/*
 * Moves economy log writing off the calling thread. log() filters each entry by config switches
 * and offers it to a bounded queue, and one daemon thread takes entries and appends each one to a
 * per-day file in the configured folder. init() must run first, because log() drops entries while
 * not running and writeEntry needs logFolder. shutdown() clears the running flag, drains the queue
 * on the caller's thread, then interrupts the writer and waits up to five seconds for it. Entries
 * that cannot be queued or written are reported through LogUtil.
 */
package com.cyvivik.core.economy.logging;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.logging.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Static manager for economy transaction logging.
 * Uses queue-based async writing to prevent blocking economy operations.
 */
public class EconomyLogManager {
    
    /**
     * Capacity is 1000; log() uses offer(), which fails rather than blocks when the queue is full,
     * so callers never wait on disk I/O.
     */
    private static final BlockingQueue<EconomyLogEntry> logQueue = new LinkedBlockingQueue<>(1000);
    /**
     * Volatile so the writer loop and log() on other threads see the change made by init() or
     * shutdown() without locking.
     */
    private static volatile boolean running = false;
    private static Thread writerThread;
    private static File logFolder;
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    
    private EconomyLogManager() {
        // Private constructor for utility class
    }
    
    /**
     * Initialize the economy logging system.
     */
    public static void init() {
        // Once running, a repeated init() returns here and keeps the existing writer thread and
        // folder.
        if (running) {
            return;
        }
        
        String folderPath = ConfigManager.getString("economy.logging.folder", "logs/economy");
        // The configured path is resolved against the plugin data folder; the default gives
        // logs/economy inside it.
        logFolder = new File(RunestoneCore.getInstance().getDataFolder(), folderPath);
        
        if (!logFolder.exists()) {
            // The mkdirs result is not checked; a folder that cannot be made shows up later as
            // error messages from writeEntry.
            logFolder.mkdirs();
        }
        
        // Set before the thread starts so the loop's while (running) test passes on its first
        // check.
        running = true;
        startWriterThread();
        
        LogUtil.info("Economy Logging System initialized");
    }
    
    /**
     * Start the background writer thread that processes the log queue.
     */
    private static void startWriterThread() {
        writerThread = new Thread(() -> {
            while (running) {
                try {
                    // Blocks until an entry arrives; during shutdown the interrupt wakes it and
                    // the InterruptedException branch ends the loop.
                    EconomyLogEntry entry = logQueue.take();
                    // After this entry, processBatch drains whatever else is already queued before
                    // the loop blocks again.
                    writeEntry(entry);
                    
                    // Process any pending entries in batch
                    processBatch();
                    
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag and breaking ends the thread; this is how
                    // shutdown stops a writer that is waiting in take().
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Other failures are logged and the loop continues, so one bad entry does not
                    // stop the writer.
                    LogUtil.error("Error in economy log writer: " + e.getMessage());
                }
            }
        }, "EconomyLogWriter");
        
        // Daemon, so a writer waiting in take() does not keep the JVM alive if shutdown is never
        // called.
        writerThread.setDaemon(true);
        writerThread.start();
    }
    
    /**
     * Drain the queue in batches for efficiency.
     */
    private static void processBatch() {
        try {
            EconomyLogEntry entry;
            // poll() returns null instead of waiting, so the drain ends as soon as the queue is
            // empty.
            while ((entry = logQueue.poll()) != null) {
                writeEntry(entry);
            }
        } catch (Exception e) {
            LogUtil.error("Error processing log batch: " + e.getMessage());
        }
    }
    
    /**
     * Queue a log entry for async writing.
     * Safe to call from any thread.
     * 
     * @param entry The economy log entry to queue
     */
    public static void log(EconomyLogEntry entry) {
        // Filtering runs before the running check, so entries in disabled categories are dropped
        // without the not-initialized warning.
        if (!shouldLog(entry)) return;

        if (!running) {
            LogUtil.warn("Economy logging not initialized - entry not logged");
            return;
        }
        
        try {
            if (!logQueue.offer(entry)) {
                LogUtil.error("Economy log queue full - dropping entry: " + entry.toString());
            }
        } catch (Exception e) {
            LogUtil.error("Failed to queue log entry: " + e.getMessage());
        }
    }

    /** Category gating based on config and type/source heuristics. */
    private static boolean shouldLog(EconomyLogEntry entry) {
        if (entry == null) return false;
        if (!ConfigManager.getBoolean("economy.logging.enabled", true)) return false;

        // Matching ignores case; a null type becomes empty and reaches the default branch. For
        // example, type bank_deposit with source Bank:Interest:daily is governed by log_interest.
        String type = entry.getType() == null ? "" : entry.getType().toUpperCase();
        String source = entry.getSource() == null ? "" : entry.getSource().toLowerCase();

        switch (type) {
            case "TRANSFER":
                return ConfigManager.getBoolean("economy.logging.log_transfers", true);
            case "ADMIN_GRANT":
            case "ADMIN_SET":
            case "ADMIN_TAKE":
                return ConfigManager.getBoolean("economy.logging.log_admin_actions", true);
            case "INTEREST":
                return ConfigManager.getBoolean("economy.logging.log_interest", true);
            case "AUCTION_PURCHASE":
            case "AUCTION_SALE":
            case "AUCTION_LISTING_FEE":
                return ConfigManager.getBoolean("economy.logging.log_auction", true);
            case "EXCHANGE_WITHDRAW":
            case "EXCHANGE_DEPOSIT":
            case "EXCHANGE_FEE":
                return ConfigManager.getBoolean("economy.logging.log_exchange", true);
            case "TAX_COLLECTION":
                return ConfigManager.getBoolean("economy.logging.log_taxes", true);
            case "VAULT_DEPOSIT":
            case "VAULT_WITHDRAW":
            case "VAULT_TRANSFER":
                return ConfigManager.getBoolean("economy.logging.log_vault", true);
            case "BANK_DEPOSIT":
                // Interest paid as a BANK_DEPOSIT follows the log_interest switch, not log_bank.
                if (source.startsWith("bank:interest")) {
                    return ConfigManager.getBoolean("economy.logging.log_interest", true);
                }
                return ConfigManager.getBoolean("economy.logging.log_bank", true);
            case "BANK_WITHDRAW":
                return ConfigManager.getBoolean("economy.logging.log_bank", true);
            // Unlisted types are classified by source in this order; for example, type SHOP with
            // source auction:42 uses log_auction, and any source that matches none of these is
            // logged.
            default:
                // Fallbacks based on source
                if (source.startsWith("auction")) return ConfigManager.getBoolean("economy.logging.log_auction", true);
                if (source.startsWith("exchange")) return ConfigManager.getBoolean("economy.logging.log_exchange", true);
                if (source.contains("tax")) return ConfigManager.getBoolean("economy.logging.log_taxes", true);
                if (source.startsWith("bank:interest")) return ConfigManager.getBoolean("economy.logging.log_interest", true);
                return true;
        }
    }
    
    /**
     * Write a log entry to file.
     * Called only from writer thread.
     */
    private static void writeEntry(EconomyLogEntry entry) {
        // Get or create log file for current date
        LocalDate today = LocalDate.now();
        // The date is taken when the entry is written, not from its timestamp, so an entry queued
        // before midnight but written after it goes to the next day's file.
        String fileName = today.format(DATE_FORMAT) + ".log";
        File logFile = new File(logFolder, fileName);
        
        // Open file in append mode
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.write(entry.toString());
            writer.newLine();
        } catch (IOException e) {
            LogUtil.error("Failed to write economy log entry: " + e.getMessage());
        }
    }
    
    /**
     * Force flush all pending log entries.
     */
    public static void flush() {
        try {
            processBatch();
        } catch (Exception e) {
            LogUtil.error("Error flushing economy logs: " + e.getMessage());
        }
    }
    
    /**
     * Shutdown the economy logging system.
     * Flushes remaining entries and stops the writer thread.
     */
    public static void shutdown() {
        if (!running) {
            return;
        }
        
        // Cleared first so log() rejects new entries and the writer loop stops after its current
        // pass.
        running = false;
        
        // Flush any remaining entries
        flush();
        
        // Stop writer thread
        if (writerThread != null && writerThread.isAlive()) {
            try {
                // The interrupt wakes a writer waiting in take(); join waits at most 5000 ms and
                // then returns whether or not the thread has ended.
                writerThread.interrupt();
                writerThread.join(5000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status so code further up can still see it.
                Thread.currentThread().interrupt();
            }
        }
        
        LogUtil.info("Economy Logging System shut down");
    }
    
    /**
     * Get the log folder.
     */
    public static File getLogFolder() {
        return logFolder;
    }
    
    /**
     * Check if the logging system is running.
     */
    public static boolean isRunning() {
        return running;
    }
}
