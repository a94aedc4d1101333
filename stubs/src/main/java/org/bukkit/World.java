// Stand-in: Bukkit World (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * An in-memory flat world: stone up to y=62, grass at y=63, air above, unless a block was set.
 * Holds its entities, time, weather and game rules.
 */
public class World {
    /** The dimension of a world. */
    public enum Environment { NORMAL, NETHER, THE_END }

    public static final int GROUND_Y = 63;

    private final Server server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final WorldType type;
    private final Map<Long, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<GameRules, Object> rules = new EnumMap<>(GameRules.class);
    private Location spawn;
    private long fullTime;
    private boolean storm;
    private boolean thundering;
    private int weatherDuration;
    private int clearWeatherDuration;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean spawnMonsters = true;
    private boolean spawnAnimals = true;

    public World(Server server, String name, Environment environment, WorldType type) {
        this.server = server;
        this.name = name;
        // The UID is derived from the world name, so two worlds with the same name always get the
        // same UID, unlike the real server, which keeps a random UID saved with the world.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.environment = environment == null ? Environment.NORMAL : environment;
        this.type = type == null ? WorldType.NORMAL : type;
        this.spawn = new Location(this, 0.5, GROUND_Y + 1, 0.5);
        for (GameRules r : GameRules.values()) rules.put(r, Boolean.TRUE);
    }

    public Server getServer() { return server; }
    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public WorldType getWorldType() { return type; }
    /**
     * Both heights are fixed for every environment in this stub, whereas on the real server they
     * depend on the dimension; the Nether, for example, runs from 0 to 256.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    // ------------------------------------------------------------------ blocks

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | ((long) y & 0xFFF);
    }

    public Material getTypeAt(int x, int y, int z) {
        Material set = blocks.get(key(x, y, z));
        if (set != null) return set;
        if (y < getMinHeight()) return Material.VOID_AIR;
        if (y < GROUND_Y) return Material.STONE;
        return y == GROUND_Y ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setTypeAt(int x, int y, int z, Material material) {
        blocks.put(key(x, y, z), material);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location loc) { return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            if (!getTypeAt(x, y, z).isAir()) return y;
        }
        return getMinHeight();
    }

    public int getHighestBlockYAt(Location loc) { return getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ()); }

    public Biome getBiome(Location loc) { return getBiome(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }

    /**
     * The biome depends only on the environment here, with the same biome at every position,
     * whereas the real server reports the biome generated at that block.
     */
    public Biome getBiome(int x, int y, int z) {
        return switch (environment) {
            case NETHER -> Biome.NETHER_WASTES;
            case THE_END -> Biome.THE_END;
            default -> Biome.PLAINS;
        };
    }

    public Chunk getChunkAt(int cx, int cz) { return new Chunk(this, cx, cz); }
    /**
     * Every chunk counts as loaded in this stub, unlike the real server, which answers whether
     * that chunk is currently loaded.
     */
    public boolean isChunkLoaded(int cx, int cz) { return true; }

    // ------------------------------------------------------------------ spawn, time, weather, rules

    public Location getSpawnLocation() { return spawn.clone(); }

    public boolean setSpawnLocation(Location loc) {
        spawn = new Location(this, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        return true;
    }

    public long getTime() { return fullTime % 24000L; }
    public void setTime(long time) { fullTime = fullTime - getTime() + Math.floorMod(time, 24000L); }
    public long getFullTime() { return fullTime; }
    public void setFullTime(long time) { fullTime = time; }

    public boolean hasStorm() { return storm; }
    public void setStorm(boolean value) { storm = value; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean value) { thundering = value; }
    public boolean isClearWeather() { return !storm && !thundering; }
    public int getWeatherDuration() { return weatherDuration; }
    public void setWeatherDuration(int ticks) { weatherDuration = ticks; }
    public int getClearWeatherDuration() { return clearWeatherDuration; }
    public void setClearWeatherDuration(int ticks) { clearWeatherDuration = ticks; }

    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty value) { difficulty = value; }

    public void setSpawnFlags(boolean monsters, boolean animals) {
        spawnMonsters = monsters;
        spawnAnimals = animals;
    }

    public boolean getAllowMonsters() { return spawnMonsters; }
    public boolean getAllowAnimals() { return spawnAnimals; }

    public <T> boolean setGameRule(GameRules rule, T value) {
        rules.put(rule, value);
        return true;
    }

    public Object getGameRuleValue(GameRules rule) { return rules.get(rule); }

    /** One server tick for this world: time advances unless ADVANCE_TIME is off; entities age. */
    public void tick() {
        if (!Boolean.FALSE.equals(rules.get(GameRules.ADVANCE_TIME))) fullTime++;
        for (Entity e : new ArrayList<>(entities)) e.tickLived();
    }

    // ------------------------------------------------------------------ entities

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof LivingEntity l) out.add(l);
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz) {
        return getNearbyEntities(loc, dx, dy, dz, null);
    }

    public Collection<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - loc.getX()) <= dx && Math.abs(l.getY() - loc.getY()) <= dy
                    && Math.abs(l.getZ() - loc.getZ()) <= dz && (filter == null || filter.test(e))) {
                out.add(e);
            }
        }
        return out;
    }

    /** Puts an entity in this world (used when entities spawn, join or change world). */
    public void addEntity(Entity e) {
        if (!entities.contains(e)) entities.add(e);
    }

    public void removeEntity(Entity e) { entities.remove(e); }

    /**
     * This places the item at exactly the given location, the same as dropItem, whereas the real
     * server adds a small random offset when dropping naturally.
     */
    public Item dropItemNaturally(Location loc, ItemStack stack) {
        return dropItem(loc, stack);
    }

    public Item dropItem(Location loc, ItemStack stack) {
        Item item = new Item(new Location(this, loc.getX(), loc.getY(), loc.getZ()), stack.clone());
        addEntity(item);
        return item;
    }

    public Entity spawnEntity(Location loc, EntityType type) {
        return spawnEntity(loc, type, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    /** Spawns a mob of the given type; living entities go through CreatureSpawnEvent, which may refuse them. */
    public Entity spawnEntity(Location loc, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        Entity e = standin.Mobs.create(type, new Location(this, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch()));
        if (e instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) return null;
        }
        addEntity(e);
        return e;
    }

    /**
     * No CreatureSpawnEvent is fired on this path, even for living entities, so listeners cannot
     * cancel the spawn as they can through spawnEntity or on the real server.
     */
    public <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> init) {
        T e = standin.Mobs.create(type, new Location(this, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch()));
        if (init != null) init.accept(e);
        addEntity(e);
        return e;
    }

    public <T extends Entity> T spawn(Location loc, Class<T> type) { return spawn(loc, type, null); }

    /**
     * All particle and sound methods below have empty bodies: nothing is shown or played, unlike
     * the real server, which sends them to nearby players.
     */
    public void spawnParticle(Particle particle, Location loc, int count) {
    }

    public <T> void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, double extra, T data) {
    }

    public void playSound(Location loc, Sound sound, float volume, float pitch) {
    }

    @Override
    public String toString() { return "World{name=" + name + "}"; }
}
