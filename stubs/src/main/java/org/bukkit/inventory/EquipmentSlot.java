// Stand-in: Bukkit EquipmentSlot (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY }
