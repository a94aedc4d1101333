// Stand-in: Bukkit Player (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.scoreboard.Scoreboard;

/** A player: online while joined, kept as an offline record after quitting. */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest;
    private final org.bukkit.inventory.CraftingInventory crafting = new org.bukkit.inventory.CraftingInventory(this, 5);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private boolean op;
    private boolean online;
    private long firstPlayed;
    private long lastPlayed;
    private boolean playedBefore;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean invisible;
    private boolean canPickupItems = true;
    private boolean healthScaled;
    private double healthScale = 20.0;
    private int level;
    private float exp;
    private int totalExperience;
    private int foodLevel = 20;
    private Scoreboard scoreboard;
    private InventoryView openView;
    private Component displayName;

    public Player(Server server, UUID id, String name) {
        super(id, EntityType.PLAYER, null);
        this.server = server;
        this.name = name;
        this.enderChest = new Inventory(this, 27, Component.text("Ender Chest"), org.bukkit.event.inventory.InventoryType.ENDER_CHEST);
        this.crafting.getViewers().add(this);
    }

    // ------------------------------------------------------------------ identity and state

    @Override public String getName() { return name; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean value) { online = value; }
    @Override public boolean hasPlayedBefore() { return online ? playedBefore : firstPlayed > 0; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastPlayed() { return lastPlayed; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isWhitelisted() { return server.isWhitelisted(getUniqueId()); }
    @Override public void setWhitelisted(boolean value) { server.setWhitelisted(getUniqueId(), value); }

    /** Records a join: the first join sets first-played, later ones mark the player as played before. */
    public void markJoined(long now) {
        playedBefore = firstPlayed > 0;
        if (firstPlayed == 0) firstPlayed = now;
        lastPlayed = now;
    }

    /** Where the player was and in which game mode when the server last saw them. */
    private String savedWorld;
    private double[] savedPosition;

    public void restoreState(String world, double x, double y, double z, GameMode mode) {
        savedWorld = world;
        savedPosition = new double[] {x, y, z};
        gameMode = mode;
    }

    /** The saved position, when its world exists. */
    public Location savedLocation() {
        org.bukkit.World w = savedWorld == null ? null : server.getWorld(savedWorld);
        return w == null ? null : new Location(w, savedPosition[0], savedPosition[1], savedPosition[2]);
    }

    public void restoreCache(long first, long last) {
        firstPlayed = first;
        lastPlayed = last;
        playedBefore = first > 0;
    }

    @Override public boolean isValid() { return online && !isDead(); }

    public Component displayName() { return displayName == null ? Component.text(name) : displayName; }
    public void displayName(Component value) { displayName = value; }

    // ------------------------------------------------------------------ permissions

    @Override public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }

    /** Grants (true) or denies (false) a node for this player, like a permissions plug-in would. */
    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(java.util.Locale.ROOT), value); }

    @Override
    public boolean hasPermission(String node) {
        // A null or empty node is granted here, while Bukkit rejects null; nodes ending in ".*"
        // also match by prefix, so "kit.*" grants "kit.use.daily", checked in HashMap order, which
        // Bukkit leaves to permission plug-ins.
        if (node == null || node.isEmpty()) return true;
        String key = node.toLowerCase(java.util.Locale.ROOT);
        Boolean explicit = permissions.get(key);
        if (explicit != null) return explicit;
        for (Map.Entry<String, Boolean> e : permissions.entrySet()) {
            if (e.getKey().endsWith(".*") && key.startsWith(e.getKey().substring(0, e.getKey().length() - 1))) {
                return e.getValue();
            }
        }
        if (permissions.containsKey("*")) return permissions.get("*");
        Permission declared = server.getPluginManager().getPermission(key);
        return declared == null ? op : declared.getDefault().getValue(op);
    }

    // ------------------------------------------------------------------ text received

    public List<String> getReceived() { return received; }

    /**
     * Messages, action bars, titles and boss bar names go to server.deliver under a channel label
     * such as "chat" rather than to a client.
     */
    @Override public void sendMessage(String message) { server.deliver(this, "chat", message); }
    @Override public void sendMessage(Component message) { server.deliver(this, "chat", message); }
    @Override public void sendActionBar(Component message) { server.deliver(this, "actionbar", message); }

    @Override
    public void showTitle(Title title) {
        // Title and subtitle reach the server as one text joined by " | ", and the title's times
        // are not used.
        server.deliver(this, "title", Component.text().append(title.title()).append(Component.text(" | ")).append(title.subtitle()).build());
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
        bar.addListener(barListener);
        server.deliver(this, "bossbar", bar.name());
    }

    @Override public void hideBossBar(BossBar bar) { bossBars.remove(bar); bar.removeListener(barListener); }

    /** A shown bar whose title changes is received again. */
    private final BossBar.Listener barListener = new BossBar.Listener() {
        @Override
        public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
            if (!newName.equals(oldName)) server.deliver(Player.this, "bossbar", newName);
        }
    };
    public Set<BossBar> activeBossBars() { return bossBars; }

    /**
     * Plays nothing and ignores all arguments, unlike Bukkit, which sends the sound to the player.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void kick(Component reason) { standin.Host.kick(this, reason); }
    public void kick() { kick(Component.text("Kicked")); }
    public void kickPlayer(String reason) { kick(Component.text(reason == null ? "" : reason)); }

    // ------------------------------------------------------------------ movement

    /** Teleports through PlayerTeleportEvent (and PlayerChangedWorldEvent when the world changes). */
    @Override
    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (!online) return false;
        return standin.Host.teleport(this, to, cause);
    }

    // ------------------------------------------------------------------ inventories

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override protected PlayerInventory inventoryForEquipment() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }

    public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        openView = new InventoryView(top, inventory, this);
        top.getViewers().add(this);
        return openView;
    }

    /** The open view, or the player's own crafting view when no other inventory is open. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(crafting, inventory, this);
    }

    public boolean hasOpenInventory() { return openView != null; }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
        view.getTopInventory().getViewers().remove(this);
    }

    /**
     * Does nothing here; Bukkit resends the inventory contents to the client.
     */
    public void updateInventory() {
    }

    // ------------------------------------------------------------------ game state

    /** In a bed: until the player moves or it is no longer night. */
    private boolean inBed;

    public void setInBed(boolean value) { inBed = value; }

    public boolean isSleeping() {
        long t = getWorld() == null ? 0 : getWorld().getTime();
        // Unlike Bukkit, which reads the player's sleep state, this needs inBed and a world time
        // from 12542 to 23459 inclusive, so a player in bed at time 6000 gives false.
        return inBed && t >= 12542 && t <= 23459;
    }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        org.bukkit.event.player.PlayerGameModeChangeEvent event = new org.bukkit.event.player.PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        gameMode = mode;
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) allowFlight = true;
        else { allowFlight = false; flying = false; }
    }

    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean value) { allowFlight = value; if (!value) flying = false; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean value) { invisible = value; }
    public boolean getCanPickupItems() { return canPickupItems; }
    public void setCanPickupItems(boolean value) { canPickupItems = value; }
    public boolean isHealthScaled() { return healthScaled; }
    public void setHealthScaled(boolean value) { healthScaled = value; }
    public double getHealthScale() { return healthScale; }
    public void setHealthScale(double value) { healthScale = value; }
    public int getLevel() { return level; }
    public void setLevel(int value) { level = value; }
    public float getExp() { return exp; }
    public void setExp(float value) { exp = value; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int value) { totalExperience = value; }
    /**
     * Only the total rises; level and exp stay as they are, where Bukkit's giveExp also advances
     * level and progress.
     */
    public void giveExp(int amount) { totalExperience += amount; }
    public int getExpToLevel() { return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int value) { foodLevel = value; }
    public Scoreboard getScoreboard() { return scoreboard == null ? server.getScoreboardManager().getMainScoreboard() : scoreboard; }
    public void setScoreboard(Scoreboard value) { scoreboard = value; }

    /** Whether another player can see this one (vanish hides players). */
    private final Set<UUID> hiddenFrom = new java.util.HashSet<>();
    /**
     * The plugin is ignored and one hidden set is kept per viewed player, so a single showPlayer
     * undoes every plugin's hide, where Bukkit keeps the player hidden until each hiding plugin
     * shows them.
     */
    public void hidePlayer(org.bukkit.plugin.Plugin plugin, Player other) { other.hiddenFrom.add(getUniqueId()); }
    public void showPlayer(org.bukkit.plugin.Plugin plugin, Player other) { other.hiddenFrom.remove(getUniqueId()); }
    public boolean canSee(Player other) { return !other.hiddenFrom.contains(getUniqueId()); }

    @Override
    public String toString() { return "Player{" + name + "}"; }
}
