/*
 * Kinds of player resource; mana is the only one.
 */
package com.cyvivik.core.resources;

public enum ResourceType {
    MANA
}
