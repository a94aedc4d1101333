package com.cyvivik.core.worldrules;

import com.cyvivik.core.messaging.Messages;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Enforces the rules WorldRuleManager stores. Every check goes through the manager, so region,
 * player, MMO-world and global values apply in its order; players are checked with the player
 * variant (their own overrides included), other entities and blocks by location.
 *
 * A player who tries a forbidden action fires a WorldRuleViolatedEvent; a listener that cancels
 * it lets the action through, otherwise the action is cancelled and the event's message sent.
 * Environmental rules (fall damage, fire, explosions, mobs, hunger, regeneration) just cancel.
 *
 * DISABLE_CUSTOM_COMBAT is not handled here: the combat damage listener would have to consult it.
 */
public class WorldRuleListener implements Listener {

    /** Crafting and other work stations, restricted together with containers by INTERACT_RESTRICTED. */
    private static final Set<Material> STATIONS = Set.of(
            Material.CRAFTING_TABLE, Material.ENCHANTING_TABLE, Material.ANVIL, Material.CHIPPED_ANVIL,
            Material.DAMAGED_ANVIL, Material.GRINDSTONE, Material.LOOM, Material.CARTOGRAPHY_TABLE,
            Material.SMITHING_TABLE, Material.STONECUTTER, Material.ENDER_CHEST);

    private final WorldRuleManager ruleManager;
    /** Last violation message per player in epoch milliseconds, to throttle repeats. */
    private final Map<UUID, Long> lastMsg = new HashMap<>();

    public WorldRuleListener(WorldRuleManager ruleManager) {
        this.ruleManager = ruleManager;
    }

    private boolean isOn(Entity entity, WorldRuleType rule) {
        // Players go through the player variant so their own overrides count; any other entity is
        // judged by where it stands.
        return entity instanceof Player p ? ruleManager.isRuleEnabled(p, rule) : ruleManager.isRuleEnabled(entity.getLocation(), rule);
    }

    /** True when the rule is on for this player and the violation stands (see violated). */
    private boolean denies(Player p, WorldRuleType rule, Location at) {
        // Short-circuits: the violation event fires only when the rule is on, so its listeners
        // never see allowed actions.
        return ruleManager.isRuleEnabled(p, rule) && violated(p, rule, at);
    }

    /**
     * Fires the violation; true when no listener cancelled it, and the player is then told (at
     * most once per 1500 ms).
     */
    private boolean violated(Player p, WorldRuleType rule, Location at) {
        WorldRuleViolatedEvent event = new WorldRuleViolatedEvent(p, rule, at);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled violation lets the action through: no message is sent and the throttle time
        // is left as it was.
        if (event.isCancelled()) return false;
        String msg = event.getViolationMessage();
        long now = System.currentTimeMillis();
        Long last = lastMsg.get(p.getUniqueId());
        // The throttle is per player across all rules, and the time is stored only when a message
        // goes out. Violations at 0, 1000 and 1600 ms send messages at 0 and 1600. A null or blank
        // message still denies the action, silently.
        if (msg != null && !msg.isBlank() && (last == null || now - last >= 1500L)) {
            lastMsg.put(p.getUniqueId(), now);
            Messages.sendError(p, "<red>" + msg);
        }
        return true;
    }

