// Stand-in: the stand-in server's console (host API stand-in for RunestoneCore; not the real server).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.citizensnpcs.api.event.NPCLeftClickEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

/**
 * Console of the stand-in server: {@code java -jar host-standin.jar <server-folder> <plugin.jar>}.
 * Reads lines until end of input. A line starting with "/" is a console command; any other line is a host verb
 * (see {@link #HELP}). Everything any player or the console receives is printed as "[receiver] text".
 */
public final class Main {
    static final String HELP = String.join("\n",
            "/<command>                       run a console command",
            "join <player> [op] [+perm] [-perm]  a player joins (pre-login and join events)",
            "quit <player>                    a player leaves",
            "as <player> <command>            a player runs a command (with or without /)",
            "chat <player> <message>          a player chats",
            "move <player> <x> <y> <z>        a player walks to a position (move event)",
            "teleport <player> <x> <y> <z> [world]  the host teleports a player (teleport event)",
            "world <player> <world>           a player goes to another world's spawn",
            "give <player> <material> [amount] [name]  put an item in a player's inventory",
            "hold <player> <slot>             select a hotbar slot",
            "break|place <player> <x> <y> <z>  break a block / place the held block",
            "rightclick|leftclick <player> <x> <y> <z>|air  click a block or the air with the held item",
            "interact <player> <entity>       right-click an entity",
            "damage <target> <amount> [by <attacker>]  damage a player or entity (#n)",
            "kill <target> [by <attacker>]    kill a player or entity",
            "mob <type> [x y z [world]] [reason]  spawn a mob (prints its #n)",
            "bed <player>                     a player enters a bed",
            "explode <#n> [radius]            a mob explodes (blocks within radius, default 3)",
            "ignite <x> <y> <z> [cause]       fire reaches a block (cause SPREAD, LAVA, ...; default SPREAD)",
            "grief <#n> <x> <y> <z>           a mob takes or breaks a block",
            "craft <player> <slot>            craft, in the player's grid, a copy of the item in that inventory slot",
            "click <player> <slot> [left|right|shift_left|shift_right|double_click|middle]  click a slot of the open inventory",
            "close <player>                   close the open inventory",
            "npc <player> <id> [right|left]   click a Citizens NPC",
            "tick <n>                         advance n ticks",
            "wait <seconds>                   let real time pass",
            "settime <world> <ticks>          set a world's time of day",
            "lag <tps> [ms-per-tick]          the load the server reports",
            "show inv|items|sidebar <player>  print the open inventory, the player's inventory or sidebar",
            "show entities <world>            print a world's entities",
            "help                             this text");

    private final StandIn standIn;
    private final Server server;
    private final Map<Integer, Entity> numbered = new LinkedHashMap<>();

