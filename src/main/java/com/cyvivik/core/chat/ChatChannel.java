package com.cyvivik.core.chat;

/**
 * Available chat channels.
 */
public enum ChatChannel {
    /**
     * Declaration order is also the ordinal order; GLOBAL is the fallback channel when no
     * preference is stored.
     */
    GLOBAL,
    LOCAL,
    PARTY,
    STAFF
}
