package com.cyvivik.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import standin.Host;
import standin.StandIn;

/**
 * Boots RunestoneCore on the stand-in server the way the start command does, in the tests' working directory
 * (target/test-server), and records every line any receiver gets.
 */
public final class TestServer implements AutoCloseable {
    /**
     * Resolved once against the working directory, when the class is loaded.
     */
    private static final File DIR = new File(".").getAbsoluteFile();

    private final StandIn standIn;
    private final List<String> output;

    private TestServer(StandIn standIn, List<String> output) {
        this.standIn = standIn;
        this.output = output;
    }

    /** A fresh server: earlier data is wiped; config keys are set over the bundled config.yml. */
    public static TestServer fresh(Map<String, Object> config) {
        wipe();
        // With no overrides no config.yml is written; wipe() has already removed any earlier one.
        if (!config.isEmpty()) {
            try {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                        TestServer.class.getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
                config.forEach(yaml::set);
                // Written before the server starts, so the plug-in reads it when enabled.
                yaml.save(new File(DIR, "plugins/RunestoneCore/config.yml"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return restart();
    }

    public static TestServer fresh() {
        return fresh(Map.of());
    }

    /** Starts again on the data the last server left. */
    public static TestServer restart() {
        List<String> output = new ArrayList<>();
        return new TestServer(StandIn.start(DIR, null, line -> {
            // Lines may arrive from other threads; output() copies under the same lock.
            synchronized (output) {
                output.add(line);
            }
        }), output);
    }

    private static void wipe() {
        for (String name : new String[] {"plugins", "standin-players.yml"}) {
            Path p = new File(DIR, name).toPath();
            if (!Files.exists(p)) continue;
            try (Stream<Path> walk = Files.walk(p)) {
                // Reverse order deletes files before their directories; a failed delete is
                // ignored.
                walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public StandIn standIn() { return standIn; }

    public Player join(String name, boolean op, String... permissions) {
        Player p = Host.join(name, op, List.of(permissions));
        standIn.flush();
        return p;
    }

    /** What a player receives while running a command (without the leading slash). */
    public List<String> run(Player player, String command) {
        // Only lines arriving after this point are returned; the copy detaches them from the live
        // list.
        int from = player.getReceived().size();
        Host.command(player, command);
        standIn.flush();
        return new ArrayList<>(player.getReceived().subList(from, player.getReceived().size()));
    }

    /** What the console receives while running a command. */
    public List<String> console(String command) {
        // Only console lines are kept, with their "[CONSOLE] " prefix removed.
        int from = output.size();
        standIn.server().dispatchCommand(standIn.server().getConsoleSender(), command);
        standIn.flush();
        List<String> out = new ArrayList<>();
        for (String line : output.subList(from, output.size())) {
            if (line.startsWith("[CONSOLE] ")) out.add(line.substring("[CONSOLE] ".length()));
        }
        return out;
    }

    public void tick(int n) { standIn.tick(n); }

    /**
     * Lets the plug-in's work on the common pool (such as player data loads) finish, then advances 5 ticks so what
     * it hands back to the main thread and short delayed tasks (a join's set-up) run.
     */
    public void settle() {
        // Waits at most 5 seconds and returns even if work is still running.
        java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(5, java.util.concurrent.TimeUnit.SECONDS);
        standIn.tick(5);
    }

    /** Every line printed so far (logs and received text). */
    public List<String> output() {
        synchronized (output) {
            // A copy, so callers can iterate while new lines are added.
            return new ArrayList<>(output);
        }
    }

    public File dataFolder() { return standIn.plugin().getDataFolder(); }

    @Override
    public void close() { standIn.stop(); }
}
