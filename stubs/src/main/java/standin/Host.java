// Stand-in: the host's own part of player actions (host API stand-in for RunestoneCore; not the real server).
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** What the server itself does when players join, move, chat, fight, die, click and sleep: it fires the events. */
public final class Host {
    private Host() {
    }

    private static Server server() { return Bukkit.getServer(); }

    private static void call(org.bukkit.event.Event e) { server().getPluginManager().callEvent(e); }

    // ------------------------------------------------------------------ join and quit

    /** A player logs in: pre-login (may refuse), whitelist, then join. Returns null when refused. */
    public static Player join(String name, boolean op, List<String> grants) {
        Server server = server();
        if (server.getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        Player player = server.knownPlayer(name);
        player.setOp(op);
        for (String g : grants) {
            if (g.startsWith("-")) player.setPermission(g.substring(1), false);
            else player.setPermission(g.startsWith("+") ? g.substring(1) : g, true);
        }
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, player.getUniqueId());
        call(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            server.deliver(player, "kick", pre.kickMessage());
            return null;
        }
        // No PlayerLoginEvent is fired between pre-login and this check, unlike a Bukkit server,
        // which fires it after pre-login; as in the game, operators pass the whitelist.
        if (server.hasWhitelist() && !player.isWhitelisted() && !op) {
            server.deliver(player, "kick", "You are not whitelisted on this server!");
            return null;
        }
        player.markJoined(System.currentTimeMillis());
        Location at = player.getLocation() != null ? player.getLocation() : player.savedLocation();
        if (at == null || at.getWorld() == null || server.getWorld(at.getWorld().getName()) == null) {
            at = server.getWorlds().get(0).getSpawnLocation();
        }
        player.setDead(false);
        player.setHealthDirect(player.getMaxHealth());
        player.setLocationDirect(at);
        at.getWorld().addEntity(player);
        player.setOnline(true);
        server.setOnline(player, true);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game"));
        call(event);
        if (event.joinMessage() != null) server.broadcast(event.joinMessage());
        return player;
    }

    public static void quit(Player player) {
        Server server = server();
        if (!player.isOnline()) return;
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game"));
        call(event);
        player.setOnline(false);
        server.setOnline(player, false);
        // A disconnected client shows no boss bars any more.
        for (net.kyori.adventure.bossbar.BossBar bar : new ArrayList<>(player.activeBossBars())) player.hideBossBar(bar);
        if (player.getWorld() != null) player.getWorld().removeEntity(player);
        player.restoreCache(player.getFirstPlayed(), player.getLastPlayed()); // offline now: has played before
        if (event.quitMessage() != null) server.broadcast(event.quitMessage());
    }

    public static void kick(Player player, Component reason) {
        if (!player.isOnline()) return;
        PlayerKickEvent event = new PlayerKickEvent(player, reason, Component.text(player.getName() + " left the game"));
        call(event);
        if (event.isCancelled()) return;
        server().deliver(player, "kick", event.reason());
        quit(player);
    }

    // ------------------------------------------------------------------ movement

    public static boolean teleport(Player player, Location to, PlayerTeleportEvent.TeleportCause cause) {
        Location from = player.getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(player, from, to.clone(), cause);
        call(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        World fromWorld = from.getWorld();
        player.setLocationDirect(event.getTo());
        if (fromWorld != event.getTo().getWorld()) call(new PlayerChangedWorldEvent(player, fromWorld));
        return true;
    }

    /** A walking move; listeners may cancel it (the player stays) or change where it ends. */
    public static boolean move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to.clone());
        call(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        player.setLocationDirect(event.getTo());
        player.setInBed(false);
        return true;
    }

    // ------------------------------------------------------------------ chat and commands

