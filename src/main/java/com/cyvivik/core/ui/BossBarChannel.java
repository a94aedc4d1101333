/*
 * Boss bar slots per player: one resource bar, two mob health bars.
 */
package com.cyvivik.core.ui;

public enum BossBarChannel {
    RESOURCE_MANA,
    MOBHEALTH_1,
    MOBHEALTH_2;

    public boolean isResource() { return this == RESOURCE_MANA; }
    public boolean isMobHealth() { return this == MOBHEALTH_1 || this == MOBHEALTH_2; }
}
