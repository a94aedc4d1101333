/*
 * Sources competing for a player's action bar, each with configured priority.
 */
package com.cyvivik.core.ui;

public enum ActionBarChannel {
    RESOURCE,
    XP_GAIN,
    INFO,
    ERROR
}