    private Main(StandIn standIn) {
        this.standIn = standIn;
        this.server = standIn.server();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -jar host-standin.jar <server-folder> <plugin.jar>");
            System.exit(2);
        }
        File dir = new File(args[0]).getAbsoluteFile();
        File jar = new File(args[1]).getAbsoluteFile();
        dir.mkdirs();
        File cwd = new File(".").getCanonicalFile();
        if (!cwd.equals(dir.getCanonicalFile())) {
            // The server runs with its folder as working directory: run again there.
            List<String> classPath = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                classPath.add(new File(entry).getAbsolutePath());
            }
            List<String> cmd = new ArrayList<>(List.of(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", String.join(File.pathSeparator, classPath), Main.class.getName(), dir.getPath(), jar.getPath()));
            Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
            System.exit(p.waitFor());
        }
        StandIn standIn = StandIn.start(dir, jar);
        Main console = new Main(standIn);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            console.handle(line);
        }
        standIn.stop();
        System.out.flush();
    }

    void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        server.log("> " + line);
        try {
            if (line.startsWith("/")) {
                server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            } else {
                verb(line.split(" +"), line);
            }
        } catch (RuntimeException e) {
            server.log("[host] " + e.getMessage());
        }
        standIn.flush();
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private Entity target(String ref) {
        if (ref.startsWith("#")) {
            Entity e = numbered.get(Integer.parseInt(ref.substring(1)));
            if (e == null) throw new IllegalArgumentException("no entity " + ref);
            return e;
        }
        return player(ref);
    }

    private static String rest(String line, int words) {
        String[] parts = line.split(" +", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private Location at(String[] a, int i, World world) {
        return new Location(world, Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]));
    }

    private void verb(String[] a, String line) {
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "help" -> server.log(HELP);
            case "join" -> {
                boolean op = a.length > 2 && a[2].equals("op");
                List<String> grants = new ArrayList<>(Arrays.asList(a).subList(op ? 3 : 2, a.length));
                Player p = Host.join(a[1], op, grants);
                server.log("[host] " + a[1] + (p == null ? " was refused" : " joined" + (op ? " as op" : "")));
            }
            case "quit" -> Host.quit(player(a[1]));
            case "as" -> Host.command(player(a[1]), rest(line, 2));
            case "chat" -> Host.chat(player(a[1]), rest(line, 2));
            case "move" -> {
                Player p = player(a[1]);
                boolean moved = Host.move(p, at(a, 2, p.getWorld()));
                server.log("[host] " + p.getName() + (moved ? " moved" : " could not move") + " (" + describe(p.getLocation()) + ")");
            }
            case "teleport" -> {
                Player p = player(a[1]);
                World w = a.length > 5 ? world(a[5]) : p.getWorld();
                boolean done = p.teleport(at(a, 2, w));
                server.log("[host] " + p.getName() + (done ? " teleported" : " was not teleported") + " (" + describe(p.getLocation()) + ")");
            }
            case "world" -> {
                Player p = player(a[1]);
                p.teleport(world(a[2]).getSpawnLocation());
                server.log("[host] " + p.getName() + " is in " + p.getWorld().getName());
            }
            case "give" -> {
                Player p = player(a[1]);
                Material m = Material.matchMaterial(a[2]);
                if (m == null) throw new IllegalArgumentException("unknown material " + a[2]);
                ItemStack stack = new ItemStack(m, a.length > 3 ? Integer.parseInt(a[3]) : 1);
                if (a.length > 4) {
                    ItemMeta meta = stack.getItemMeta();
                    meta.displayName(Component.text(rest(line, 4)));
                    stack.setItemMeta(meta);
                }
                Map<Integer, ItemStack> left = p.getInventory().addItem(stack);
                server.log("[host] gave " + p.getName() + " " + stack.getAmount() + " " + m + (left.isEmpty() ? "" : " (inventory full)"));
            }
            case "hold" -> Host.holdSlot(player(a[1]), Integer.parseInt(a[2]));
            case "break" -> {
                Player p = player(a[1]);
                boolean done = Host.breakBlock(p, p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])));
                server.log("[host] break " + (done ? "done" : "cancelled"));
            }
            case "place" -> {
                Player p = player(a[1]);
                boolean done = Host.placeBlock(p, p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])));
                server.log("[host] place " + (done ? "done" : "cancelled"));
            }
            case "rightclick", "leftclick" -> {
                Player p = player(a[1]);
                var block = a[2].equals("air") ? null
                        : p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                var e = Host.click(p, block, a[0].equalsIgnoreCase("rightclick"));
                server.log("[host] " + a[0] + (e.isCancelled() ? " cancelled" : " done"));
            }
            case "interact" -> server.log("[host] interact " + (Host.clickEntity(player(a[1]), target(a[2])) ? "done" : "cancelled"));
            case "damage", "kill" -> {
                Entity t = target(a[1]);
                if (!(t instanceof LivingEntity living)) throw new IllegalArgumentException(a[1] + " is not alive");
                boolean kill = a[0].equalsIgnoreCase("kill");
                int by = Arrays.asList(a).indexOf("by");
                Entity source = by > 0 ? target(a[by + 1]) : null;
                double amount = kill ? living.getHealth() + 1000 : Double.parseDouble(a[2]);
                if (kill) Host.kill(living, source); else Host.damage(living, amount, source);
                server.log("[host] " + describe(t) + " health " + String.format(Locale.ROOT, "%.1f", living.getHealth())
                        + (living.isDead() || (t instanceof Player && kill) ? " (died)" : ""));
            }
            case "mob" -> {
                EntityType type = EntityType.valueOf(a[1].toUpperCase(Locale.ROOT));
                World w = a.length > 5 ? world(a[5]) : server.getWorlds().get(0);
                Location l = a.length > 4 ? at(a, 2, w) : w.getSpawnLocation();
                CreatureSpawnEvent.SpawnReason reason = a.length > 6
                        ? CreatureSpawnEvent.SpawnReason.valueOf(a[6].toUpperCase(Locale.ROOT)) : CreatureSpawnEvent.SpawnReason.NATURAL;
                Entity e = w.spawnEntity(l, type, reason);
                if (e == null) {
                    server.log("[host] spawn of " + type + " was cancelled");
                } else {
                    int n = numbered.size() + 1;
                    numbered.put(n, e);
                    server.log("[host] spawned " + type + " #" + n);
                }
            }
            case "bed" -> {
                var e = Host.enterBed(player(a[1]));
                server.log("[host] bed " + e.getBedEnterResult() + (e.isCancelled() ? " (cancelled)" : ""));
            }
            case "explode" -> {
                int broke = Host.explode(target(a[1]), a.length > 2 ? Double.parseDouble(a[2]) : 3);
                server.log("[host] explosion " + (broke < 0 ? "cancelled" : "broke " + broke + " blocks"));
            }
            case "ignite" -> {
                var cause = a.length > 4 ? BlockIgniteEvent.IgniteCause.valueOf(a[4].toUpperCase(Locale.ROOT)) : BlockIgniteEvent.IgniteCause.SPREAD;
                var block = server.getWorlds().get(0).getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                server.log("[host] fire " + (Host.ignite(block, cause) ? "burned the block" : "was stopped"));
            }
            case "grief" -> {
                Entity mob = target(a[1]);
                var block = mob.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                server.log("[host] grief " + (Host.mobChangesBlock(mob, block) ? "done" : "cancelled"));
            }
            case "click" -> {
                Player p = player(a[1]);
                ClickType type = a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
                var e = Host.clickSlot(p, Integer.parseInt(a[2]), type);
                server.log("[host] click " + a[2] + (e.isCancelled() ? " (cancelled)" : ""));
            }
            case "craft" -> {
                Player p = player(a[1]);
                ItemStack result = p.getInventory().getItem(Integer.parseInt(a[2]));
                server.log("[host] craft " + (result != null && Host.craft(p, result) ? "done" : "refused"));
            }
            case "close" -> player(a[1]).closeInventory();
            case "npc" -> {
                Player p = player(a[1]);
                NPC npc = standIn.npc(Integer.parseInt(a[2]), null);
                boolean left = a.length > 3 && a[3].equalsIgnoreCase("left");
                server.getPluginManager().callEvent(left ? new NPCLeftClickEvent(npc, p) : new NPCRightClickEvent(npc, p));
            }
            case "tick" -> standIn.tick(Integer.parseInt(a[1]));
            case "wait" -> {
                try {
                    Thread.sleep((long) (Double.parseDouble(a[1]) * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "settime" -> world(a[1]).setTime(Long.parseLong(a[2]));
            case "lag" -> server.setLoad(Double.parseDouble(a[1]), a.length > 2 ? Double.parseDouble(a[2]) : 1000.0 / Double.parseDouble(a[1]));
            case "show" -> show(a);
            default -> throw new IllegalArgumentException("unknown verb '" + a[0] + "' (console commands start with /; try help)");
        }
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    private void show(String[] a) {
        switch (a[1]) {
            case "inv" -> {
                Player p = player(a[2]);
                if (!p.hasOpenInventory()) {
                    server.log("[show] " + p.getName() + " has no inventory open");
                    return;
                }
                Inventory top = p.getOpenInventory().getTopInventory();
                server.log("[show] " + p.getName() + " sees '" + Server.plain(top.title()) + "' (" + top.getSize() + " slots)");
                showSlots(top);
            }
            case "items" -> {
                Player p = player(a[2]);
                server.log("[show] inventory of " + p.getName() + " (held slot " + p.getInventory().getHeldItemSlot() + ")");
                showSlots(p.getInventory());
            }
            case "sidebar" -> {
                Player p = player(a[2]);
                Objective o = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
                if (o == null) {
                    server.log("[show] " + p.getName() + " has no sidebar");
                    return;
                }
                server.log("[show] sidebar of " + p.getName() + ": " + Server.plain(o.displayName()));
                for (String entry : o.sidebarLines()) server.log("[show]   " + Server.plain(entry));
            }
            case "entities" -> {
                for (Entity e : world(a[2]).getEntities()) server.log("[show] " + describe(e) + " at " + describe(e.getLocation()));
            }
            default -> throw new IllegalArgumentException("show inv|items|sidebar <player> or show entities <world>");
        }
    }

    private void showSlots(Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s == null) continue;
            StringBuilder sb = new StringBuilder("[show]   ").append(i).append(": ").append(s.getType()).append(" x").append(s.getAmount());
            ItemMeta meta = s.getItemMeta();
            if (meta != null && meta.hasDisplayName()) sb.append(" '").append(Server.plain(meta.displayName())).append("'");
            if (meta != null && meta.lore() != null) {
                for (Component c : meta.lore()) sb.append(" | ").append(Server.plain(c));
            }
            server.log(sb.toString());
        }
    }

    private String describe(Entity e) {
        if (e instanceof Player p) return p.getName();
        if (e instanceof org.bukkit.entity.Item i) return "ITEM " + i.getItemStack().getType() + " x" + i.getItemStack().getAmount();
        if (e instanceof org.bukkit.entity.TextDisplay t) return "TEXT_DISPLAY '" + Server.plain(t.text()) + "'";
        String name = e.customName() == null ? "" : " '" + Server.plain(e.customName()) + "'";
        for (Map.Entry<Integer, Entity> n : numbered.entrySet()) {
            if (n.getValue() == e) return e.getType() + " #" + n.getKey() + name;
        }
        return e.getType() + name;
    }

    private static String describe(Location l) {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
    }

}
