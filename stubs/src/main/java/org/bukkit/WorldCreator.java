// Stand-in: Bukkit WorldCreator (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

/** Options for creating a world. */
public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;
    private boolean structures = true;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public WorldCreator environment(World.Environment env) { this.environment = env; return this; }
    public World.Environment environment() { return environment; }
    public WorldCreator type(WorldType type) { this.type = type; return this; }
    public WorldType type() { return type; }
    /**
     * Stored, but this stub's world creation ignores it, whereas Bukkit honours it.
     */
    public WorldCreator generateStructures(boolean value) { this.structures = value; return this; }
    public boolean generateStructures() { return structures; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
