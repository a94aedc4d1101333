/*
 * Lists the plugin's declared permissions ten per page, sorted case-insensitively by name, with an
 * optional filter that matches a case-insensitive substring of the name or description. The
 * arguments are either "page <n>" or free text that becomes the filter, so paging and filtering
 * cannot be combined in one call. Each entry is sent as MiniMessage markup showing the node, its
 * default and its description.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.messaging.Messages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;

/**
 * Lists permissions declared in plugin.yml with colourful Adventure output.
 */
public class PermsCommand implements CommandExecutor {

    private static final int PAGE_SIZE = 10;

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        int page = 1;
        String filter = null;

        // "page" with a missing or non-numeric number falls back to page 1 instead of reporting an
        // error. Any other first word starts a filter built from all arguments joined by spaces,
        // so the arguments admin market give the filter "admin market".
        if (args.length >= 1) {
            if ("page".equalsIgnoreCase(args[0])) {
                if (args.length >= 2) {
                    try {
                        page = Math.max(1, Integer.parseInt(args[1]));
                    } catch (NumberFormatException ignored) {
                        page = 1;
                    }
                }
            } else {
                filter = String.join(" ", args).trim();
                if (filter.isEmpty()) {
                    filter = null;
                }
            }
        }

        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            Messages.sendError(sender, "Plugin is not initialized.");
            return true;
        }

        // Copied into a new list so that the sort and filter below leave the plugin's own
        // collection untouched.
        List<Permission> declared = new ArrayList<>(plugin.getPluginMeta().getPermissions());
        if (declared.isEmpty()) {
            Messages.sendInfo(sender, "<gray>No permissions declared in plugin.yml.</gray>");
            return true;
        }

        // Sorting happens before filtering, and the stream filter keeps that order.
        declared.sort(Comparator.comparing(Permission::getName, String.CASE_INSENSITIVE_ORDER));
        if (filter != null) {
            String needle = filter.toLowerCase(Locale.ROOT);
            declared = declared.stream()
                .filter(permission -> {
                    String name = permission.getName() != null ? permission.getName() : "";
                    String description = permission.getDescription() != null ? permission.getDescription() : "";
                    return name.toLowerCase(Locale.ROOT).contains(needle)
                        || description.toLowerCase(Locale.ROOT).contains(needle);
                })
                .collect(Collectors.toList());
        }

        if (declared.isEmpty()) {
            if (filter != null) {
                Messages.sendInfo(sender, "<gray>No permissions match filter:</gray> <yellow>" + filter + "</yellow>");
            } else {
                Messages.sendInfo(sender, "<gray>No permissions declared in plugin.yml.</gray>");
            }
            return true;
        }

        int total = declared.size();
        // Example: 23 permissions give 3 pages. A requested page 7 is lowered to 3, which shows
        // entries 21 to 23 with no next-page hint.
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        if (page > totalPages) {
            page = totalPages;
        }

        int start = (page - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, total);

        // Header with MiniMessage
        String header = "<gold>RunestoneCore Permissions</gold> <gray>(page " + page + "/" + totalPages + ", total " + total + ")</gray>";
        if (filter != null) {
            header = header + " <dark_gray>|</dark_gray> <gray>filter:</gray> <yellow>" + filter + "</yellow>";
        }
        Messages.sendInfo(sender, header);

        for (int i = start; i < end; i++) {
            Permission p = declared.get(i);
            String node = p.getName();
            // A permission without a default value is shown as OP.
            String def = p.getDefault() != null ? p.getDefault().name() : "OP";
            String d = p.getDescription();
            if (d == null || d.isBlank()) {
                d = "<dark_gray>No description</dark_gray>";
            }

            String line = " <yellow>•</yellow> <white>" + node + "</white>"
                + " <gray>(" + def + ")</gray>"
                + " <dark_gray>-</dark_gray> <gray>" + d + "</gray>";
            // Entries are sent with Messages.send, unlike the header and hints, which use
            // sendInfo.
            Messages.send(sender, line);
        }

        if (page < totalPages) {
            // Uses the label the sender typed, so the hint repeats whichever alias was used.
            Messages.sendInfo(sender, "<gray>Use</gray> <yellow>/" + label + " page " + (page + 1) + "</yellow> <gray>for next page.</gray>");
        }

        return true;
    }
}
