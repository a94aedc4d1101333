/*
 * Draws one living entity's health as a floating TextDisplay entity kept above its head, not as a
 * boss bar. updateHealth, called directly or through refreshFromMobState, cleans up the incoming
 * values and clamps the progress. It then spawns the display if there is none, rewrites the text
 * only when the health or the format changed, and teleports the display only when the mob has
 * moved past small thresholds. The display, the last rendered values and the textDirty flag are
 * shared by these steps and reset together by cleanup and removeDisplayEntity. Viewer UUIDs are
 * kept in a concurrent set, and removing the last viewer can despawn the display depending on the
 * configuration.
 */
package com.cyvivik.core.mobhealth;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Display;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;

/**
 * Represents a single display health bar above a living entity.
 * Despite the name, this class does not use Bukkit BossBars.
 */
public final class MobHealthBar {

    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();

    // Keep the display comfortably above different mob body heights.
    private static final double BASE_HEIGHT_OFFSET = 0.55;
    /**
     * Extra lift in proportion to height, capped by the next constant; used in
     * resolveDisplayHeightOffset.
     */
    private static final double HEIGHT_SCALE_OFFSET = 0.08;
    private static final double HEIGHT_SCALE_CAP = 0.25;
    /**
     * Mobs taller than this get a further capped lift of TALL_MOB_SCALE per block above the
     * threshold.
     */
    private static final double TALL_MOB_THRESHOLD = 2.4;
    private static final double TALL_MOB_SCALE = 0.12;
    private static final double TALL_MOB_CAP = 0.15;
    /**
     * Squared distance, so the horizontal threshold is 0.05 blocks (0.05 * 0.05 = 0.0025).
     */
    private static final double MIN_HORIZONTAL_REPOSITION_SQ = 0.0025;
    private static final double MIN_VERTICAL_REPOSITION = 0.02;

    private final LivingEntity mob;
    private final String mobName;
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();

    private boolean showPercent;
    private boolean showRaw;
    private BarColor color;
    private BarStyle style;

    private TextDisplay display;
    private String currentTitle = "";
    private double progress = 0.0;
    /**
     * NaN makes the first comparison in updateHealth count as a change, since Double.compare of
     * any real value against NaN is nonzero.
     */
    private double lastRenderedHealth = Double.NaN;
    private double lastRenderedMaxHealth = Double.NaN;
    /**
     * Forces the text to be written even when the computed title equals currentTitle; it is set
     * whenever the display is respawned or the format changes.
     */
    private boolean textDirty = true;

    /**
     * Creates a new mob health bar tracker.
     * A display entity is created lazily on the first health update that needs one.
     */
    public MobHealthBar(LivingEntity mob, BarColor color, BarStyle style, boolean showPercent, boolean showRaw) {
        if (mob == null) {
            throw new IllegalArgumentException("Mob cannot be null");
        }

        this.mob = mob;
        // The name is resolved once here, so later renames of the mob are not picked up.
        this.mobName = resolveMobDisplayName(mob);
        this.color = color;
        this.style = style;
        this.showPercent = showPercent;
        this.showRaw = showRaw;
    }

    /**
     * Updates the display health values for the tracked mob.
     */
    public void updateHealth(double currentHealth, double maxHealth) {
        if (!isValid()) {
            // A dead or removed mob is never drawn; its bar is fully reset instead.
            cleanup();
            return;
        }

        // A bad maximum falls back to 20 and negative health to 0, e.g. (-3, 0) becomes (0, 20),
        // so the division below never divides by zero.
        double safeMax = sanitizeMaxHealth(maxHealth);
        double safeCurrent = Math.max(0.0, currentHealth);

        // Progress is stored before the hide-when-full check, so getProgress follows health even
        // while no display exists.
        progress = clampProgress(safeCurrent / safeMax);

        // At full health the display is despawned; the next damage respawns it through
        // ensureDisplayEntity with textDirty set.
        if (MobHealthConfig.isHideWhenFull() && safeCurrent >= safeMax) {
            removeDisplayEntity();
            currentTitle = "";
            return;
        }

        TextDisplay activeDisplay = ensureDisplayEntity();
        if (activeDisplay == null || !activeDisplay.isValid()) {
            return;
        }

        boolean healthChanged = Double.compare(safeCurrent, lastRenderedHealth) != 0
            || Double.compare(safeMax, lastRenderedMaxHealth) != 0;

        if (textDirty || healthChanged) {
            Component visualText = buildDisplayText(safeCurrent, safeMax);
            // Plain-text comparison ignores colors and avoids resending identical text to the
            // entity.
            String nextTitle = PLAIN_TEXT.serialize(visualText);
            if (textDirty || !nextTitle.equals(currentTitle)) {
                activeDisplay.text(visualText);
                currentTitle = nextTitle;
            }
            textDirty = false;
        }

        // Recorded even when the text was left unchanged, so the next call compares against the
        // values shown now.
        lastRenderedHealth = safeCurrent;
        lastRenderedMaxHealth = safeMax;

        // Runs on every update, even when the health did not change, so the display follows a
        // moving mob.
        updateDisplayPosition(activeDisplay);
    }