    // ---- Global environment rules ----

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFallDamage(EntityDamageEvent e) {
        // Checked for any entity; mobs are judged by location, players with their own overrides.
        if (e.getCause() == EntityDamageEvent.DamageCause.FALL && isOn(e.getEntity(), WorldRuleType.DISABLE_FALL_DAMAGE)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent e) {
        BlockIgniteEvent.IgniteCause cause = e.getCause();
        // Only fire that spreads or comes from lava; flint and steel, lightning and other causes
        // still light blocks.
        if (cause != BlockIgniteEvent.IgniteCause.SPREAD && cause != BlockIgniteEvent.IgniteCause.LAVA) return;
        if (ruleManager.isRuleEnabled(e.getBlock().getLocation(), WorldRuleType.DISABLE_FIRE_SPREAD)) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e) {
        if (ruleManager.isRuleEnabled(e.getBlock().getLocation(), WorldRuleType.DISABLE_FIRE_SPREAD)) e.setCancelled(true);
    }

    /** An explosion by a mob (creeper) that is allowed still breaks no blocks under mob griefing. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        // Explosions off cancels the whole blast, damage included; the griefing check below is
        // reached only when explosions are allowed.
        if (ruleManager.isRuleEnabled(e.getLocation(), WorldRuleType.DISABLE_EXPLOSIONS)) {
            e.setCancelled(true);
        } else if (e.getEntity() instanceof LivingEntity && isOn(e.getEntity(), WorldRuleType.DISABLE_MOB_GRIEFING)) {
            // The blast still happens, with its damage and knockback, but breaks no blocks.
            e.blockList().clear();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        if (ruleManager.isRuleEnabled(e.getBlock().getLocation(), WorldRuleType.DISABLE_EXPLOSIONS)) e.setCancelled(true);
    }

    /** Mobs changing blocks (endermen, ravagers, zombies on doors...); falling blocks are not mobs. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMobGrief(EntityChangeBlockEvent e) {
        // Players are left to the build rules; non-living entities such as falling blocks are
        // never stopped.
        if (!(e.getEntity() instanceof LivingEntity) || e.getEntity() instanceof Player) return;
        if (isOn(e.getEntity(), WorldRuleType.DISABLE_MOB_GRIEFING)) e.setCancelled(true);
    }

    /** Only natural spawns, like the vanilla rule: spawners, eggs, breeding and plug-ins still spawn. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent e) {
        if (e.getSpawnReason() == CreatureSpawnEvent.SpawnReason.NATURAL && isOn(e.getEntity(), WorldRuleType.DISABLE_MOB_SPAWNING)) {
            e.setCancelled(true);
        }
    }

    /** Food may still go up (eating), never down. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent e) {
        // Cancelled only when the new level is lower: 20 to 19 is stopped, 15 to 20 from eating
        // passes.
        if (e.getEntity() instanceof Player p && e.getFoodLevel() < p.getFoodLevel()
                && ruleManager.isRuleEnabled(p, WorldRuleType.DISABLE_HUNGER)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRegen(EntityRegainHealthEvent e) {
        EntityRegainHealthEvent.RegainReason reason = e.getRegainReason();
        // Only regeneration from a full food bar and natural regen; potions and other healing
        // reasons still heal.
        if (reason != EntityRegainHealthEvent.RegainReason.SATIATED && reason != EntityRegainHealthEvent.RegainReason.REGEN) return;
        if (e.getEntity() instanceof Player p && ruleManager.isRuleEnabled(p, WorldRuleType.DISABLE_NATURAL_REGEN)) {
            e.setCancelled(true);
        }
    }

    // ---- Combat: DISABLE_COMBAT (any fight with a player), NO_PVP / COMBAT_RESTRICTED_WORLDS /
    // safe zones (player against player), NO_PVE (player against mob or mob against player) ----

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCombat(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof LivingEntity victim)) return;
        Entity damager = e.getDamager();
        // An arrow or other projectile shot by a player counts as that player; any other damager
        // leaves the attacker null.
        Player attacker = damager instanceof Player p ? p
                : damager instanceof Projectile proj && proj.getShooter() instanceof Player s ? s : null;
        WorldRuleType rule = combatRule(attacker, victim);
        // Null means this fight is allowed.
        if (rule == null) return;
        // A mob attacking a player has no one to report; the hit is simply cancelled.
        if (attacker == null || violated(attacker, rule, victim.getLocation())) e.setCancelled(true);
    }

    /** The first rule that forbids this fight, or null when it is allowed. */
    private WorldRuleType combatRule(Player attacker, LivingEntity victim) {
        boolean pvp = victim instanceof Player;
        // Mob against mob is never restricted.
        if (attacker == null && !pvp) return null;
        // Checked first, so DISABLE_COMBAT is the rule reported when several apply.
        if (either(attacker, victim, WorldRuleType.DISABLE_COMBAT)) return WorldRuleType.DISABLE_COMBAT;
        // A fight with a mob on either side can only fall under NO_PVE; the rules below need two
        // players.
        if (attacker == null || !pvp) return either(attacker, victim, WorldRuleType.NO_PVE) ? WorldRuleType.NO_PVE : null;
        if (either(attacker, victim, WorldRuleType.NO_PVP)) return WorldRuleType.NO_PVP;
        if (either(attacker, victim, WorldRuleType.COMBAT_RESTRICTED_WORLDS)) return WorldRuleType.COMBAT_RESTRICTED_WORLDS;
        // A safe-zone region at either player's location, or SAFE_ZONES on for either, forbids the
        // fight.
        if (ruleManager.isInSafeZone(victim.getLocation()) || ruleManager.isInSafeZone(attacker.getLocation())
                || either(attacker, victim, WorldRuleType.SAFE_ZONES)) {
            return WorldRuleType.SAFE_ZONES;
        }
        return null;
    }

    private boolean either(Player attacker, LivingEntity victim, WorldRuleType rule) {
        // The rule on for either side is enough; with no attacker only the victim counts.
        return (attacker != null && isOn(attacker, rule)) || isOn(victim, rule);
    }

    // ---- Player rules ----

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent e) {
        // Only starting to glide is checked; stopping is never blocked.
        if (e.isGliding() && e.getEntity() instanceof Player p && denies(p, WorldRuleType.DISABLE_ELYTRA, p.getLocation())) {
            e.setCancelled(true);
        }
    }

