/*
 * Runs the parts another plug-in can reach: the XP service and skill registry, level-up events,
 * menus, UI bars and the attribute API. Each test first stores the plug-in's class loader in
 * loader, because type, enumValue and proxy resolve names through it. Interfaces the plug-in
 * expects are given as dynamic proxies, whose handlers keep their state in test-local maps and
 * lists. call then picks methods by name, argument count and argument types, so plain test values
 * can be passed without naming plug-in types.
 */
package com.cyvivik.core.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * What another plug-in reaches: RunestoneCoreAPI, its services, MenuAPI, the UI bars and the attribute API. The
 * plug-in's classes live in its own class loader, so the test reaches them by reflection, as a plug-in built
 * against the API would call them; the services are looked up through the host's ServicesManager.
 */
class ApiTest {
    /**
     * Stays null until a test sets it, so every helper that resolves a type must run after that
     * assignment.
     */
    private ClassLoader loader;

    @Test
    void xpServiceSkillRegistryLevelUpEventsAndItemRequirements() throws Exception {
        try (TestServer server = TestServer.fresh()) {
            loader = server.standIn().plugin().getClass().getClassLoader();
            Player ann = server.join("Ann", true);
            Object api = call(type("api.RunestoneCoreAPI"), "get");
            // A skill "combat" kept by the calling plug-in: XP in a map, added through the mutator.
            Map<UUID, Long> xp = new ConcurrentHashMap<>();
            // The progress provider answers any method with the XP stored for the first argument,
            // or 0 when none is stored.
            Object provider = proxy("api.SkillProgressProvider", (p, m, a) -> xp.getOrDefault(a[0], 0L));
            // The add mutator adds the amount into the map and reports true when the new total is
            // positive.
            Object adder = proxy("api.SkillDef$AddXpMutator", (p, m, a) -> xp.merge((UUID) a[0], (Long) a[1], Long::sum) > 0);
            // The arguments are id, display name, max level 99, the two proxies, and null for the
            // set-total mutator.
            Object skill = type("api.SkillDef").getConstructor(String.class, String.class, int.class, type("api.SkillProgressProvider"),
                    type("api.SkillDef$AddXpMutator"), type("api.SkillDef$SetTotalXpMutator")).newInstance("combat", "Combat", 99, provider, adder, null);
            call(call(api, "getSkillsRegistry"), "register", skill);
            List<Object> levelUps = new CopyOnWriteArrayList<>();
            // The listener proxy keeps every event object it is handed, so the single level-up can
            // be inspected after the jump.
            call(call(api, "getEventBus"), "register", type("api.events.RunestonePlayerLevelUpEvent"),
                    proxy("api.RunestoneEventBus$Listener", (p, m, a) -> levelUps.add(a[0])));

            Object xpService = Bukkit.getServicesManager().load(type("api.RunestoneXPService"));
            int level = (int) call(xpService, "getLevel", ann.getUniqueId(), "combat");
            assertEquals(1, level);
            // A zero amount returns false, and so does a skill id that is not registered.
            assertFalse((boolean) call(xpService, "addXp", ann.getUniqueId(), "combat", 0L, "test"), "nothing to add");
            assertFalse((boolean) call(xpService, "addXp", ann.getUniqueId(), "fishing", 50L, "test"), "no such skill");
            // The capitalised "Combat" is still accepted for the skill registered as "combat".
            assertTrue((boolean) call(xpService, "addXp", ann.getUniqueId(), "Combat", 100_000L, "test"));
            level = (int) call(xpService, "getLevel", ann.getUniqueId(), "combat");
            // Only a lower bound is checked, so the exact XP curve is not fixed by this test.
            assertTrue(level >= 5, "level " + level);
            // One event covers the whole jump from level 1 to the new level, not one event per
            // level gained.
            assertEquals(1, levelUps.size());
            assertEquals(List.of(ann.getUniqueId(), "combat", 1, level), List.of(call(levelUps.get(0), "playerId"),
                    call(levelUps.get(0), "skillId"), call(levelUps.get(0), "oldLevel"), call(levelUps.get(0), "newLevel")));
            Collection<?> skills = (Collection<?>) call(Bukkit.getServicesManager().load(type("api.RunestoneSkillRegistry")), "getSkills");
            assertEquals("[SkillInfo[id=combat, displayName=Combat, maxLevel=99]]", skills.toString());

            // runed_blade needs combat level 5, which Ann now has; Bob, at level 1, is still refused.
            Player bob = server.join("Bob", false);
            server.settle(); // the starter kit lands first, so the blade goes to slot 4
            server.console("runestone items give Ann runed_blade 1");
            server.console("runestone items give Bob runed_blade 1");
            // Both players hold slot 4, where the given blade lands after the starter kit, and
            // make the same click. Only Bob, still at combat level 1, may get the refusal.
            Host.holdSlot(ann, 4);
            Host.holdSlot(bob, 4);
            Host.click(ann, null, true);
            Host.click(bob, null, true);
            String refusal = "You do not meet the requirements to use this item.";
            assertTrue(ann.getReceived().stream().noneMatch(l -> l.contains(refusal)));
            assertTrue(bob.getReceived().stream().anyMatch(l -> l.contains(refusal)));
        }
    }