    /** Chat: the legacy and the Paper chat events (both asynchronous), then delivery to every viewer. */
    public static void chat(Player player, String message) {
        Server server = server();
        Set<Player> recipients = new HashSet<>(server.getOnlinePlayers());
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, message, recipients);
        runAsync(() -> call(legacy));
        if (legacy.isCancelled()) return;
        Set<Audience> viewers = new java.util.LinkedHashSet<>(legacy.getRecipients());
        viewers.add(server.getConsoleSender());
        AsyncChatEvent event = new AsyncChatEvent(true, player, viewers, Component.text(legacy.getMessage()));
        runAsync(() -> call(event));
        if (event.isCancelled()) return;
        for (Audience viewer : new ArrayList<>(event.viewers())) {
            viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
        }
    }

    private static void runAsync(Runnable r) {
        Server server = server();
        server.getScheduler().runAsyncNow(r);
    }

    /** A player types a command: PlayerCommandPreprocessEvent may stop it, else it is dispatched. */
    public static boolean command(Player player, String line) {
        String msg = line.startsWith("/") ? line : "/" + line;
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, msg);
        call(event);
        if (event.isCancelled()) return false;
        return server().dispatchCommand(player, event.getMessage().substring(1));
    }

    // ------------------------------------------------------------------ blocks and clicks

    public static boolean breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        call(event);
        if (event.isCancelled()) return false;
        // The block just turns to air, with no item drops and no experience, whereas the game
        // drops the block's items when a player in survival mode breaks it.
        block.setType(Material.AIR);
        return true;
    }

    /** Places the block held in the main hand at the given position. */
    public static boolean placeBlock(Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir() || !hand.getType().isBlock()) throw new IllegalStateException(player.getName() + " holds no block");
        Material previous = block.getType();
        block.setType(hand.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(block, hand.clone(), player);
        call(event);
        if (event.isCancelled()) {
            block.setType(previous);
            return false;
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            player.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        }
        return true;
    }

    /** Left or right click on a block (or the air when block is null) with the held item. */
    public static PlayerInteractEvent click(Player player, Block block, boolean right) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        Action action = block == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        // The clicked face is always UP here, while the game reports the face of the block that
        // the player's crosshair hit.
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, hand.getType().isAir() ? null : hand, block, BlockFace.UP, EquipmentSlot.HAND);
        call(event);
        if (right && block != null && event.useInteractedBlock() != org.bukkit.event.Event.Result.DENY
                && block.getState() instanceof org.bukkit.inventory.InventoryHolder holder) {
            player.openInventory(holder.getInventory());
        }
        return event;
    }

    public static boolean clickEntity(Player player, Entity target) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND);
        call(event);
        return !event.isCancelled();
    }

    public static void holdSlot(Player player, int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot);
        call(event);
        if (!event.isCancelled()) player.getInventory().setHeldItemSlot(slot);
    }

    /** A click in the open inventory: the event first; if nobody cancels, the item moves as in the game. */
    public static InventoryClickEvent clickSlot(Player player, int rawSlot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        // Only QUICKBAR or CONTAINER is reported here, whereas the game also gives ARMOR, RESULT,
        // CRAFTING, FUEL and OUTSIDE slot types.
        InventoryType.SlotType slotType = rawSlot >= view.getTopInventory().getSize() + 36 - 9 ? InventoryType.SlotType.QUICKBAR
                : InventoryType.SlotType.CONTAINER;
        InventoryClickEvent event = new InventoryClickEvent(view, slotType, rawSlot, click);
        call(event);
        if (event.isCancelled() || !player.hasOpenInventory()) return event;
        ItemStack current = view.getItem(rawSlot);
        if (click.isShiftClick()) {
            if (current != null) {
                org.bukkit.inventory.Inventory other = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
                java.util.Map<Integer, ItemStack> left = other.addItem(current.clone());
                view.setItem(rawSlot, left.isEmpty() ? null : left.get(0));
            }
        } else {
            ItemStack cursor = view.getCursor();
            view.setItem(rawSlot, cursor);
            view.setCursor(current);
        }
        return event;
    }

    /**
     * Crafting in the player's own grid with a recipe whose result is {@code result}: the grid shows it
     * (PrepareItemCraftEvent, which may clear it), then the player takes it (CraftItemEvent, which may be cancelled).
     * Returns whether the item went into the player's inventory.
     */
    public static boolean craft(Player player, ItemStack result) {
        InventoryView view = player.getOpenInventory();
        if (!(view.getTopInventory() instanceof org.bukkit.inventory.CraftingInventory grid)) return false;
        grid.setResult(result.clone());
        call(new org.bukkit.event.inventory.PrepareItemCraftEvent(view));
        ItemStack shown = grid.getResult();
        if (shown == null) return false;
        org.bukkit.event.inventory.CraftItemEvent take = new org.bukkit.event.inventory.CraftItemEvent(view,
                InventoryType.SlotType.RESULT, 0, ClickType.LEFT);
        call(take);
        grid.setResult(null);
        if (take.isCancelled()) return false;
        // The grid's ingredients are never used up here, unlike the game, which takes one of each
        // ingredient per craft.
        player.getInventory().addItem(shown);
        return true;
    }

    // ------------------------------------------------------------------ fighting and dying

    /** Damage through EntityDamage(ByEntity)Event; invulnerable entities and creative players take none. */
    public static void damage(LivingEntity target, double amount, Entity source) {
        if (target.isDead() || target.isInvulnerable()) return;
        if (target instanceof Player p && (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR)) return;
        EntityDamageEvent event = source == null
                ? new EntityDamageEvent(target, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, target, source instanceof Projectile
                        ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        call(event);
        if (event.isCancelled()) return;
        Player killer = source instanceof Player p ? p
                : source instanceof Projectile pr && pr.getShooter() instanceof Player p2 ? p2 : null;
        if (killer != null) target.setKiller(killer);
        double health = target.getHealth() - event.getFinalDamage();
        if (health <= 0) {
            target.setHealthDirect(0);
            die(target);
        } else {
            target.setHealthDirect(Math.min(health, target.getMaxHealth()));
        }
    }

    /** A kill: by an attacker, its last blow on a target worn down to a sliver of health (the plug-in may rewrite the blow's damage). */
    public static void kill(LivingEntity target, Entity source) {
        double before = target.getHealth(), sliver = source == null ? before : Math.min(before, 0.01);
        target.setHealthDirect(sliver);
        damage(target, before + 1000, source);
        if (!target.isDead() && target.getHealth() == sliver) target.setHealthDirect(before);
    }

    /** Death: the death event, drops, and for players an immediate respawn at the main world's spawn. */
    public static void die(LivingEntity entity) {
        if (entity.isDead()) return;
        entity.setDead(true);
        Location at = entity.getLocation();
        if (entity instanceof Player player) {
            List<ItemStack> drops = new ArrayList<>();
            for (ItemStack s : player.getInventory().getContents()) if (s != null) drops.add(s);
            Player killer = player.getKiller();
            String text = killer != null ? player.getName() + " was slain by " + killer.getName() : player.getName() + " died";
            PlayerDeathEvent event = new PlayerDeathEvent(player, drops, Math.min(100, player.getLevel() * 7), Component.text(text));
            call(event);
            player.setLastDeathMessage(event.deathMessage());
            if (!event.getKeepInventory()) {
                player.getInventory().clear();
                for (ItemStack s : event.getDrops()) at.getWorld().dropItemNaturally(at, s);
            }
            if (!event.getKeepLevel()) player.setLevel(0);
            if (event.deathMessage() != null) server().broadcast(event.deathMessage());
            // The player respawns at once here, whereas in the game a dead player stays dead until
            // the client asks to respawn.
            respawn(player);
        } else {
            List<ItemStack> drops = defaultDrops(entity.getType());
            // Experience is a flat 5 for monsters and 1 for any other entity, while the game's
            // amount depends on the mob.
            EntityDeathEvent event = new EntityDeathEvent(entity, drops, entity instanceof org.bukkit.entity.Monster ? 5 : 1);
            call(event);
            for (ItemStack s : event.getDrops()) at.getWorld().dropItemNaturally(at, s);
            if (event.getDroppedExp() > 0) at.getWorld().addEntity(new ExperienceOrb(at));
            entity.remove();
        }
    }

    private static void respawn(Player player) {
        World main = server().getWorlds().get(0);
        // The respawn point is always the main world's spawn, with the bed-spawn flag false,
        // whereas Bukkit passes the player's bed or respawn anchor location when one is set.
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, main.getSpawnLocation(), false);
        call(event);
        World from = player.getWorld();
        player.setDead(false);
        player.setKiller(null);
        player.setHealthDirect(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setLocationDirect(event.getRespawnLocation());
        if (from != player.getWorld()) call(new PlayerChangedWorldEvent(player, from));
    }

    /**
     * Each mob type gives at most one fixed item, whereas the game rolls loot tables with random
     * counts, looting bonuses and rare drops.
     */
    private static List<ItemStack> defaultDrops(EntityType type) {
        List<ItemStack> drops = new ArrayList<>();
        switch (type) {
            case ZOMBIE, HUSK, DROWNED -> drops.add(new ItemStack(Material.ROTTEN_FLESH, 1));
            case SKELETON, STRAY -> drops.add(new ItemStack(Material.BONE, 1));
            case CREEPER -> drops.add(new ItemStack(Material.GUNPOWDER, 1));
            case SPIDER, CAVE_SPIDER -> drops.add(new ItemStack(Material.STRING, 1));
            case COW -> drops.add(new ItemStack(Material.BEEF, 1));
            case PIG -> drops.add(new ItemStack(Material.PORKCHOP, 1));
            case CHICKEN -> drops.add(new ItemStack(Material.FEATHER, 1));
            default -> { }
        }
        return drops;
    }

    // ------------------------------------------------------------------ sleeping

    /** A player gets into a bed next to them; the result says whether it is night (or storming). */
    public static PlayerBedEnterEvent enterBed(Player player) {
        World w = player.getWorld();
        long t = w.getTime();
        boolean canSleep = w.getEnvironment() == World.Environment.NORMAL && (t >= 12542 && t <= 23459 || w.isThundering());
        // The block at the player's feet stands in for the bed, with no check that it is a bed;
        // the game also refuses sleep when monsters are near or the bed is out of reach.
        Block bed = player.getLocation().getBlock();
        PlayerBedEnterEvent event = new PlayerBedEnterEvent(player, bed, canSleep
                ? PlayerBedEnterEvent.BedEnterResult.OK : PlayerBedEnterEvent.BedEnterResult.NOT_POSSIBLE_NOW);
        player.setInBed(!event.isCancelled());
        call(event);
        if (event.isCancelled()) player.setInBed(false);
        return event;
    }

    // ------------------------------------------------------------------ explosions, fire and mob grief

    /** An entity explodes: the blocks within the radius that stay in the event's list are destroyed; -1 if cancelled. */
    public static int explode(Entity source, double radius) {
        Location at = source.getLocation();
        List<Block> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    Block b = at.getWorld().getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                    // Every non-air block in the sphere is listed, regardless of blast resistance,
                    // so bedrock and obsidian are destroyed too; the game's explosion rays weaken
                    // through resistant blocks, and nearby entities take no damage here.
                    if (!b.getType().isAir() && x * x + y * y + z * z <= radius * radius) blocks.add(b);
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(source, at, blocks);
        call(event);
        if (event.isCancelled()) return -1;
        // The destroyed blocks drop nothing here, while the game drops a share of them set by the
        // event's yield.
        for (Block b : event.blockList()) b.setType(Material.AIR);
        return event.blockList().size();
    }

    /** Fire reaches a block (spread, lava, ...): it burns the block away unless the ignite or burn event is cancelled. */
    public static boolean ignite(Block block, BlockIgniteEvent.IgniteCause cause) {
        BlockIgniteEvent ignite = new BlockIgniteEvent(block, cause);
        call(ignite);
        if (ignite.isCancelled()) return false;
        BlockBurnEvent burn = new BlockBurnEvent(block);
        call(burn);
        if (burn.isCancelled()) return false;
        // The block itself becomes fire at once; in the game the ignition places fire, and
        // BlockBurnEvent fires only later, when that fire destroys a flammable block.
        block.setType(Material.FIRE);
        return true;
    }

    /** A mob takes or breaks a block (an enderman, a zombie on a door). */
    public static boolean mobChangesBlock(Entity mob, Block block) {
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(mob, block);
        call(event);
        if (event.isCancelled()) return false;
        block.setType(Material.AIR);
        return true;
    }
}