    /** Not ignoreCancelled: a right click on air arrives already cancelled but still throws. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPearl(PlayerInteractEvent e) {
        ItemStack item = e.getItem();
        // The item is null for an empty hand.
        if (item == null || item.getType() != Material.ENDER_PEARL) return;
        // Left clicks and physical presses do not throw a pearl.
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (denies(e.getPlayer(), WorldRuleType.DISABLE_ENDER_PEARLS, e.getPlayer().getLocation())) e.setCancelled(true);
    }

    /** Fires only when a totem is held: the event comes cancelled otherwise. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTotem(EntityResurrectEvent e) {
        if (e.getEntity() instanceof Player p && denies(p, WorldRuleType.DISABLE_TOTEMS, p.getLocation())) {
            e.setCancelled(true);
        }
    }

    /** Teleports the player asks for: commands, plug-in teleports (/home, /tpa...), pearls, chorus fruit. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        // Other causes, such as portals, are never checked.
        switch (e.getCause()) {
            case COMMAND, PLUGIN, ENDER_PEARL, CHORUS_FRUIT -> {
                // Judged where the player stands before the teleport, not at the destination.
                if (denies(e.getPlayer(), WorldRuleType.DISABLE_TELEPORTATION, e.getFrom())) e.setCancelled(true);
            }
            default -> { }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFlight(PlayerToggleFlightEvent e) {
        // Only turning flight on is checked; landing is never blocked.
        if (e.isFlying() && denies(e.getPlayer(), WorldRuleType.DISABLE_FLIGHT, e.getPlayer().getLocation())) {
            e.setCancelled(true);
        }
    }

    // ---- Building and interaction ----

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (buildDenied(e.getPlayer(), e.getBlock().getLocation())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (buildDenied(e.getPlayer(), e.getBlock().getLocation())) e.setCancelled(true);
    }

    private boolean buildDenied(Player p, Location at) {
        // Short-circuits: once NO_BUILDING denies, NO_GRIEFING is not asked, so one attempt fires
        // at most one unhandled violation.
        return denies(p, WorldRuleType.NO_BUILDING, at) || denies(p, WorldRuleType.NO_GRIEFING, at);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onUseBlock(PlayerInteractEvent e) {
        Block b = e.getClickedBlock();
        if (b == null || e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Only blocks holding an inventory and the listed stations; doors, buttons and levers stay
        // usable.
        if (!(b.getState() instanceof InventoryHolder) && !STATIONS.contains(b.getType())) return;
        if (denies(e.getPlayer(), WorldRuleType.INTERACT_RESTRICTED, b.getLocation())) e.setCancelled(true);
    }

    // ---- MMO world rules ----

    /** LOW, so graves and other death handlers already see the kept inventory. */
    @EventHandler(priority = EventPriority.LOW)
    public void onDeathPenalty(PlayerDeathEvent e) {
        // A Player argument, so the player's own overrides apply.
        if (!ruleManager.isRuleEnabled(e.getEntity(), WorldRuleType.NO_DEATH_PENALTY_WORLDS)) return;
        e.setKeepInventory(true);
        // Kept items still count as drops unless the list is cleared; without this they would be
        // both kept and dropped.
        e.getDrops().clear();
        e.setKeepLevel(true);
        // With the level kept, the experience orbs are removed too, so no experience is gained
        // twice.
        e.setDroppedExp(0);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onXpDrop(EntityDeathEvent e) {
        // Mobs are judged by location, a dying player with the player variant.
        if (isOn(e.getEntity(), WorldRuleType.NO_XP_WORLDS)) e.setDroppedExp(0);
    }

    // ---- Content restrictions (worldrules.content_restrictions) ----

    /** Elytra cannot be picked up (from item frames or anywhere) in the listed worlds. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onElytraPickup(EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof Player) || e.getItem().getItemStack().getType() != Material.ELYTRA) return;
        // Only the configured world names decide this; regions and player overrides play no part.
        // Mobs may still pick elytra up.
        if (WorldRuleConfig.isElytraLootRestrictionEnabled()
                && WorldRuleConfig.getElytraLootRestrictionWorlds().contains(e.getEntity().getWorld().getName())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onShulkerCraft(CraftItemEvent e) {
        ItemStack result = e.getCurrentItem();
        // Returns before reading the config for anything that is not a shulker box.
        if (result == null || !Tag.SHULKER_BOXES.isTagged(result.getType())) return;
        if (!WorldRuleConfig.isShulkerBoxCraftingRestrictionEnabled()) return;
        // Cancelled in every world, with no violation event and no throttle; the configured
        // message is sent as it stands.
        e.setCancelled(true);
        if (e.getWhoClicked() instanceof Player p) {
            Messages.sendError(p, WorldRuleConfig.getShulkerBoxCraftingRestrictionMessage());
        }
    }
}
