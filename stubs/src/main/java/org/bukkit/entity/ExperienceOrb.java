// Stand-in: Bukkit ExperienceOrb (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import org.bukkit.Location;

/** An experience orb. */
public class ExperienceOrb extends Entity {
    public ExperienceOrb(Location location) { super(null, EntityType.EXPERIENCE_ORB, location); }
}
