/*
 * Enforces jail restrictions on Paper events: most handlers look up the acting player's UUID with
 * JailManager.isJailed, cancel the event when jailed, and explain why through sendError or
 * sendInfo. Each message goes through the same pipeline: getMessage reads messages.yml or falls
 * back to built-in MiniMessage text, then applyPlaceholders fills in values, then Messages
 * delivers it. Blocked chat is also relayed to staff through ModerationManager's staff chat
 * manager on the server thread. Teleports that leave the jail radius are cancelled, and a delayed
 * join task reports jail status and pulls the player back inside the radius.
 */
package com.cyvivik.core.moderation.jail;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.moderation.ModerationManager;

import io.papermc.paper.entity.Leashable;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Listener for jail-related events.
 */
public class JailListener implements Listener {

    private final JailManager jailManager;
    private final RunestoneCore plugin;
    private final YamlFile messagesFile;

    public JailListener(JailManager jailManager, RunestoneCore plugin) {
        this.jailManager = jailManager;
        this.plugin = plugin;
        // With a null plugin there is no messages file, and every getMessage call returns its
        // fallback text; otherwise the file is loaded once, here.
        this.messagesFile = plugin != null ? new YamlFile(plugin, "messages.yml") : null;
        if (this.messagesFile != null) {
            this.messagesFile.load();
        }
        LogUtil.info("JailListener initialized");
    }

