/*
 * Drives per-player sidebar scoreboards: layouts are read from the config section into
 * CoreScoreboard objects, and each online player gets a private Bukkit scoreboard. Its contents
 * are rebuilt whenever the chosen layout changes or the update interval has elapsed. A layout is
 * chosen in priority order: forced, then an unexpired temporary one, then the first conditional
 * layout whose conditions pass, then a fallback. Each title and line has built-in, economy, skill,
 * combat and optional PlaceholderAPI tokens substituted, is run through MessageFormatter and is
 * serialized to legacy section codes. Public entry points hop onto the primary thread through
 * runSync, and per-player work only happens after start() has set the started flag.
 */
package com.cyvivik.core.scoreboard;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.RunestoneXPService;
import com.cyvivik.core.api.SkillDef;
import com.cyvivik.core.api.combat.CombatStatsProvider;
import com.cyvivik.core.api.scoreboard.ScoreboardService;
import com.cyvivik.core.attributes.AttributeType;
import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.MessageFormatter;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.tasks.TaskRegistry;
import com.cyvivik.core.xp.ProfessionXpCurve;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public class ScoreboardManager implements ScoreboardService {
    /**
     * Clamping range for the configured line count; resolveMaxLines keeps any configured value
     * within 1..15.
     */
    private static final int DEFAULT_MAX_LINES = 15;
    private static final int MIN_MAX_LINES = 1;
    private static final int MAX_MAX_LINES = 15;
    /**
     * Floor for the update interval in ticks; needsUpdate converts ticks to milliseconds at 50 ms
     * per tick.
     */
    private static final int MIN_UPDATE_INTERVAL_TICKS = 1;


    /**
     * The plugin name, class name and static method name used to reach PlaceholderAPI by
     * reflection, so there is no compile-time dependency on it.
     */
    private static final String PLACEHOLDER_API_PLUGIN = "PlaceholderAPI";
    private static final String PLACEHOLDER_API_CLASS = "me.clip.placeholderapi.PlaceholderAPI";
    private static final String PLACEHOLDER_API_METHOD = "setPlaceholders";

    private final Plugin plugin;
    private final Logger logger;
    /**
     * Set later through setListener; setCombatTimeout silently does nothing until it is present.
     */
    private ScoreboardListener listener;
    private final ScoreboardProvider provider;
    private ScoreboardConfig config;
    /**
     * Replaced with a fresh instance on every restartForReload, so callers should not hold a
     * reference to it across a reload.
     */
    private ScoreboardTask task;

    /**
     * Layouts keyed by their config section id; cleared and refilled by loadScoreboards.
     */
    private final Map<String, CoreScoreboard> scoreboards = new HashMap<>();
    /**
     * Per-player state keyed by UUID; an entry exists only between initializePlayerInternal and
     * cleanup or stop.
     */
    private final Map<UUID, PlayerScoreboardData> playerData = new ConcurrentHashMap<>();

    /**
     * PlaceholderAPI bridge state: checked makes detection run once, available gates every call,
     * failureLogged keeps the runtime-error warning to a single log line. restartForReload resets
     * all of them.
     */
    private volatile boolean placeholderApiChecked;
    private volatile boolean placeholderApiAvailable;
    private volatile boolean placeholderApiFailureLogged;
    private Method placeholderApiMethod;

    /**
     * Mirrors whether the repeating task actually started; initialize and update both return early
     * while it is false.
     */
    private volatile boolean started;

    /**
     * Holds one player's private Bukkit scoreboard together with the layout-selection state that
     * determineScoreboardForPlayer reads.
     */
    private static final class PlayerScoreboardData {
        private final Scoreboard bukkitScoreboard;
        /**
         * The id that was last rendered; a change from this value forces a redraw regardless of
         * the interval.
         */
        private String currentScoreboardId;
        private String temporaryScoreboardId;
        private String forcedScoreboardId;
        /**
         * Absolute expiry in epoch milliseconds; after it passes the temporary id stays stored but
         * hasTemporaryScoreboard reports false.
         */
        private long temporaryEndTime;
        private long lastUpdate;

        private PlayerScoreboardData(Scoreboard bukkitScoreboard) {
            this.bukkitScoreboard = bukkitScoreboard;
            this.currentScoreboardId = null;
            this.temporaryScoreboardId = null;
            this.forcedScoreboardId = null;
            this.temporaryEndTime = 0L;
            this.lastUpdate = 0L;
        }

        private Scoreboard getBukkitScoreboard() {
            return bukkitScoreboard;
        }

        private String getCurrentScoreboardId() {
            return currentScoreboardId;
        }

        private void setCurrentScoreboardId(String id) {
            this.currentScoreboardId = id;
        }

        private String getTemporaryScoreboardId() {
            return temporaryScoreboardId;
        }

        private void setTemporaryScoreboardId(String id, long endTime) {
            this.temporaryScoreboardId = id;
            this.temporaryEndTime = endTime;
        }

        private void clearTemporaryScoreboard() {
            this.temporaryScoreboardId = null;
            this.temporaryEndTime = 0L;
        }

        private boolean hasTemporaryScoreboard() {
            // Expiry is checked lazily against the clock here rather than cleared by a timer.
            return temporaryScoreboardId != null
                    && System.currentTimeMillis() < temporaryEndTime;
        }

        private String getForcedScoreboardId() {
            return forcedScoreboardId;
        }

        private void setForcedScoreboardId(String id) {
            this.forcedScoreboardId = id;
        }

        private void clearForcedScoreboard() {
            this.forcedScoreboardId = null;
        }

        private boolean hasForcedScoreboard() {
            return forcedScoreboardId != null;
        }

        private long getLastUpdate() {
            return lastUpdate;
        }

        private void setLastUpdate(long time) {
            this.lastUpdate = time;
        }
    }

    /**
     * Builds the task and loads layouts right away, but nothing is shown to players until start()
     * sets the started flag.
     */
    public ScoreboardManager(Plugin plugin, ScoreboardConfig config, ScoreboardProvider provider) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.config = config;
        this.provider = provider;
        this.task = new ScoreboardTask(plugin, this);

        this.placeholderApiChecked = false;
        this.placeholderApiAvailable = false;
        this.placeholderApiFailureLogged = false;
        this.placeholderApiMethod = null;
        this.started = false;

        loadScoreboards();
    }

    public void start() {
        // When called off the primary thread this only schedules the start, so started may still
        // be false when the call returns.
        runSync(this::startInternal);
    }

    private synchronized void startInternal() {
        if (started) {
            return;
        }

        task.start();
        // started follows the task's real state, so a task that failed to schedule leaves the
        // manager stopped and lets a later start() retry.
        started = task.isRunning();

        if (started) {
            // The task id is registered with TaskRegistry only when the task is running.
            TaskRegistry.getInstance().trackId(task.getTaskId());
            logger.info("Scoreboard manager started with " + scoreboards.size() +
                    " scoreboard layouts (taskId=" + task.getTaskId() + ")");
        } else {
            logger.warning("Scoreboard manager failed to start");
        }
    }

    public void stop() {
        runSync(this::stopInternal);
    }

    private synchronized void stopInternal() {
        // Proceeds if either flag is set, so a task running while started is false still gets
        // stopped.
        if (!started && !task.isRunning()) {
            return;
        }

        task.stop();
        started = false;
        // Must run before playerData.clear(), because it walks the player map to find whose
        // scoreboard to reset to the main one.
        restoreAllPlayersToMainScoreboard();
        playerData.clear();
        logger.info("Scoreboard manager stopped");
    }

    /**
     * Order matters here: stop clears all player state, the new config has to be in place before
     * loadScoreboards reads it, the PlaceholderAPI flags are reset so detection runs again under
     * the new config, and the online players are reinitialized last because their entries were
     * wiped by the stop.
     */
    public void restartForReload(ScoreboardConfig refreshedConfig) {
        runSync(() -> {
            stopInternal();

            // A null config keeps the current one and only reloads layouts from it.
            if (refreshedConfig != null) {
                this.config = refreshedConfig;
            }

            this.task = new ScoreboardTask(plugin, this);
            this.placeholderApiChecked = false;
            this.placeholderApiAvailable = false;
            this.placeholderApiFailureLogged = false;
            this.placeholderApiMethod = null;

            loadScoreboards();
            startInternal();

            for (Player player : Bukkit.getOnlinePlayers()) {
                initializePlayerInternal(player);
            }
        });
    }

    public void loadScoreboards() {
        scoreboards.clear();

        ConfigurationSection scoreboardsSection = config.getScoreboardsSection();
        if (scoreboardsSection == null) {
            logger.warning("No scoreboards section found in configuration");
            return;
        }

        // Only top-level keys are read; each must be a subsection, and a layout whose constructor
        // throws is logged and skipped so the remaining layouts still load.
        for (String id : scoreboardsSection.getKeys(false)) {
            if (id == null || id.isBlank()) {
                continue;
            }

            ConfigurationSection scoreboardSection = scoreboardsSection.getConfigurationSection(id);
            if (scoreboardSection == null) {
                continue;
            }

            try {
                CoreScoreboard scoreboard = new CoreScoreboard(id, scoreboardSection);
                scoreboards.put(id, scoreboard);
                logger.fine("Loaded scoreboard layout: " + id);
            } catch (Exception ex) {
                LogUtil.warn("Skipping invalid scoreboard layout '" + id + "': " + ex.getMessage());
            }
        }

        logger.info("Loaded " + scoreboards.size() + " scoreboard layouts");
    }

    public void initializePlayer(Player player) {
        if (player == null) {
            return;
        }

        runSync(() -> initializePlayerInternal(player));
    }

    private void initializePlayerInternal(Player player) {
        // A no-op before start(), while disabled in config, or for offline players; the later
        // update path will initialize lazily once these conditions hold.
        if (!started || !config.isEnabled() || !isPlayerValid(player)) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // Repeated calls for the same player keep the existing scoreboard rather than replacing
        // it.
        if (playerData.containsKey(playerId)) {
            return;
        }

        if (Bukkit.getScoreboardManager() == null) {
            logger.warning("Unable to initialize scoreboard for " + player.getName()
                    + ": Bukkit scoreboard manager is unavailable");
            return;
        }

        // Each player gets a new scoreboard, so objectives registered for one player never show on
        // another's sidebar.
        Scoreboard bukkitScoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
        // The entry is stored before the update call, which keeps the lazy initialize in
        // updatePlayerScoreboardInternal from recursing back here.
        playerData.put(playerId, new PlayerScoreboardData(bukkitScoreboard));
        updatePlayerScoreboardInternal(player);
        logger.fine("Initialized scoreboard for player: " + player.getName());
    }

    public void cleanupPlayer(Player player) {
        if (player == null) {
            return;
        }

        runSync(() -> cleanupPlayerInternal(player));
    }

    private void cleanupPlayerInternal(Player player) {
        UUID playerId = player.getUniqueId();
        // Removing the entry first stops further updates for this player even if the scoreboard
        // reset below is skipped.
        PlayerScoreboardData data = playerData.remove(playerId);

        // Offline players are not reset; their private scoreboard is simply dropped with the map
        // entry.
        if (data == null || Bukkit.getScoreboardManager() == null || !player.isOnline()) {
            return;
        }

        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        logger.fine("Cleaned up scoreboard for player: " + player.getName());
    }

    public void updatePlayerScoreboard(Player player) {
        if (player == null) {
            return;
        }

        runSync(() -> updatePlayerScoreboardInternal(player));
    }

    private void updatePlayerScoreboardInternal(Player player) {
        if (!started || !config.isEnabled() || !isPlayerValid(player)) {
            return;
        }

        UUID playerId = player.getUniqueId();
        PlayerScoreboardData data = playerData.get(playerId);
        // Players without state are initialized on demand; if initialization still failed, for
        // example because the Bukkit scoreboard manager is unavailable, nothing is drawn.
        if (data == null) {
            initializePlayerInternal(player);
            data = playerData.get(playerId);
            if (data == null) {
                return;
            }
        }

        String scoreboardId = determineScoreboardForPlayer(player, data);
        // An id that is not a loaded layout is replaced by the fallback chain; a null fallback
        // means no layouts are loaded at all.
        if (scoreboardId == null || !scoreboards.containsKey(scoreboardId)) {
            scoreboardId = resolveFallbackScoreboardId();
        }
        if (scoreboardId == null) {
            return;
        }
        // Redraws on a layout switch or when the interval has elapsed. With an interval of 20
        // ticks (1000 ms), a call 400 ms after the last draw of the same layout does nothing.
        if (!scoreboardId.equals(data.getCurrentScoreboardId()) || needsUpdate(data)) {
            displayScoreboard(player, scoreboardId);
            data.setCurrentScoreboardId(scoreboardId);
            data.setLastUpdate(System.currentTimeMillis());
        }
    }

    /**
     * Forced beats temporary, so a temporary layout set while one is forced stays hidden until the
     * forced one is released, provided it has not expired by then.
     */
    private String determineScoreboardForPlayer(Player player, PlayerScoreboardData data) {
        if (data.hasForcedScoreboard()) {
            return data.getForcedScoreboardId();
        }
        if (data.hasTemporaryScoreboard()) {
            return data.getTemporaryScoreboardId();
        }

        // Auto-layout selection: pick the first (sorted by key) layout whose
        // configured conditions are satisfied; otherwise use configured default.
        List<String> ids = new ArrayList<>(scoreboards.keySet());
        // Sorting gives a stable priority among layouts, since the backing HashMap has no defined
        // order: of layouts "a_combat" and "b_town" that both match, "a_combat" wins.
        Collections.sort(ids);
        for (String id : ids) {
            CoreScoreboard scoreboard = scoreboards.get(id);
            if (scoreboard == null) {
                continue;
            }
            // Treat layouts with no meaningful conditions as explicit-only
            if (!hasMeaningfulConditions(scoreboard)) {
                // Layouts without conditions are reachable only by force, temporary assignment or
                // fallback, and never by automatic matching.
                continue;
            }
            try {
                if (scoreboard.satisfiesConditions(provider, player)) {
                    return scoreboard.getId();
                }
            } catch (Exception ex) {
                // A layout whose condition check throws is treated as not matching, and the loop
                // moves on to the next id.
                if (config.isDebugMode()) {
                    LogUtil.warn("Scoreboard condition evaluation failed for '" + scoreboard.getId() + "': " + ex.getMessage());
                }
            }
        }
        return resolveFallbackScoreboardId();
    }

    /**
     * Returns true at the first entry that would constrain matching. Null values, blank strings
     * and empty lists count as absent, while any other value counts, including Boolean false or 0.
     * Example: {world="", regions=[]} gives false, and {in_combat=false} gives true.
     */
    private boolean hasMeaningfulConditions(CoreScoreboard sc) {
        Map<String, Object> conds = sc.getConditions();
        if (conds == null || conds.isEmpty()) return false;
        for (Map.Entry<String, Object> e : conds.entrySet()) {
            Object v = e.getValue();
            if (v == null) continue;
            if (v instanceof java.util.List<?> list) {
                if (!list.isEmpty()) return true;
                continue;
            }
            if (v instanceof String s) {
                if (!s.isBlank()) return true;
                continue;
            }
            return true;
        }
        return false;
    }

    private void displayScoreboard(Player player, String scoreboardId) {
        if (!isPlayerValid(player)) {
            return;
        }

        CoreScoreboard scoreboard = scoreboards.get(scoreboardId);
        if (scoreboard == null) {
            return;
        }

        PlayerScoreboardData data = playerData.get(player.getUniqueId());
        if (data == null) {
            return;
        }

        Scoreboard bukkitScoreboard = data.getBukkitScoreboard();
        if (bukkitScoreboard == null) {
            return;
        }

        // Every objective is dropped and rebuilt on each redraw, so lines from the previous layout
        // or previous values never linger.
        for (Objective objective : bukkitScoreboard.getObjectives()) {
            try {
                objective.unregister();
            } catch (Exception ignored) {
                // Ignore cleanup errors from stale objective state.
            }
        }

        String title = formatScoreboardText(player, scoreboard.getCurrentTitle());
        Component titleComponent = LegacyComponentSerializer.legacySection().deserialize(title);
        Objective objective;
        try {
            // The fixed objective name normally succeeds because everything was just unregistered;
            // the catch covers the case where unregistering failed.
            objective = bukkitScoreboard.registerNewObjective("runestone", Criteria.DUMMY, titleComponent);
        } catch (IllegalArgumentException collision) {
            // Fallback in case a stale objective survived cleanup.
            objective = bukkitScoreboard.registerNewObjective(
                "runestone_" + (System.nanoTime() & 0xFFFFL),
                Criteria.DUMMY,
                titleComponent
            );
        }
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        // Blank number format hides the score numbers, so the scores below only control line
        // order.
        objective.numberFormat(NumberFormat.blank());

        List<String> lines = scoreboard.getCurrentLines();
        // A layout with no lines still shows its title, because the empty objective is already in
        // the sidebar slot.
        if (lines == null || lines.isEmpty()) {
            player.setScoreboard(bukkitScoreboard);
            return;
        }

        int maxLines = resolveMaxLines();
        // Extra lines are cut off. With 18 lines and a cap of 15, only the first 15 are shown.
        int lineCount = Math.min(lines.size(), maxLines);
        for (int i = 0; i < lineCount; i++) {
            String line = formatScoreboardText(player, lines.get(i));
            String entry = getUniqueEntry(line, i);
            if (entry.isBlank()) {
                continue;
            }

            try {
                // Scores count down so the first line gets the highest score and sits at the top.
                // With 3 lines the scores are 3, 2 and 1.
                objective.getScore(entry).setScore(lineCount - i);
            } catch (IllegalArgumentException ex) {
                if (config.isDebugMode()) {
                    LogUtil.warn("Skipping invalid scoreboard line for " + player.getName() + ": " + ex.getMessage());
                }
            }
        }

        player.setScoreboard(bukkitScoreboard);
    }

    /**
     * Placeholders are substituted before MessageFormatter parses the text, so formatting tags
     * inside placeholder values are parsed too; the result is converted back to section-code text
     * for Bukkit entries.
     */
    private String formatScoreboardText(Player player, String text) {
        String result = safeText(text);
        if (result.isEmpty()) {
            return result;
        }

        result = applyPlaceholders(player, result);
        Component component = MessageFormatter.getInstance().parseMessage(result);
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    private String applyPlaceholders(Player player, String text) {
        String result = safeText(text);
        if (result.isEmpty()) {
            return result;
        }

        // Offline players and calls off the primary thread get the text back with every token
        // untouched, because the values below read live world and player state.
        if (player == null || !player.isOnline()) {
            return result;
        }
        if (!Bukkit.isPrimaryThread()) {
            return result;
        }

        // Support alternate token syntax: /token/ -> %token%
        // Convert to our canonical %...% syntax before substitutions.
        result = normalizeAltPlaceholders(result);

        Location location = player.getLocation();
        int x = location != null ? location.getBlockX() : 0;
        int y = location != null ? location.getBlockY() : 0;
        int z = location != null ? location.getBlockZ() : 0;
        String biomeName = friendlyBiomeName(location);
        // Chunk coords can be obtained safely via Chunk#getX()/getZ() when available.
        String chunkCoords = "0, 0";
        try {
            if (location != null && location.getChunk() != null) {
                chunkCoords = location.getChunk().getX() + ", " + location.getChunk().getZ();
            }
        } catch (Throwable ignored) {
            // keep default
        }
        String legacyDisplayName = LegacyComponentSerializer.legacySection()
                .serialize(player.displayName());

        double maxHealth;
        double attackDamage;
        double defense;
        double attackSpeed;
        double armorToughness;
        double critChance;
        double critDamage;
        CombatStatsProvider statsProvider = Bukkit.getServicesManager().load(CombatStatsProvider.class);
        // A registered CombatStatsProvider service supplies resolved profile stats. NaN or
        // infinite values fall back to the given default and negatives clamp to 0.
        if (statsProvider != null) {
            maxHealth = sanitizeNonNegativeProfileStat(
                    statsProvider.getResolvedStat(player, AttributeType.HEALTH), 20.0);
            attackDamage = sanitizeNonNegativeProfileStat(
                    statsProvider.getResolvedStat(player, AttributeType.ATTACK_DAMAGE), 0.0);
            defense = sanitizeNonNegativeProfileStat(
                    statsProvider.getResolvedStat(player, AttributeType.DEFENSE), 0.0);
            attackSpeed = sanitizeNonNegativeProfileStat(
                    statsProvider.getResolvedStat(player, AttributeType.ATTACK_SPEED), 0.0);
            armorToughness = sanitizeNonNegativeProfileStat(
                    statsProvider.getResolvedStat(player, AttributeType.ARMOR_TOUGHNESS), 0.0);
            critChance = sanitizeNonNegativeProfileStat(
                    statsProvider.getResolvedStat(player, AttributeType.CRITICAL_CHANCE), 0.0);
            critDamage = sanitizeNonNegativeProfileStat(
                    statsProvider.getResolvedStat(player, AttributeType.CRITICAL_DAMAGE), 1.5);
        } else {
            // Without the service, vanilla attributes are used, with 20 health as the default
            // maximum and fixed crit values of 0% chance and 1.5x damage.
            AttributeInstance maxHealthAttr = player.getAttribute(Attribute.MAX_HEALTH);
            maxHealth = maxHealthAttr != null ? maxHealthAttr.getValue() : 20.0;
            AttributeInstance attackDamageAttr = player.getAttribute(Attribute.ATTACK_DAMAGE);
            attackDamage = attackDamageAttr != null ? attackDamageAttr.getValue() : 0.0;
            AttributeInstance armorAttr = player.getAttribute(Attribute.ARMOR);
            defense = armorAttr != null ? armorAttr.getValue() : 0.0;
            AttributeInstance attackSpeedAttr = player.getAttribute(Attribute.ATTACK_SPEED);
            attackSpeed = attackSpeedAttr != null ? attackSpeedAttr.getValue() : 0.0;
            AttributeInstance armorToughnessAttr = player.getAttribute(Attribute.ARMOR_TOUGHNESS);
            armorToughness = armorToughnessAttr != null ? armorToughnessAttr.getValue() : 0.0;
            critChance = 0.0;
            critDamage = 1.5;
        }
        AttributeInstance moveSpeedAttr = player.getAttribute(Attribute.MOVEMENT_SPEED);
        double moveSpeed = moveSpeedAttr != null ? moveSpeedAttr.getValue() : 0.0;

        // Plain string replacement: an unknown token is left as written, and a token that appears
        // several times is replaced at every occurrence.
        result = result
                .replace("%player_name%", safeText(player.getName()))
                .replace("%player_displayname%", safeText(legacyDisplayName))
                .replace("%player_world%", player.getWorld() != null ? safeText(player.getWorld().getName()) : "")
                .replace("%player_health%", Integer.toString((int) Math.max(0.0, player.getHealth())))
                .replace("%player_max_health%", Integer.toString((int) Math.max(0.0, maxHealth)))
                .replace("%player_food%", Integer.toString(Math.max(0, player.getFoodLevel())))
                .replace("%player_level%", Integer.toString(Math.max(0, player.getLevel())))
                .replace("%player_xp%", Integer.toString(Math.max(0, player.getTotalExperience())))
                .replace("%player_xp_to_next%", Integer.toString(Math.max(0, player.getExpToLevel())))
                .replace("%player_xp_progress%", String.format(Locale.ROOT, "%.1f%%", Math.max(0.0f, player.getExp()) * 100.0f))
                .replace("%player_location%", x + "," + y + "," + z)
                .replace("%player_x%", Integer.toString(x))
                .replace("%player_y%", Integer.toString(y))
                .replace("%player_z%", Integer.toString(z))
                .replace("%player_biome%", safeText(biomeName))
                .replace("%player_chunk%", chunkCoords)
                .replace("%server_online%", Integer.toString(Bukkit.getOnlinePlayers().size()))
                .replace("%server_max_players%", Integer.toString(Bukkit.getMaxPlayers()))
                .replace("%server_time%", String.format(Locale.ROOT, "%tT", System.currentTimeMillis()));
        // Combat placeholders
        result = result
                .replace("%player_attack_damage%", String.format(Locale.ROOT, "%.2f", Math.max(0.0, attackDamage)))
                .replace("%player_defense%", String.format(Locale.ROOT, "%.2f", Math.max(0.0, defense)))
                .replace("%player_attack_speed%", String.format(Locale.ROOT, "%.2f", Math.max(0.0, attackSpeed)))
                .replace("%player_armor_toughness%", String.format(Locale.ROOT, "%.2f", Math.max(0.0, armorToughness)))
                .replace("%player_crit_chance%", String.format(Locale.ROOT, "%.1f%%", Math.max(0.0, critChance * 100.0)))
                .replace("%player_crit_damage%", String.format(Locale.ROOT, "%.2fx", Math.max(0.0, critDamage)))
                .replace("%player_move_speed%", String.format(Locale.ROOT, "%.2f", Math.max(0.0, moveSpeed)));

        // Economy placeholders (from EconomyManager provider)
        try {
            EconomyProvider eco = EconomyManager.getProvider();
            if (eco != null) {
                double balance = eco.getBalance(player.getUniqueId());
                result = result.replace("%economy_balance_raw%", String.valueOf(balance));
                // US grouping with up to two decimals and no forced decimals: 1234.5 becomes
                // "1,234.5" and 1000 becomes "1,000".
                java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance(Locale.US);
                nf.setGroupingUsed(true);
                nf.setMaximumFractionDigits(2);
                nf.setMinimumFractionDigits(0);
                String nice = nf.format(balance);
                result = result.replace("%economy_balance%", nice);
                // Alias
                result = result.replace("%economy_balance_formatted%", nice);
                Currency primary = CurrencyRegistry.getPrimary();
                if (primary != null) result = result.replace("%economy_currency%", primary.getDisplayName());

                // Per-currency placeholders, e.g., %economy_balance_gold%, %economy_balance_runestones_raw%
                for (Currency c : CurrencyRegistry.getAll().values()) {
                    String id = c.getId();
                    double bal = eco.getBalance(player.getUniqueId(), id);
                    result = result.replace("%economy_balance_" + id + "_raw%", String.valueOf(bal));
                    // The pattern has exactly the currency's decimal places. With 2 it is
                    // "#,##0.00" and 1234.5 gives "1,234.50"; with 0 it is "#,##0" and 1234.56
                    // gives "1,235".
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                    symbols.setGroupingSeparator(',');
                    StringBuilder pattern = new StringBuilder("#,##0");
                    if (c.getDecimalPlaces() > 0) {
                        pattern.append('.');
                        for (int i = 0; i < c.getDecimalPlaces(); i++) pattern.append('0');
                    }
                    DecimalFormat cdf = new DecimalFormat(pattern.toString(), symbols);
                    cdf.setGroupingUsed(true);
                    String cnice = cdf.format(bal);
                    result = result.replace("%economy_balance_" + id + "%", cnice);
                    result = result.replace("%economy_balance_" + id + "_formatted%", cnice);
                }
            }
        } catch (Exception ignored) {
            // Return balance placeholders best-effort
        }

        // Combat target (current target) and %skills_...% placeholders
        String combatTarget = safeText(provider.getPlayerCombatTarget(player));
        // An empty or null target label shows as "None".
        if (combatTarget.isBlank()) combatTarget = "None";
        result = result.replace("%combat_target%", combatTarget);
        // Base combat target health placeholders
        double targetHp = provider.getPlayerCombatTargetHealth(player);
        double targetHpMax = provider.getPlayerCombatTargetMaxHealth(player);
        // The percentage is rounded and is 0 when the max health is not positive. Example: 7.5 out
        // of 20 gives round(37.5) = 38.
        int targetPct = targetHpMax > 0.0 ? (int) Math.round((targetHp * 100.0) / targetHpMax) : 0;
        result = result
                .replace("%combat_target_hp%", String.format(Locale.ROOT, "%.1f", targetHp))
                .replace("%combat_target_hp_max%", String.format(Locale.ROOT, "%.1f", targetHpMax))
                .replace("%combat_target_hp_progress%", targetPct + "%");

        try {
            if (RunestoneCoreAPI.isAvailable()) {
                RunestoneXPService xp = RunestoneCoreAPI.get().getXpService();
                for (SkillDef def : RunestoneCoreAPI.get().getSkillsRegistry().getAll()) {
                    String id = def.getId();
                    // Progress inside the current level is total XP minus the XP needed to reach
                    // it, divided by the step to the next level. Example: total 1500, level start
                    // 1000 and step 800 give into=500 and pct=round(62.5)=63.
                    long total = Math.max(0L, xp.getTotalXp(player.getUniqueId(), id));
                    int lvl = xp.getLevel(player.getUniqueId(), id);
                    long atLevel = ProfessionXpCurve.totalXpForLevel(lvl);
                    // A step of at least 1 keeps the division defined.
                    long toNext = Math.max(1L, ProfessionXpCurve.xpToNextLevel(lvl));
                    long into = Math.max(0L, total - atLevel);
                    int pct = (int) Math.round((into * 100.0) / toNext);
                    // Clamped to 0..100 for totals that lie outside the curve's range for the
                    // reported level.
                    if (pct < 0) pct = 0; if (pct > 100) pct = 100;
                    String pfx = "%skills_" + id + "_";
                    result = result
                            .replace(pfx + "level%", Integer.toString(lvl))
                            .replace(pfx + "xp_into_level%", Long.toString(into))
                            .replace(pfx + "xp_to_next%", Long.toString(toNext))
                            .replace(pfx + "progress%", pct + "%");
                    // The skill with id "combat" also fills the shorter %combat_...% aliases.
                    if (id.equals("combat")) {
                        result = result
                                .replace("%combat_level%", Integer.toString(lvl))
                                .replace("%combat_xp_into_level%", Long.toString(into))
                                .replace("%combat_xp_to_next%", Long.toString(toNext))
                                .replace("%combat_xp_progress%", pct + "%");
                    }
                }
            }
        } catch (Exception ignored) {
            // Leave unresolved if services missing
        }
        // Player mob kills placeholder (stored profile-level counter)
        try {
            // Looked up separately from the mana block so that a failure in one leaves the other's
            // tokens intact.
            CorePlayer core = PlayerDataManager.get(player.getUniqueId());
            int kills = core != null ? Math.max(0, core.getMobKills()) : 0;
            result = result.replace("%player_mob_kills%", Integer.toString(kills));
        } catch (Exception ignored) {
            // Leave unresolved
        }
        // Player mana placeholders
        try {
            CorePlayer core = PlayerDataManager.get(player.getUniqueId());
            int mana = core != null ? Math.max(0, core.getManaCurrent()) : 0;
            // With no loaded profile, mana shows 0 out of 100.
            int manaMax = core != null ? Math.max(0, core.getManaMax()) : 100;
            result = result
                .replace("%player_mana%", Integer.toString(mana))
                .replace("%player_mana_max%", Integer.toString(manaMax));
        } catch (Exception ignored) {
            // Leave unresolved
        }
        // PlaceholderAPI runs last, so it only sees tokens that none of the built-in replacements
        // matched.
        return resolveExternalPlaceholders(player, result);
    }

    // Replace patterns like /token/ with %token%
    private static String normalizeAltPlaceholders(String input) {
        if (input == null || input.isEmpty()) return "";
        // Match slashes surrounding a token (letters, digits, underscore)
        Pattern p = Pattern.compile("(?<!\\w)/(\\w+)/(?!\\w)");
        Matcher m = p.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String token = m.group(1);
            // The token holds only word characters, so it contains no "$" or "\" that
            // appendReplacement would treat specially.
            m.appendReplacement(sb, "%" + token + "%");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String resolveExternalPlaceholders(Player player, String text) {
    if (text.isEmpty() || player == null || !player.isOnline()) {
        return text;
    }

    if (!config.isPlaceholderApiEnabled()) {
        return text;
    }
    if (!Bukkit.isPrimaryThread()) {
        return text;
    }

    ensurePlaceholderApiBridge();
    if (!placeholderApiAvailable || placeholderApiMethod == null) {
        return text;
    }

    try {
        // Invoked as a static method, hence the null receiver; a result that is not a String
        // leaves the text unchanged.
        Object resolved = placeholderApiMethod.invoke(null, player, text);
        return resolved instanceof String ? (String) resolved : text;
    } catch (Exception ex) {
        // Any invocation error turns the bridge off until restartForReload resets the flags, and
        // the warning is written only once.
        placeholderApiAvailable = false;
        if (!placeholderApiFailureLogged) {
            placeholderApiFailureLogged = true;
            LogUtil.warn("PlaceholderAPI hook disabled for scoreboard due to runtime error: " + ex.getMessage());
        }
        return text;
    }
}

    private void ensurePlaceholderApiBridge() {
        if (placeholderApiChecked) {
            return;
        }

        // Marked checked before any outcome, so a missing plugin or failed lookup is not retried
        // on every line; only restartForReload clears it.
        placeholderApiChecked = true;
        if (!config.isPlaceholderApiEnabled()) {
            return;
        }

        Plugin placeholderApiPlugin = Bukkit.getPluginManager().getPlugin(PLACEHOLDER_API_PLUGIN);
        // PlaceholderAPI must be both installed and enabled at the time of the first check; if it
        // is enabled later, it is not picked up without a reload.
        if (placeholderApiPlugin == null || !placeholderApiPlugin.isEnabled()) {
            return;
        }

        try {
            Class<?> placeholderApiClass = Class.forName(PLACEHOLDER_API_CLASS);
            placeholderApiMethod = placeholderApiClass
                    .getMethod(PLACEHOLDER_API_METHOD, Player.class, String.class);
            placeholderApiAvailable = true;
            if (config.isDebugMode()) {
                logger.info("Scoreboard PlaceholderAPI integration enabled");
            }
        } catch (Exception ex) {
            placeholderApiAvailable = false;
            if (config.isDebugMode()) {
                LogUtil.warn("PlaceholderAPI detected but scoreboard hook is unavailable: " + ex.getMessage());
            }
        }
    }

    /**
     * Scoreboard entries are keyed by text, so two identical lines would collide. A per-index
     * legacy color or format code is appended to make each entry distinct, for example "Gold" at
     * index 0 and at index 1. With at most 15 lines the 22 suffixes never repeat, and the text is
     * cut to 38 characters before the suffix.
     */
    private String getUniqueEntry(String text, int lineIndex) {
        String base = safeText(text);
        if (base.length() > 38) {
            base = base.substring(0, 38);
        }
        final String[] SUFFIXES = new String[] {
            "\u00A70","\u00A71","\u00A72","\u00A73","\u00A74","\u00A75","\u00A76","\u00A77",
            "\u00A78","\u00A79","\u00A7a","\u00A7b","\u00A7c","\u00A7d","\u00A7e","\u00A7f",
            "\u00A7k","\u00A7l","\u00A7m","\u00A7n","\u00A7o","\u00A7r"
        };
        String suffix = SUFFIXES[Math.floorMod(lineIndex, SUFFIXES.length)];
        if (base.isBlank()) {
            // Blank lines become a code plus a reset, so empty spacer lines still register as
            // separate, non-blank entries.
            return suffix + "\u00A7r";
        }
        return base + suffix;
    }

    private boolean needsUpdate(PlayerScoreboardData data) {
        long currentTime = System.currentTimeMillis();
        // Ticks become milliseconds at 50 ms each. An interval of 0 clamps to 1 tick, or 50 ms,
        // and 20 ticks give 1000 ms.
        long intervalTicks = Math.max(MIN_UPDATE_INTERVAL_TICKS, config.getUpdateInterval());
        long updateIntervalMs = intervalTicks * 50L;
        // lastUpdate starts at 0, so the first check after initialization always reports that an
        // update is due.
        return (currentTime - data.getLastUpdate()) >= updateIntervalMs;
    }

    /**
     * The duration is in milliseconds, added to the current time. This returns false off the
     * primary thread, for unknown ids, for a non-positive duration, or for players that were never
     * initialized. A forced layout still overrides the temporary one.
     */
    public boolean setTemporaryScoreboard(Player player, String scoreboardId, long duration) {
        if (!Bukkit.isPrimaryThread() || player == null || !isPlayerValid(player) || duration <= 0) {
            return false;
        }
        if (!scoreboards.containsKey(scoreboardId)) {
            return false;
        }

        PlayerScoreboardData data = playerData.get(player.getUniqueId());
        if (data == null) {
            return false;
        }

        data.setTemporaryScoreboardId(scoreboardId, System.currentTimeMillis() + duration);
        // Redraws immediately, and because the id differs from the current one the redraw is not
        // held back by the interval.
        updatePlayerScoreboardInternal(player);
        return true;
    }

    public boolean clearTemporaryScoreboard(Player player) {
        if (!Bukkit.isPrimaryThread() || player == null || !isPlayerValid(player)) {
            return false;
        }

        PlayerScoreboardData data = playerData.get(player.getUniqueId());
        if (data == null) {
            return false;
        }

        data.clearTemporaryScoreboard();
        updatePlayerScoreboardInternal(player);
        return true;
    }

    /**
     * The forced layout stays until releaseForcedScoreboard, cleanup or a stop, and it overrides
     * both temporary layouts and condition matching.
     */
    public boolean forceScoreboard(Player player, String scoreboardId) {
        if (!Bukkit.isPrimaryThread() || player == null || !isPlayerValid(player)) {
            return false;
        }
        if (!scoreboards.containsKey(scoreboardId)) {
            return false;
        }

        PlayerScoreboardData data = playerData.get(player.getUniqueId());
        if (data == null) {
            return false;
        }

        data.setForcedScoreboardId(scoreboardId);
        updatePlayerScoreboardInternal(player);
        return true;
    }

    public boolean releaseForcedScoreboard(Player player) {
        if (!Bukkit.isPrimaryThread() || player == null || !isPlayerValid(player)) {
            return false;
        }

        PlayerScoreboardData data = playerData.get(player.getUniqueId());
        if (data == null) {
            return false;
        }

        data.clearForcedScoreboard();
        updatePlayerScoreboardInternal(player);
        return true;
    }

    public Map<String, CoreScoreboard> getScoreboards() {
        // The returned map is a copy of the id mapping, but the CoreScoreboard objects in it are
        // the same live instances.
        return new HashMap<>(scoreboards);
    }

    public CoreScoreboard getScoreboard(String id) {
        return scoreboards.get(id);
    }

    public ScoreboardProvider getProvider() {
        return provider;
    }

    public ScoreboardConfig getConfig() {
        return config;
    }

    public boolean isRunning() {
        // Requires both the flag and the task, so a task that has died reports as not running.
        return started && task.isRunning();
    }

    public int getTaskId() {
        return task.getTaskId();
    }

    public void setListener(ScoreboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void setInCombat(Player player, boolean inCombat) {
        if (player == null) {
            return;
        }
        provider.setPlayerInCombat(player, inCombat);
        // Changing combat state triggers an update, which redraws at once only if the chosen
        // layout changes as a result; otherwise the interval check applies.
        updatePlayerScoreboard(player);
    }

    @Override
    public void setCombatTimeout(Player player, long durationMillis) {
        if (player == null) {
            return;
        }
        if (listener == null) {
            return;
        }
        listener.setCombatTimeout(player, durationMillis);
    }

    @Override
    public void setCombatTarget(Player player, String targetLabel) {
        if (player == null) {
            return;
        }
        // Stored only: the new label appears the next time this player's sidebar is rendered.
        provider.setPlayerCombatTarget(player, targetLabel);
    }

    @Override
    public void setCombatTargetHealth(Player player, double current, double max) {
        if (player == null) {
            return;
        }
        provider.setPlayerCombatTargetHealth(player, current, max);
    }

    @Override
    public void setInMenu(Player player, boolean inMenu) {
        if (player == null) {
            return;
        }
        provider.setPlayerInMenu(player, inMenu);
    }

    /**
     * Off-thread callers are rescheduled onto the primary thread, and a layout whose animation
     * step throws does not stop the others from advancing.
     */
    public void advanceAnimations() {
        if (!Bukkit.isPrimaryThread()) {
            runSync(this::advanceAnimations);
            return;
        }

        for (CoreScoreboard scoreboard : scoreboards.values()) {
            try {
                if (scoreboard.hasAnimations()) {
                    scoreboard.advanceAnimations();
                }
            } catch (Exception ex) {
                if (config.isDebugMode()) {
                    LogUtil.warn("Scoreboard animation update failed for '" + scoreboard.getId() + "': " + ex.getMessage());
                }
            }
        }
    }

    private void restoreAllPlayersToMainScoreboard() {
        if (Bukkit.getScoreboardManager() == null) {
            return;
        }

        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        // Only players with scoreboard state are reset, and only those still online.
        for (UUID playerId : playerData.keySet()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                player.setScoreboard(main);
            }
        }
    }

    private boolean isPlayerValid(Player player) {
        return player != null && player.isOnline();
    }

    /**
     * The fallback order is the configured default if it is loaded, then a layout named "main",
     * then any loaded layout. The last pick depends on HashMap iteration order, so it is not
     * predictable when several layouts are loaded.
     */
    private String resolveFallbackScoreboardId() {
        String configuredDefault = config.getDefaultScoreboard();
        if (configuredDefault != null && scoreboards.containsKey(configuredDefault)) {
            return configuredDefault;
        }
        if (scoreboards.containsKey("main")) {
            return "main";
        }
        if (!scoreboards.isEmpty()) {
            return scoreboards.keySet().iterator().next();
        }
        return null;
    }

    private int resolveMaxLines() {
        // "max-lines" takes precedence and "max_lines" is read only as its default, with 15 if
        // neither key is set. The value is then clamped, so 20 becomes 15 and 0 becomes 1.
        int configured = config.getConfig().getInt("scoreboard.max-lines",
                config.getConfig().getInt("scoreboard.max_lines", DEFAULT_MAX_LINES));
        return Math.max(MIN_MAX_LINES, Math.min(MAX_MAX_LINES, configured));
    }

    private String safeText(String value) {
        return value == null ? "" : value;
    }

    private static String friendlyBiomeName(Location location) {
        try {
            if (location == null) return "";
            Block block = location.getBlock();
            if (block == null) return "";
            
            Biome biome = block.getBiome();
            if (biome == null) return "";
            // Only the key path is used, without the namespace: "dark_forest" becomes "Dark
            // Forest".
            String path = biome.getKey().getKey();
            if (path == null) return "";
            // Normalize "plains_hills" -> "Plains Hills"
            String normalized = path.replace('_', ' ').replace('-', ' ').trim().toLowerCase(Locale.ROOT);
            if (normalized.isEmpty()) return "";
            return toTitleCaseWords(normalized);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String toTitleCaseWords(String input) {
        if (input == null) return "";
        // Splitting on runs of whitespace drops repeated spaces, and only the first letter of each
        // word is upper-cased.
        String[] parts = input.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            char first = Character.toUpperCase(p.charAt(0));
            String rest = p.length() > 1 ? p.substring(1) : "";
            if (sb.length() > 0) sb.append(' ');
            sb.append(first).append(rest);
        }
        return sb.toString();
    }

    private static double sanitizeNonNegativeProfileStat(double value, double fallback) {
        // A non-finite value falls back to the default, a non-finite default becomes 0, and
        // negatives clamp to 0. Example: NaN with default 20 gives 20, and -3 gives 0.
        double resolved = Double.isFinite(value) ? value : fallback;
        if (!Double.isFinite(resolved)) {
            resolved = 0.0;
        }
        return Math.max(0.0, resolved);
    }

    
    private void runSync(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // Runs inline on the primary thread. Otherwise the work is queued for the next tick, and
        // it is dropped silently if the plugin is already disabled.
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
            return;
        }
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    /**
     * Returns the layout that was last rendered, which can lag behind a new force or temporary
     * assignment when the redraw was skipped; it is null for players without state.
     */
    public String getCurrentScoreboardId(Player player) {
        if (player == null) {
            return null;
        }
        PlayerScoreboardData data = playerData.get(player.getUniqueId());
        return data != null ? data.getCurrentScoreboardId() : null;
    }

}
