package com.cyvivik.core.lifecycle;

/**
 * Interface for core subsystems that need lifecycle management.
 */
public interface CoreSubsystem {
    
    /**
     * Initialize the subsystem.
     */
    void init();
    
    /**
     * Gracefully shutdown the subsystem.
     */
    void shutdown();
    
    /**
     * Get the name of this subsystem for logging purposes.
     * @return The subsystem name
     */
    String getName();
}