    /**
     * Prevent jailed players from chatting.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (jailManager.isJailed(player.getUniqueId())) {
            event.setCancelled(true);

            final String rawMessage;
            // The chat component is flattened to plain text on the event's thread, before any
            // scheduling, so the lambda captures a finished String rather than the event.
            rawMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
            Runnable notifyTask = () -> {
                sendError(
                    player,
                    "moderation.jail.chat_blocked",
                        "<red>You cannot chat while jailed.</red>",
                        Map.of());

                String relayTemplate = getMessage(
                    "moderation.jail.chat_staff_relay",
                        "<gray>[Jailed Chat] <player>: <message></gray>");
                String relayMessage = applyPlaceholders(
                    relayTemplate,
                    Map.of(
                        "player", player.getName(),
                        "message", MiniMessage.miniMessage().escapeTags(rawMessage)
                    ));
                ModerationManager.getInstance()
                    .getStaffChatManager()
                    .sendSystemMessage(relayMessage);
            };
            // AsyncChatEvent can fire off the main thread, so the reply and the staff relay are
            // moved onto the server thread with runTask; a synchronous event runs them inline.
            if (event.isAsynchronous()) {
                Bukkit.getScheduler().runTask(plugin, notifyTask);
            } else {
                notifyTask.run();
            }
        }
    }

    /**
     * Prevent jailed players from using most commands.
     * Allowed commands: /help, /petition, /jailtime, and private messages
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (jailManager.isJailed(player.getUniqueId())) {
            String command = event.getMessage().toLowerCase();
            // Example: "/MSG Bob hi" lowercases to "/msg bob hi", splits to "/msg", and drops the
            // slash to give "msg", which is allowed; "/minecraft:msg" gives "minecraft:msg", which
            // matches no entry because comparison is exact.
            String baseCommand = command.split(" ")[0].substring(1); // Remove the leading '/'

            // List of allowed commands for jailed players
            boolean allowed = false;
            // These names must stay in step with the available_commands fallback text below, which
            // lists them for the player.
            String[] allowedCommands = { "msg", "tell", "reply", "r", "help", "petition", "jailtime" };

            for (String allowedCmd : allowedCommands) {
                if (baseCommand.equals(allowedCmd)) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) {
                event.setCancelled(true);
                sendError(
                    player,
                    "moderation.jail.command_blocked",
                    "<red>You cannot use that command while jailed.</red>",
                    Map.of());
                sendInfo(
                    player,
                    "moderation.jail.available_commands",
                    "<gray>Available commands: <white>/msg, /tell, /reply, /r, /help, /petition, /jailtime</white></gray>",
                    Map.of());
            }
        }
    }

    /**
     * Prevent jailed players from interacting with blocks.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (jailManager.isJailed(player.getUniqueId())) {
            // Every PlayerInteractEvent is cancelled whatever its action or target block, and a
            // message is sent each time.
            event.setCancelled(true);
            sendError(
                player,
                "moderation.jail.interact_blocked",
                "<red>You cannot interact while jailed.</red>",
                Map.of());
        }
    }

    /**
     * Prevent jailed players from interacting with entities.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();

        // This check runs before the jail check, so a right-click on a Leashable entity with a
        // lead in either hand is never cancelled here, jailed or not.
        if (isVanillaLeadLeashInteraction(event)) {
            return;
        }

        if (jailManager.isJailed(player.getUniqueId())) {
            event.setCancelled(true);
            sendError(
                player,
                "moderation.jail.entity_interact_blocked",
                "<red>You cannot interact with entities while jailed.</red>",
                Map.of());
        }
    }

    /**
     * Prevent jailed players from dropping items.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (jailManager.isJailed(player.getUniqueId())) {
            event.setCancelled(true);
            sendError(
                player,
                "moderation.jail.drop_blocked",
                "<red>You cannot drop items while jailed.</red>",
                Map.of());
        }
    }

    /**
     * Prevent jailed players from picking up items.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Pickups are cancelled silently; unlike the other handlers, no message is sent.
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();

        if (jailManager.isJailed(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Prevent jailed players from opening inventories or moving items.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // The clicker is a HumanEntity, which need not be a Player, so non-players are ignored.
        if (!(event.getWhoClicked() instanceof Player))
            return;
        Player player = (Player) event.getWhoClicked();

        if (jailManager.isJailed(player.getUniqueId())) {
            event.setCancelled(true);
            sendError(
                player,
                "moderation.jail.inventory_blocked",
                "<red>You cannot modify your inventory while jailed.</red>",
                Map.of());
        }
    }

    /**
     * Prevent jailed players from taking damage or dealing damage.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player) {
            Player victim = (Player) event.getEntity();
            // The victim check comes first and returns early, so damage to a jailed player is
            // cancelled whatever its source, without a message.
            if (jailManager.isJailed(victim.getUniqueId())) {
                // Jailed players cannot take damage
                event.setCancelled(true);
                return;
            }
        }

        // Check if a jailed player is dealing damage
        if (event instanceof EntityDamageByEntityEvent) {
            EntityDamageByEntityEvent damageEvent = (EntityDamageByEntityEvent) event;
            // Only a direct Player damager is matched; the cancel applies whatever entity is being
            // hit.
            if (damageEvent.getDamager() instanceof Player) {
                Player damager = (Player) damageEvent.getDamager();
                if (jailManager.isJailed(damager.getUniqueId())) {
                    event.setCancelled(true);
                    sendError(
                        damager,
                        "moderation.jail.damage_blocked",
                        "<red>You cannot damage other players while jailed.</red>",
                        Map.of());
                }
            }
        }
    }

    /**
     * Prevent jailed players from teleporting outside their jail zone.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();

        if (jailManager.isJailed(player.getUniqueId())) {
            JailRecord record = jailManager.getJailRecord(player.getUniqueId());
            // If isJailed is true but no record is returned, the teleport is let through
            // unchecked.
            if (record == null) return;
            String currentJail = record.getJailName();
            JailLocation jailLocation = jailManager.getJailLocation(currentJail);

            // A jail name with no configured location leaves teleports unrestricted; a null
            // destination is also let through.
            if (jailLocation != null) {
                // Check if destination is within jail radius
                if (event.getTo() != null && !jailLocation.isWithinRadius(event.getTo())) {
                    event.setCancelled(true);
                    sendError(
                        player,
                        "moderation.jail.teleport_blocked",
                        "<red>You cannot teleport out of the jail area.</red>",
                        Map.of());
                }
            }
        }
    }

    /**
     * Handle player joins to remind them they're jailed.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        if (jailManager.isJailed(player.getUniqueId())) {
            JailRecord record = jailManager.getJailRecord(player.getUniqueId());
            if (record == null) return;
            // Delayed by 10 ticks (half a second at 20 ticks per second) before messaging and
            // teleporting; the record is the one fetched at join time, but its fields are read
            // only when the task runs.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                sendError(
                    player,
                    "moderation.jail.join_status",
                    "<red>You are currently jailed.</red>",
                    Map.of());

                sendInfo(
                    player,
                    "moderation.jail.join_jail",
                    "<gray>Jail: <white><jail></white></gray>",
                    Map.of("jail", record.getJailName()));

                sendInfo(
                    player,
                    "moderation.jail.reason",
                    "<gray>Reason: <white><reason></white></gray>",
                    Map.of("reason", record.getReason() != null ? record.getReason() : "No reason specified"));

                sendInfo(
                    player,
                    "moderation.jail.time_remaining",
                    "<gray>Time remaining: <white><time></white></gray>",
                    Map.of("time", record.getRemainingTimeString()));

                // Teleport them to jail
                JailLocation jail = jailManager.getJailLocation(record.getJailName());
                // The player is only moved when outside the radius, so joining inside the jail
                // triggers no teleport and no "returned" message.
                if (jail != null && !jail.isWithinRadius(player.getLocation())) {
                    player.teleport(jail.getLocation());
                    sendError(
                        player,
                        "moderation.jail.returned",
                        "<red>You have been returned to jail.</red>",
                        Map.of());
                }
            }, 10L); // 10 ticks delay
        }
    }

    /**
     * Keys are looked up under a "messages." prefix, e.g. "moderation.jail.chat_blocked" reads
     * "messages.moderation.jail.chat_blocked"; a missing, null or blank value yields the fallback.
     */
    private String getMessage(String key, String fallback) {
        if (messagesFile == null) {
            return fallback;
        }
        String value = messagesFile.getConfig().getString("messages." + key, fallback);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Plain substring replacement of "<key>" for each map entry, e.g. "<gray>Jail:
     * <white><jail></white></gray>" with jail=A becomes "<gray>Jail: <white>A</white></gray>";
     * tags with no matching key are left untouched, a null template becomes "", and null values
     * become "".
     */
    private String applyPlaceholders(String template, Map<String, String> placeholders) {
        String resolved = template != null ? template : "";
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String replacement = entry.getValue() != null ? entry.getValue() : "";
            resolved = resolved.replace("<" + entry.getKey() + ">", replacement);
        }
        return resolved;
    }

    /**
     * Returns true only when the clicked entity is Leashable and a lead is in the main hand or the
     * off hand.
     */
    private boolean isVanillaLeadLeashInteraction(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Leashable)) {
            return false;
        }

        Player player = event.getPlayer();
        Material main = player.getInventory().getItemInMainHand().getType();
        Material off = player.getInventory().getItemInOffHand().getType();
        return main == Material.LEAD || off == Material.LEAD;
    }

    /**
     * Resolves the text with getMessage, applies placeholders, then sends it through
     * Messages.sendError; sendInfo below follows the same path through Messages.sendInfo.
     */
    private void sendError(Player player, String key, String fallback, Map<String, String> placeholders) {
        Messages.sendError(player, applyPlaceholders(getMessage(key, fallback), placeholders));
    }

    private void sendInfo(Player player, String key, String fallback, Map<String, String> placeholders) {
        Messages.sendInfo(player, applyPlaceholders(getMessage(key, fallback), placeholders));
    }
}