    public void setColor(BarColor color) {
        this.color = color;
    }

    public void setStyle(BarStyle style) {
        this.style = style;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
        // Marks the text dirty and redraws at once, so the new format appears without waiting for
        // damage.
        textDirty = true;
        refreshFromMobState();
    }

    public void setShowRaw(boolean showRaw) {
        this.showRaw = showRaw;
        textDirty = true;
        refreshFromMobState();
    }

    public void addPlayer(UUID playerId) {
        if (playerId != null) {
            viewers.add(playerId);
        }
    }

    public void removePlayer(UUID playerId) {
        if (playerId != null) {
            viewers.remove(playerId);
        }

        // Runs even when playerId is null; with the only-when-relevant setting, an empty viewer
        // set despawns the display.
        if (viewers.isEmpty() && MobHealthConfig.isOnlyWhenRelevant()) {
            removeDisplayEntity();
            currentTitle = "";
            progress = 0.0;
        }
    }

    public void removeAll() {
        viewers.clear();

        removeDisplayEntity();
        currentTitle = "";
        progress = 0.0;
    }

    public BossBar getBossBar() {
        return null;
    }

    public LivingEntity getMob() {
        return mob;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public double getProgress() {
        return progress;
    }

    public boolean hasPlayers() {
        return !viewers.isEmpty();
    }

    public int getPlayerCount() {
        return viewers.size();
    }

    public boolean isViewer(UUID playerId) {
        return playerId != null && viewers.contains(playerId);
    }

    public boolean hasActiveDisplay() {
        return display != null && display.isValid();
    }

    public Set<UUID> getViewers() {
        // Returns a snapshot, so callers cannot change the viewer set through it.
        return Set.copyOf(viewers);
    }

    public void refreshFromMobState() {
        if (!isValid()) {
            cleanup();
            return;
        }

        updateHealth(mob.getHealth(), getMaxHealthValue(mob));
    }

    /**
     * Example with both options on, name "Mob", 13.5 of 20: "Mob | 13.5/20 68%", since 0.675 * 100
     * = 67.5 rounds to 68.
     */
    private Component buildDisplayText(double currentHealth, double maxHealth) {
        Component text = Component.text(mobName, NamedTextColor.RED);

        if (showRaw) {
            text = text
                .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
                .append(Component.text(formatHealthValue(currentHealth), NamedTextColor.WHITE))
                .append(Component.text("/", NamedTextColor.GRAY))
                .append(Component.text(formatHealthValue(maxHealth), NamedTextColor.GRAY));
        }

        if (showPercent) {
            int percent = (int) Math.round((currentHealth / maxHealth) * 100.0);
            text = text
                .append(Component.text(" ", NamedTextColor.WHITE))
                .append(Component.text(percent + "%", NamedTextColor.GOLD));
        }

        return text;
    }

    private static String formatHealthValue(double value) {
        // Values within 0.05 of a whole number print without decimals, e.g. 19.97 gives "20" and
        // 13.5 gives "13.5"; Locale.ROOT keeps '.' as the decimal separator.
        if (Math.abs(value - Math.rint(value)) < 0.05) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private String resolveMobDisplayName(LivingEntity targetMob) {
        Component resolved = MobHealthManager.getMobDisplayNameComponent(targetMob);
        // A null or blank name falls back to "Mob", so the text never starts empty.
        if (resolved == null) {
            return "Mob";
        }

        String plain = PLAIN_TEXT.serialize(resolved).trim();
        if (plain.isEmpty()) {
            return "Mob";
        }
        return plain;
    }

    private TextDisplay ensureDisplayEntity() {
        if (display != null && display.isValid()) {
            return display;
        }

        if (!isValid()) {
            return null;
        }

        // Bukkit runs this consumer before the entity enters the world; setPersistent(false) keeps
        // the display from being saved with the chunk.
        TextDisplay spawned = mob.getWorld().spawn(computeDisplayLocation(), TextDisplay.class, created -> {
            created.setBillboard(Display.Billboard.CENTER);
            created.setPersistent(false);
            created.setInvulnerable(true);
            created.setGravity(false);
            created.setSeeThrough(true);
            created.setShadowed(true);
            created.setAlignment(TextDisplay.TextAlignment.CENTER);
            applyInterpolationTuning(created);
        });
        // A new display has no text yet, so the next write must happen even if currentTitle
        // matches.
        textDirty = true;

        display = spawned;
        return spawned;
    }

    private Location computeDisplayLocation() {
        // Works on a clone so the mob's own location is not changed; yaw and pitch are zeroed so
        // the display is not rotated with the mob.
        Location location = mob.getLocation().clone();
        location.setYaw(0f);
        location.setPitch(0f);

        double yOffset = resolveDisplayHeightOffset();
        location.add(0.0, yOffset, 0.0);
        return location;
    }

    /**
     * Example: height 1.95 gives 1.95 + 0.55 + min(0.25, 0.156) = 2.656; height 3.0 gives 3.0 +
     * 0.55 + 0.24 + min(0.15, 0.072) = 3.862.
     */
    private double resolveDisplayHeightOffset() {
        double height = Math.max(0.2, mob.getHeight());
        double scaledLift = Math.min(HEIGHT_SCALE_CAP, height * HEIGHT_SCALE_OFFSET);
        double tallLift = height > TALL_MOB_THRESHOLD
            ? Math.min(TALL_MOB_CAP, (height - TALL_MOB_THRESHOLD) * TALL_MOB_SCALE)
            : 0.0;
        return height + BASE_HEIGHT_OFFSET + scaledLift + tallLift;
    }

    private void updateDisplayPosition(TextDisplay activeDisplay) {
        Location target = computeDisplayLocation();
        Location current = activeDisplay.getLocation();
        if (shouldReposition(current, target)) {
            activeDisplay.teleport(target);
        }
    }

    private static boolean shouldReposition(Location current, Location target) {
        // Missing locations or worlds, or a change of world, always force a teleport.
        if (current == null || target == null) {
            return true;
        }
        if (current.getWorld() == null || target.getWorld() == null) {
            return true;
        }
        if (!current.getWorld().getUID().equals(target.getWorld().getUID())) {
            return true;
        }

        double dx = target.getX() - current.getX();
        double dz = target.getZ() - current.getZ();
        double dy = Math.abs(target.getY() - current.getY());
        double horizontalSq = dx * dx + dz * dz;

        // Example: moving 0.04 sideways (0.0016 squared) and 0.01 up stays below both thresholds,
        // so no teleport is sent.
        return horizontalSq >= MIN_HORIZONTAL_REPOSITION_SQ || dy >= MIN_VERTICAL_REPOSITION;
    }

    /**
     * Applies interpolation controls on Display entities via reflection when available,
     * without failing on API versions that lack them.
     */
    private static void applyInterpolationTuning(TextDisplay display) {
        try {
            // Looked up by reflection and ignored on any failure, so spawning still succeeds where
            // these setters are absent; 2 ticks smooths the movement.
            display.getClass().getMethod("setInterpolationDuration", int.class).invoke(display, 2);
        } catch (Throwable ignored) {
        }
        try {
            display.getClass().getMethod("setTeleportDuration", int.class).invoke(display, 2);
        } catch (Throwable ignored) {
        }
    }

    private void removeDisplayEntity() {
        TextDisplay current = display;
        // The field is cleared before the entity is removed, so later calls see no display even if
        // the removal does nothing.
        display = null;
        textDirty = true;
        if (current != null && current.isValid()) {
            current.remove();
        }
    }

    private static double sanitizeMaxHealth(double maxHealth) {
        if (!Double.isFinite(maxHealth) || maxHealth <= 0.0) {
            return 20.0;
        }
        return maxHealth;
    }

    private static double clampProgress(double value) {
        // A NaN or infinite ratio gives 0, and inverted configured bounds collapse to the minimum,
        // e.g. min 0.1, max 0.05 always gives 0.1.
        if (!Double.isFinite(value)) {
            return 0.0;
        }

        double min = MobHealthConfig.clampMin();
        double max = MobHealthConfig.clampMax();
        if (max < min) {
            max = min;
        }

        return Math.max(min, Math.min(max, value));
    }

    private static double getMaxHealthValue(LivingEntity e) {
        // The maximum comes from the profile resolver, so updates driven by refreshFromMobState
        // use the same maximum as the rest of the system.
        return MobHealthProfileResolver.resolveMaxHealthValue(e);
    }

    public boolean isValid() {
        // A mob that is valid but at zero health counts as invalid, so updateHealth cleans up
        // instead of drawing 0%.
        return mob != null
            && mob.isValid()
            && !mob.isDead()
            && mob.getHealth() > 0;
    }

    public void cleanup() {
        removeDisplayEntity();
        viewers.clear();
        currentTitle = "";
        progress = 0.0;
        // Resetting to NaN means the next update treats the health as changed and redraws.
        lastRenderedHealth = Double.NaN;
        lastRenderedMaxHealth = Double.NaN;
        textDirty = true;
    }

    @Override
    public String toString() {
        return String.format(
            Locale.ROOT,
            "MobHealthBar{mob=%s, players=%d, progress=%.2f, color=%s, style=%s}",
            mobName,
            getPlayerCount(),
            getProgress(),
            color,
            style
        );
    }
}
