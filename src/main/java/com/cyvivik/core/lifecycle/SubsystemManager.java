package com.cyvivik.core.lifecycle;

import com.cyvivik.core.logging.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages initialization and shutdown of core subsystems.
 * Ensures proper lifecycle ordering and graceful cleanup.
 */
public class SubsystemManager {
    
    /**
     * Insertion-ordered set: iteration order fixes init order, and a duplicate is rejected by
     * register().
     */
    private final Set<CoreSubsystem> subsystems;
    private boolean initialized = false;
    
    /**
     * Create a new subsystem manager.
     */
    public SubsystemManager() {
        // Deterministic order: registration order
        this.subsystems = new LinkedHashSet<>();
    }
    
    /**
     * Register a subsystem for lifecycle management.
     * @param subsystem The subsystem to register
     * @throws IllegalArgumentException If subsystem is null or already registered
     */
    public void register(CoreSubsystem subsystem) {
        if (subsystem == null) {
            throw new IllegalArgumentException("Subsystem cannot be null");
        }
        if (subsystems.contains(subsystem)) {
            throw new IllegalArgumentException("Subsystem '" + subsystem.getName() + "' is already registered");
        }
        
        subsystems.add(subsystem);
        LogUtil.info("Registered subsystem: " + subsystem.getName());
    }
    
    /**
     * Initialize all registered subsystems in registration order.
     * If any subsystem fails to initialize, all previously initialized
     * subsystems will be shutdown and an exception will be thrown.
     * @throws RuntimeException If any subsystem fails to initialize
     */
    public void initAll() {
        // A second call is ignored with a warning instead of re-running init on every subsystem.
        if (initialized) {
            LogUtil.warn("SubsystemManager is already initialized");
            return;
        }
        
        LogUtil.info("Starting subsystem initialization");
        
        for (CoreSubsystem subsystem : subsystems) {
            try {
                LogUtil.info("Initializing subsystem: " + subsystem.getName());
                subsystem.init();
                LogUtil.info("Successfully initialized subsystem: " + subsystem.getName());
            } catch (Exception e) {
                LogUtil.error("Failed to initialize subsystem '" + subsystem.getName() + "': " + e.getMessage());
                
                // Shutdown all previously initialized subsystems
                try {
                    // Only subsystems before the failing one are shut down; the failing one's own
                    // shutdown() is not called, so its init() must clean up after a partial start.
                    shutdownInitialized(subsystem);
                } catch (Exception shutdownException) {
                    LogUtil.error("Error during emergency shutdown: " + shutdownException.getMessage());
                }
                
                // After a failure initialized stays false, so shutdownAll() does nothing and
                // initAll() may be retried from the first subsystem.
                throw new RuntimeException("Subsystem initialization failed for '" + subsystem.getName() + "'", e);
            }
        }
        
        initialized = true;
        LogUtil.info("All subsystems initialized successfully");
    }
    
    /**
     * Shutdown all subsystems in reverse registration order.
     * Errors during shutdown are logged but do not prevent other subsystems from shutting down.
     */
    public void shutdownAll() {
        // Skipped when initAll() never completed; cleanup after a failed init is handled by
        // shutdownInitialized().
        if (!initialized) {
            return;
        }
        
        LogUtil.info("Starting subsystem shutdown");
        
        // Shutdown in reverse order of registration
        List<CoreSubsystem> reversedSubsystems = new ArrayList<>(subsystems);
        // Reverse order so each subsystem shuts down before the ones registered ahead of it.
        Collections.reverse(reversedSubsystems);
        
        for (CoreSubsystem subsystem : reversedSubsystems) {
            try {
                LogUtil.info("Shutting down subsystem: " + subsystem.getName());
                subsystem.shutdown();
                LogUtil.info("Successfully shutdown subsystem: " + subsystem.getName());
            } catch (Exception e) {
                LogUtil.error("Error shutting down subsystem '" + subsystem.getName() + "': " + e.getMessage());
                // Continue with other subsystems despite errors
            }
        }
        
        // Cleared even if some shutdowns threw, allowing initAll() to run again.
        initialized = false;
        LogUtil.info("All subsystems shutdown completed");
    }
    
    /**
     * Check if the subsystem manager has been initialized.
     * @return true if initAll() has been called and completed successfully
     */
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Get the number of registered subsystems.
     * @return The count of registered subsystems
     */
    public int getSubsystemCount() {
        return subsystems.size();
    }
    
    /**
     * Shutdown only the subsystems that have been initialized up to the failed one.
     * @param failedSubsystem The subsystem that failed to initialize
     */
    private void shutdownInitialized(CoreSubsystem failedSubsystem) {
        // Relies on equals() to find the failed entry; if it is not in the set, every registered
        // subsystem is shut down.
        List<CoreSubsystem> alreadyInitialized = new ArrayList<>();
        
        // Find all subsystems that come before the failed one
        for (CoreSubsystem subsystem : subsystems) {
            if (subsystem.equals(failedSubsystem)) {
                break;
            }
            alreadyInitialized.add(subsystem);
        }
        
        // Shutdown in reverse order
        Collections.reverse(alreadyInitialized);
        for (CoreSubsystem subsystem : alreadyInitialized) {
            try {
                subsystem.shutdown();
                LogUtil.info("Emergency shutdown completed for: " + subsystem.getName());
            } catch (Exception e) {
                LogUtil.error("Emergency shutdown failed for '" + subsystem.getName() + "': " + e.getMessage());
            }
        }
    }
}
