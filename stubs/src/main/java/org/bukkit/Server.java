// Stand-in: the Bukkit server (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.StandInCommands;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The whole in-memory server: players, worlds, scheduler, plug-ins, services and command dispatch.
 * Ticks only advance when {@link #tick(int)} is called.
 */
public class Server {
    private static final Pattern LEGACY_CODES = Pattern.compile("(?i)[\u00A7&][0-9A-FK-ORX]");

    private final File worldContainer;
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final CommandMap commandMap = new CommandMap();
    private final StandInCommands brigadier = new StandInCommands();
    private final Set<UUID> whitelisted = new HashSet<>();
    private final Thread primaryThread = Thread.currentThread();
    private boolean whitelist;
    private int maxPlayers = 20;
    private double[] tps = {20.0, 20.0, 20.0};
    private double averageTickTime = 5.0;
    private Consumer<String> output = System.out::println;

    public Server(File worldContainer) {
        this.worldContainer = worldContainer;
        loadPlayerCache();
    }

    // ------------------------------------------------------------------ text sink

    /** Where everything any receiver gets is written, one line each as "[receiver] text". */
    public void setOutput(Consumer<String> output) { this.output = output; }

    public static String plain(Object text) {
        String s = text instanceof Component c ? PlainTextComponentSerializer.plainText().serialize(c) : String.valueOf(text);
        return LEGACY_CODES.matcher(s).replaceAll("");
    }

    /** Records a piece of text received by a sender (kind: chat, actionbar, title, bossbar, kick). */
    public void deliver(CommandSender receiver, String kind, Object text) {
        String plain = plain(text);
        if (receiver instanceof Player p) {
            p.getReceived().add(("chat".equals(kind) ? "" : kind + ": ") + plain);
        }
        String tag = "chat".equals(kind) ? receiver.getName() : receiver.getName() + "/" + kind;
        for (String line : plain.split("\n", -1)) {
            output.accept("[" + tag + "] " + line);
        }
    }

    public void log(String line) { output.accept(line); }

    // ------------------------------------------------------------------ players

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    public Player getPlayer(UUID id) { return id == null ? null : online.get(id); }

    /**
     * A prefix match returns the first online player in join order, while Bukkit picks the
     * closest-length match.
     */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null || name == null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        for (Player p : online.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) return p;
        }
        return null;
    }

    public Player getPlayerExact(String name) {
        if (name == null) return null;
        for (Player p : online.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = known.get(id);
        return p != null ? p : new standin.UnknownPlayer(this, id, null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        if (cached != null) return cached;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new standin.UnknownPlayer(this, id, name);
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        for (Player p : known.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }

    /** A player record that has joined at least once (or is being created by a join). */
    public Player knownPlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        if (cached instanceof Player p) return p;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Player p = new Player(this, id, name);
        known.put(id, p);
        return p;
    }

    public void setOnline(Player player, boolean isOnline) {
        if (isOnline) online.put(player.getUniqueId(), player);
        else online.remove(player.getUniqueId());
        savePlayerCache();
    }

    public int getMaxPlayers() { return maxPlayers; }

    public Entity getEntity(UUID id) {
        for (World w : worlds.values()) {
            for (Entity e : w.getEntities()) {
                if (e.getUniqueId().equals(id)) return e;
            }
        }
        return null;
    }

    /** Entity selectors: a player name, @a, @p (sender or nearest), @s, @e. */
    public List<Entity> selectEntities(CommandSender sender, String selector) {
        List<Entity> out = new ArrayList<>();
        // Only bare selectors are understood. Selectors with arguments in brackets, and @r, fall
        // to the default branch and are rejected. @p from a non-player takes the first player who
        // joined rather than the one nearest the sender.
        switch (selector) {
            case "@a" -> out.addAll(online.values());
            case "@s" -> { if (sender instanceof Player p) out.add(p); }
            case "@p" -> {
                if (sender instanceof Player p) out.add(p);
                else if (!online.isEmpty()) out.add(online.values().iterator().next());
            }
            case "@e" -> worlds.values().forEach(w -> out.addAll(w.getEntities()));
            default -> {
                if (selector.startsWith("@")) throw new IllegalArgumentException("Unknown selector " + selector);
                Player p = getPlayerExact(selector);
                if (p != null) out.add(p);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ whitelist

    public void setWhitelist(boolean value) { whitelist = value; }
    public boolean hasWhitelist() { return whitelist; }

    public Set<OfflinePlayer> getWhitelistedPlayers() {
        Set<OfflinePlayer> out = new java.util.LinkedHashSet<>();
        for (UUID id : whitelisted) out.add(getOfflinePlayer(id));
        return out;
    }

    public void setWhitelisted(UUID id, boolean value) {
        if (value) whitelisted.add(id); else whitelisted.remove(id);
    }

    public boolean isWhitelisted(UUID id) { return whitelisted.contains(id); }

    // ------------------------------------------------------------------ worlds

    public World getWorld(String name) { return name == null ? null : worlds.get(name); }

    public World getWorld(UUID id) {
        for (World w : worlds.values()) if (w.getUID().equals(id)) return w;
        return null;
    }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public World createWorld(WorldCreator creator) {
        World existing = worlds.get(creator.name());
        if (existing != null) return existing;
        World w = new World(this, creator.name(), creator.environment(), creator.type());
        worlds.put(w.getName(), w);
        return w;
    }

    public File getWorldContainer() { return worldContainer; }

    public File getUpdateFolderFile() { return new File(new File(worldContainer, "plugins"), "update"); }

    // ------------------------------------------------------------------ services

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public CommandMap getCommandMap() { return commandMap; }
    public StandInCommands getCommands() { return brigadier; }

    /**
     * This is also false while the scheduler runs an async task on this same thread, while Bukkit
     * checks only the thread.
     */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread && !scheduler.isRunningAsync();
    }

    /**
     * All three averages hold the same value, the one setLoad last gave, rather than separate 1-,
     * 5- and 15-minute figures.
     */
    public double[] getTPS() { return tps.clone(); }
    public double getAverageTickTime() { return averageTickTime; }

    /** The host's load, as the console verb "lag" sets it. */
    public void setLoad(double tpsValue, double tickMillis) {
        tps = new double[] {tpsValue, tpsValue, tpsValue};
        averageTickTime = tickMillis;
    }

    public PlayerProfile createProfile(UUID id, String name) { return new PlayerProfile(id, name); }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    /**
     * The name and version are fixed strings in this stub.
     */
    public String getName() { return "StandIn"; }
    public String getVersion() { return "1.21-standin"; }

    // ------------------------------------------------------------------ chat and commands

    public int broadcast(Component message) {
        for (Player p : online.values()) p.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    public int broadcast(Component message, String permission) {
        int n = 0;
        for (Player p : online.values()) {
            if (p.hasPermission(permission)) { p.sendMessage(message); n++; }
        }
        return n;
    }

    /**
     * Runs a command line for a sender: Brigadier roots registered through Paper's Commands first,
     * then plugin.yml commands. Unknown commands answer the sender and return false.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String label = line.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        int colon = label.indexOf(':');
        if (colon >= 0) {
            line = line.substring(colon + 1);
            label = label.substring(colon + 1);
        }
        if (brigadier.hasRoot(label)) {
            try {
                brigadier.getDispatcher().execute(line.trim(), (CommandSourceStack) () -> sender);
            } catch (CommandSyntaxException e) {
                sender.sendMessage(e.getMessage());
            } catch (RuntimeException e) {
                sender.sendMessage("An internal error occurred while attempting to perform this command");
                log("[Server] Unhandled exception executing '" + commandLine + "': " + e);
                e.printStackTrace();
            }
            return true;
        }
        Command command = commandMap.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String rest = line.length() > label.length() ? line.substring(label.length()).trim() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" +");
        try {
            return command.execute(sender, label, args);
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            log("[Server] Unhandled exception executing '" + commandLine + "': " + e);
            e.printStackTrace();
            return false;
        }
    }

    /** Completions for a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String label = line.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        if (brigadier.hasRoot(label)) return brigadier.getDispatcher().suggest(line, (CommandSourceStack) () -> sender);
        Command command = commandMap.getCommand(label);
        if (command == null) return new ArrayList<>();
        String rest = line.length() > label.length() ? line.substring(label.length() + 1) : "";
        return command.tabComplete(sender, label, rest.split(" ", -1));
    }

    // ------------------------------------------------------------------ player cache

    private File playerCacheFile() { return new File(worldContainer, "standin-players.yml"); }

    private void loadPlayerCache() {
        File f = playerCacheFile();
        if (!f.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(f);
        for (String key : yaml.getKeys(false)) {
            UUID id = UUID.fromString(key);
            Player p = new Player(this, id, yaml.getString(key + ".name"));
            p.restoreCache(yaml.getLong(key + ".first_played"), yaml.getLong(key + ".last_played"));
            restoreItems(yaml.getConfigurationSection(key + ".inventory"), p.getInventory());
            restoreItems(yaml.getConfigurationSection(key + ".enderchest"), p.getEnderChest());
            p.restoreState(yaml.getString(key + ".world"), yaml.getDouble(key + ".x"), yaml.getDouble(key + ".y"),
                    yaml.getDouble(key + ".z"), GameMode.valueOf(yaml.getString(key + ".gamemode", "SURVIVAL")));
            known.put(id, p);
            if (yaml.getBoolean(key + ".whitelisted")) whitelisted.add(id);
        }
    }

    /** Players keep their items between sessions and restarts, as a server's player data does. */
    private static void saveItems(YamlConfiguration yaml, String path, Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) yaml.set(path + "." + i, inventory.getItem(i));
        }
    }

    private static void restoreItems(org.bukkit.configuration.ConfigurationSection section, Inventory inventory) {
        if (section == null) return;
        for (String slot : section.getKeys(false)) {
            if (section.get(slot) instanceof org.bukkit.inventory.ItemStack item) inventory.setItem(Integer.parseInt(slot), item);
        }
    }

    public void savePlayerCache() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Player p : known.values()) {
            if (p.getFirstPlayed() == 0 && !p.isOnline()) continue;
            String key = p.getUniqueId().toString();
            yaml.set(key + ".name", p.getName());
            yaml.set(key + ".first_played", p.getFirstPlayed());
            yaml.set(key + ".last_played", p.getLastPlayed());
            yaml.set(key + ".whitelisted", whitelisted.contains(p.getUniqueId()));
            saveItems(yaml, key + ".inventory", p.getInventory());
            saveItems(yaml, key + ".enderchest", p.getEnderChest());
            Location at = p.getLocation();
            if (at != null && at.getWorld() != null) {
                yaml.set(key + ".world", at.getWorld().getName());
                yaml.set(key + ".x", at.getX());
                yaml.set(key + ".y", at.getY());
                yaml.set(key + ".z", at.getZ());
            }
            yaml.set(key + ".gamemode", p.getGameMode().name());
        }
        try {
            yaml.save(playerCacheFile());
        } catch (java.io.IOException e) {
            log("[Server] could not save the player cache: " + e.getMessage());
        }
    }
}
