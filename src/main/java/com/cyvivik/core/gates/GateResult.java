package com.cyvivik.core.gates;

/**
 * Outcome of a context gate check: allowed, or refused with an optional MiniMessage text for the
 * player.
 */
public final class GateResult {

    /**
     * One shared instance, because an allowed result carries no message.
     */
    private static final GateResult ALLOWED = new GateResult(true, null);

    private final boolean allowed;
    private final String message;

    private GateResult(boolean allowed, String message) {
        this.allowed = allowed;
        this.message = message;
    }

    public static GateResult allow() {
        return ALLOWED;
    }

    /**
     * A null or blank message refuses silently.
     */
    public static GateResult deny(String message) {
        // A blank message becomes null, so callers only need to test for null.
        return new GateResult(false, message == null || message.isBlank() ? null : message);
    }

    public boolean isAllowed() {
        return allowed;
    }

    /**
     * MiniMessage text to show the player; null when there is nothing to say.
     */
    public String getMessage() {
        return message;
    }
}
