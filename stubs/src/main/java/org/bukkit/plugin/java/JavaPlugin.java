// Stand-in: Bukkit JavaPlugin (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.StandInLifecycleManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plug-in loaded from a jar (or the class path) with its plugin.yml, data folder and config.yml. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private LifecycleEventManager<Plugin> lifecycle;

    /**
     * Bukkit's constructor throws unless the class was loaded by its plugin class loader, but this
     * one accepts any loader.
     */
    protected JavaPlugin() {
    }

    /** Called by the stand-in loader before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = Logger.getLogger(description.getName() + "@" + System.identityHashCode(this));
        this.logger.setUseParentHandlers(false);
        this.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel().getName() + " ";
                server.log("[" + level + description.getName() + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        this.lifecycle = new StandInLifecycleManager<>(server.getCommands());
    }

    @Override public void onEnable() { }
    @Override public void onDisable() { }

    @Override public String getName() { return description.getName(); }
    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public PluginDescriptionFile getPluginMeta() { return description; }
    public PluginDescriptionFile getDescription() { return description; }
    public ClassLoader getClassLoader() { return classLoader; }
    public LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }
    @Override public boolean isEnabled() { return enabled; }

    /** Set by the host around onEnable/onDisable. */
    public final void setEnabled(boolean value) { enabled = value; }

    public PluginCommand getCommand(String name) {
        // Bukkit first looks up the bare lowercased name and falls back to the plugin-prefixed
        // form. This stub tries only the prefixed form and uses name without lowercasing it.
        Command c = server.getCommandMap().getCommand(getName().toLowerCase(java.util.Locale.ROOT) + ":" + name);
        return c instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    // ------------------------------------------------------------------ resources and config

    public InputStream getResource(String path) {
        try {
            URL url = classLoader.getResource(path.replace('\\', '/'));
            if (url == null) return null;
            java.net.URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        path = path.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            // In this case Bukkit logs a warning that the file already exists, but this stub
            // returns silently.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config", e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }
}
