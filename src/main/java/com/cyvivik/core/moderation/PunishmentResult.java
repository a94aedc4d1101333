/*
 * Carries the outcome of issuing a punishment: the Punishment constructor marks success with a
 * fixed message, and the String constructor marks failure with that message and a null punishment,
 * so check isSuccess first.
 */
package com.cyvivik.core.moderation;

/**
 * Represents the result of a punishment operation.
 */
public class PunishmentResult {
    
    private final boolean success;
    private final String message;
    private final Punishment punishment;
    
    public PunishmentResult(Punishment punishment) {
        this.success = true;
        this.punishment = punishment;
        this.message = "Punishment issued successfully";
    }
    
    public PunishmentResult(String errorMessage) {
        this.success = false;
        this.punishment = null;
        this.message = errorMessage;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public String getMessage() {
        return message;
    }
    
    public Punishment getPunishment() {
        return punishment;
    }
}
