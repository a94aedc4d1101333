package com.cyvivik.core.holograms;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * One stored hologram, as kept in holograms.yml: its id, type, position (by world name), the
 * lines of a STATIC hologram, the definition key of a LEADERBOARD one and the owner's UUID text
 * ("" for an admin hologram).
 *
 * x and z hold the block column; HologramManager adds 0.5 to centre the text on it. y is kept
 * exactly, so a hologram can float at head height.
 */
public class Hologram {

    private String id;
    private HologramType type;
    private String world;
    private double x;
    private double y;
    private double z;
    private List<String> lines = new ArrayList<>();
    private String owner;
    private String leaderboardKey;

    /**
     * An empty hologram, filled in by the setters when read from storage.
     */
    public Hologram() {
    }

    public Hologram(String id, HologramType type, Location loc) {
        this.id = id;
        this.type = type;
        moveTo(loc);
    }

    /**
     * Sets the position to the given location: its world, block column and exact height.
     */
    public void moveTo(Location loc) {
        this.world = loc.getWorld().getName();
        this.x = loc.getBlockX();
        this.y = loc.getY();
        this.z = loc.getBlockZ();
    }

    /**
     * The stored position, or null when its world is not loaded.
     */
    public Location toLocation() {
        World w = Bukkit.getWorld(world);
        if (w == null) return null;
        return new Location(w, x, y, z);
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public HologramType getType() { return type; }

    public void setType(HologramType type) { this.type = type; }

    public String getWorld() { return world; }

    public void setWorld(String world) { this.world = world; }

    public double getX() { return x; }

    public void setX(double x) { this.x = x; }

    public double getY() { return y; }

    public void setY(double y) { this.y = y; }

    public double getZ() { return z; }

    public void setZ(double z) { this.z = z; }

    public List<String> getLines() { return lines; }

    public void setLines(List<String> lines) { this.lines = lines; }

    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner; }

    public String getLeaderboardKey() { return leaderboardKey; }

    public void setLeaderboardKey(String leaderboardKey) { this.leaderboardKey = leaderboardKey; }
}