    @Test
    void menuApiAndUiBars() throws Exception {
        try (TestServer server = TestServer.fresh()) {
            loader = server.standIn().plugin().getClass().getClassLoader();
            Player ann = server.join("Ann", false);
            // The click handler returns true for any player.
            Object item = call(type("menu.MenuAPI"), "createItem", "Hello", Material.EMERALD, "A button",
                    (java.util.function.Function<Player, Boolean>) p -> true);
            // The MenuItem array has to be built by reflection, because its component type exists
            // only in the plug-in's loader. It is passed to call as a single argument.
            Object items = java.lang.reflect.Array.newInstance(type("menu.MenuItem"), 1);
            java.lang.reflect.Array.set(items, 0, item);
            assertTrue((boolean) call(type("menu.MenuAPI"), "createMenu", ann.getUniqueId(), enumValue("menu.MenuType", "UTILITY_INFO"),
                    "Info", items));
            assertTrue(ann.hasOpenInventory());
            assertTrue(ann.getOpenInventory().getTopInventory().contains(Material.EMERALD));

            call(type("ui.UiBarsAPI"), "sendActionBar", ann, enumValue("ui.ActionBarChannel", "INFO"), "<green>Hello bar</green>", 40);
            call(type("ui.UiBarsAPI"), "showBossBar", ann, enumValue("ui.BossBarChannel", "MOBHEALTH_1"), Component.text("Boss"), 0.5,
                    BossBar.Color.RED, BossBar.Overlay.PROGRESS);
            // Two ticks let the queued action bar and boss bar reach the player. The received line
            // is plain text with the MiniMessage tags gone.
            server.tick(2);
            assertTrue(ann.getReceived().contains("actionbar: Hello bar"), ann.getReceived()::toString);
            assertTrue(ann.activeBossBars().stream().anyMatch(b -> Server.plain(b.name()).equals("Boss")));
        }
    }

