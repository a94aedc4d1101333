// Stand-in: Bukkit Damageable item meta (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory.meta;

/** Wear on a tool or armour piece. */
public interface Damageable extends ItemMeta {
    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);
}
