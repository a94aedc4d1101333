/*
 * Sends a moderation broadcast. After a permission check, the arguments are joined into one
 * message, placed into a configurable format and shown through the channels the config enables.
 * Chat goes out once server-wide. Action bar, title and a note-block sound are sent player by
 * player, and the sound plays to every online player regardless of config. An optional boss bar is
 * shown to each player and hidden later by a scheduled task. Finally the broadcast is logged,
 * optionally copied to staff chat, and the sender is told how many players are online.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.moderation.ModerationManager;
import com.cyvivik.core.ui.ActionBarChannel;
import com.cyvivik.core.ui.BossBarChannel;
import com.cyvivik.core.ui.BossBarHandle;
import com.cyvivik.core.ui.UiBarsAPI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BroadcastCommand {

    public boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.broadcast")) {
            sender.sendMessage("§cYou don't have permission to use broadcast commands.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§cUsage: /mod broadcast <message>");
            return true;
        }

        // Arguments are joined with single spaces into the text that fills the format.
        String message = String.join(" ", args);
        
        // Get format from config (supports %message%, {message} and %s placeholders)
        String format = CoreConfig.getString("moderation.broadcast.format", "§8§l[§6Broadcast§8] §r%message%§r");
        // All three placeholder styles are replaced, so a format may use any of them. The message
        // is inserted before deserializing, so &-style codes in the typed message are turned into
        // formatting just like those in the format.
        String formattedMessage = format.replace("%message%", message)
                                        .replace("{message}", message)
                                        .replace("%s", message);
        
        Component component = LegacyComponentSerializer.legacyAmpersand().deserialize(formattedMessage);

        // Configurable presentation options
        boolean showChat = CoreConfig.getBoolean("moderation.broadcast.show_chat", true);
        boolean showActionbar = CoreConfig.getBoolean("moderation.broadcast.show_actionbar", true);
        int abTicks = CoreConfig.getInt("moderation.broadcast.actionbar_duration_ticks", 60);
        boolean showTitle = CoreConfig.getBoolean("moderation.broadcast.show_title", false);
        int tFadeIn = CoreConfig.getInt("moderation.broadcast.title_fade_in", 10);
        int tStay = CoreConfig.getInt("moderation.broadcast.title_stay", 60);
        int tFadeOut = CoreConfig.getInt("moderation.broadcast.title_fade_out", 10);
        boolean showBossBar = CoreConfig.getBoolean("moderation.broadcast.show_bossbar", false);
        int bbTicks = CoreConfig.getInt("moderation.broadcast.bossbar_duration_ticks", 100);

        // Send to chat (default ON)
        if (showChat) {
            Bukkit.getServer().broadcast(component);
        }
        
        // Per-player presentation: action bar, title and sound
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Action bar
            if (showActionbar && UiBarsAPI.isEnabled()) {
                // The action bar gets the formatted string rather than the Component. A negative
                // configured duration is clamped to 0 ticks.
                UiBarsAPI.sendActionBar(player, ActionBarChannel.INFO, formattedMessage, Math.max(0, abTicks));
            }

            // Title
            if (showTitle) {
                // Config values are ticks converted at 50 ms each, e.g. the default stay of 60
                // ticks lasts 3000 ms. Multiplying by 50L does the arithmetic in long.
                Title.Times times = Title.Times.times(
                    Duration.ofMillis(tFadeIn * 50L),
                    Duration.ofMillis(tStay * 50L),
                    Duration.ofMillis(tFadeOut * 50L)
                );
                // The title shows the raw message, not the configured format, under a fixed
                // heading.
                Title title = Title.title(
                    LegacyComponentSerializer.legacyAmpersand().deserialize("&6&lBroadcast"),
                    LegacyComponentSerializer.legacyAmpersand().deserialize(message),
                    times
                );
                player.showTitle(title);
            }

            // Sound
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f);
        }

        // Optional: Show BossBar to all (auto-hide after delay)
        if (showBossBar && UiBarsAPI.getBossBarHub() != null) {
            BossBar.Color color = BossBar.Color.YELLOW;
            BossBar.Overlay overlay = BossBar.Overlay.NOTCHED_10;
            Component title = LegacyComponentSerializer.legacyAmpersand().deserialize("&e&l" + message);
            UiBarsAPI.getBossBarHub();
            BossBarChannel chan = BossBarChannel.MOBHEALTH_2;

            List<BossBarHandle> handles = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Only non-null handles are kept, so players who got no bar are skipped when the
                // bars are hidden.
                BossBarHandle h = UiBarsAPI.showBossBar(p, chan, title, 1.0, color, overlay);
                if (h != null) handles.add(h);
            }

            // Schedule hide for all after bbTicks
            int delay = Math.max(1, bbTicks);
            // The delay is at least one tick. The task hides only the bars created in this call,
            // and a throwing hide is swallowed so the remaining bars are still hidden.
            Bukkit.getScheduler().runTaskLater(RunestoneCore.getInstance(), () -> {
                for (BossBarHandle h : handles) {
                    try { h.hide(); } catch (Throwable ignored) {}
                }
            }, delay);
        }

        // Any sender that is not a player is logged as "Console".
        String senderName = sender instanceof Player ? ((Player) sender).getName() : "Console";
        LogUtil.info("Broadcast sent by " + senderName + ": " + message);

        // Log to staff chat if configured
        if (CoreConfig.getBoolean("moderation.broadcast.log_to_staff_chat", true)) {
            String staffMessage = "[Broadcast] " + message;
            ModerationManager.getInstance().getStaffChatManager().sendSystemMessage(staffMessage);
        }
        
        // The count is read when this line runs, not taken from the loops above.
        sender.sendMessage("§aMessage broadcast to " + Bukkit.getOnlinePlayers().size() + " players!");
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.broadcast")) {
            return null;
        }

        return null;
    }
}