    /** Attributes: recomputed (through a CombatStatsProvider) when the held item changes, saved on quit, temporary ones expire. */
    @Test
    void attributesFollowEquipmentPersistAndExpire() throws Exception {
        // A first server is opened and closed only to write the default config files. The edited
        // config is then picked up by the restart.
        TestServer.fresh().close();
        File config = new File("plugins/RunestoneCore/attribute-config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        yaml.set("attributes.temporary_duration_ms", 1000); // the least the config allows
        // The cleanup runs every 60 ticks, which is why the expiry checks below tick 60 at a time.
        yaml.set("attributes.cleanup_interval_ticks", 60);
        yaml.save(config);
        try (TestServer server = TestServer.restart()) {
            loader = server.standIn().plugin().getClass().getClassLoader();
            Class<?> statsType = type("api.combat.CombatStatsProvider");
            // ATTACK_DAMAGE resolves to 7 while an iron sword is in the main hand and 1 otherwise.
            // Every other stat resolves to its type's default value, and default interface methods
            // run their own bodies.
            Object stats = proxy("api.combat.CombatStatsProvider", (p, m, a) -> switch (m.getName()) {
                case "getResolvedStat" -> a[1].toString().equals("ATTACK_DAMAGE")
                        ? (((Player) a[0]).getInventory().getItemInMainHand().getType() == Material.IRON_SWORD ? 7.0 : 1.0)
                        : call(a[1], "getDefaultValue");
                case "hasScalingRules" -> false;
                case "getScaledAttributes" -> Set.of();
                default -> InvocationHandler.invokeDefault(p, m, a);
            });
            // The stats provider is registered before Ann joins, so her attributes are computed
            // through it from the start.
            register(statsType, stats, server);
            Player ann = server.join("Ann", false);
            ann.getInventory().setItem(5, new ItemStack(Material.IRON_SWORD));
            Host.holdSlot(ann, 5);
            server.tick(1);
            assertEquals(7.0, attackDamage(ann));
            // Slot 6 is empty, so damage falls to 1.0. Switching back to slot 5 makes the quit
            // save 7.0.
            Host.holdSlot(ann, 6);
            server.tick(1);
            assertEquals(1.0, attackDamage(ann));
            Host.holdSlot(ann, 5);
            server.tick(1);

            Host.quit(ann);
            File saved = new File(server.dataFolder(), "data/attributes/" + ann.getUniqueId() + ".yml");
            assertEquals(7.0, YamlConfiguration.loadConfiguration(saved).getDouble("attributes.ATTACK_DAMAGE"));
            ann = server.join("Ann", false);
            assertEquals(7.0, attackDamage(ann));

            Class<?> attributeApi = type("attributes.AttributeAPI");
            Object luck = enumValue("attributes.AttributeType", "LUCK");
            double base = (double) call(attributeApi, "getAttribute", ann.getUniqueId(), luck);
            // The value is set with the "temporary_potion" source, which makes it one of the
            // temporary values the cleanup expires.
            assertTrue((boolean) call(attributeApi, "setAttribute", ann.getUniqueId(), luck, base + 3, null, "temporary_potion"));
            assertEquals(base + 3, (double) call(attributeApi, "getAttribute", ann.getUniqueId(), luck));
            server.tick(60);
            // A cleanup pass has run, but the 1000 ms duration has not yet passed in real time.
            assertEquals(base + 3, (double) call(attributeApi, "getAttribute", ann.getUniqueId(), luck), "not yet expired");
            // Expiry is measured in wall-clock milliseconds, which ticking does not advance, so
            // the test really waits past 1000 ms before the next cleanup pass.
            Thread.sleep(1050);
            server.tick(60);
            assertEquals(luck.getClass().getMethod("getDefaultValue").invoke(luck), call(attributeApi, "getAttribute", ann.getUniqueId(), luck));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void register(Class type, Object service, TestServer server) {
        Bukkit.getServicesManager().register(type, service, server.standIn().plugin(), ServicePriority.Normal);
    }

    private double attackDamage(Player p) throws Exception {
        return (double) call(type("attributes.AttributeAPI"), "getAttribute", p.getUniqueId(),
                enumValue("attributes.AttributeType", "ATTACK_DAMAGE"));
    }

    /**
     * Names are given relative to the com.cyvivik.core package, for example "api.SkillDef".
     */
    private Class<?> type(String name) throws ClassNotFoundException {
        return loader.loadClass("com.cyvivik.core." + name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object enumValue(String type, String name) throws ClassNotFoundException {
        // The raw cast lets Enum.valueOf accept an enum class known only at run time.
        return Enum.valueOf((Class) type(type), name);
    }

    private Object proxy(String type, InvocationHandler handler) throws ClassNotFoundException {
        // The proxy is defined in the plug-in's loader, so the plug-in sees it as an instance of
        // its own interface.
        return Proxy.newProxyInstance(loader, new Class<?>[] {type(type)}, handler);
    }

    /** Calls the public method of that name and argument count (static when target is a Class). */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // When target is a Class, the search runs over that class's methods and the call is
        // static. Otherwise it runs over the target's runtime class.
        Class<?> c = target instanceof Class<?> k ? k : target.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                // Overloads with the same name and argument count are told apart by argsFit. If
                // two fit, the first that getMethods lists is used.
                if (!argsFit(m, args)) continue;
                // A public method declared in a non-public class, such as a record's accessor or a
                // proxy's method, still needs setAccessible before it can be invoked from here.
                m.setAccessible(true);
                return m.invoke(target instanceof Class<?> ? null : target, args);
            }
        }
        // This is reached only when no method of that name, argument count and fitting types
        // exists anywhere up the class chain.
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    private static boolean argsFit(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            // A null fits any parameter, and primitive parameters are not checked here. Passing 0L
            // for a long parameter is therefore accepted, and invoke unboxes it.
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) return false;
        }
        return true;
    }
}
