package com.cyvivik.core.config;

import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.io.InputStream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One YAML file under the plugin data folder (or any folder) with its loaded configuration.
 * <ul>
 *   <li>load() creates the file when missing, copying the bundled default from the jar when there
 *       is one, then reads it</li>
 *   <li>reload() reads the file again; save() writes the configuration back</li>
 *   <li>No method throws a checked exception; failures are logged through LogUtil</li>
 * </ul>
 */
public final class YamlFile {

    /**
     * Null for the (folder, name) form, which never has a bundled default.
     */
    private final JavaPlugin plugin;
    /**
     * Path inside the data folder with '/' separators, also the resource name in the jar.
     */
    private final String resourcePath;
    private final File file;
    private FileConfiguration config;

    /**
     * A file under the plugin data folder, e.g. "data/claims/claims.yml". Missing parent folders
     * are created here.
     */
    public YamlFile(JavaPlugin plugin, String relativePath) {
        this.plugin = plugin;
        // Jar resource names always use '/', so a Windows-style path is converted here; the File
        // below accepts either separator.
        this.resourcePath = relativePath.replace('\\', '/');
        this.file = new File(plugin.getDataFolder(), relativePath);
        // Parent folders are made up front so a later save() or saveResource() has somewhere to
        // write.
        createParents();
    }

    /**
     * A file in the given folder; there is no bundled default for it.
     */
    public YamlFile(File dir, String name) {
        this.plugin = null;
        this.resourcePath = name;
        this.file = new File(dir, name);
        createParents();
    }

    /**
     * Never null: before the first load this reads the file if it exists, else starts empty.
     */
    public synchronized FileConfiguration getConfig() {
        if (config == null) {
            // Lazy first read. A missing file gives an empty configuration and creates nothing on
            // disk.
            config = file.exists() ? read() : new YamlConfiguration();
        }
        return config;
    }

    public File getFile() {
        return file;
    }

    /**
     * Creates the file when missing (the bundled default if the jar has one, else an empty file)
     * and reads it.
     */
    public synchronized void load() {
        if (!file.exists()) {
            try {
                // The folder may have been removed since construction, so it is made again.
                createParents();
                if (hasBundledDefault()) {
                    // The file is known to be missing, so the false "replace" flag never matters
                    // here.
                    plugin.saveResource(resourcePath, false);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    file.createNewFile();
                }
            } catch (Exception ex) {
                LogUtil.warn("Could not create " + resourcePath + ": " + ex.getMessage());
            }
        }
        // If the file could not be created, the configuration already in memory is kept, or an
        // empty one when none was loaded.
        config = file.exists() ? read() : getConfig();
    }

    /**
     * Reads the file again, dropping unsaved changes; a missing file is created as in load().
     */
    public synchronized void reload() {
        load();
    }

    public synchronized void save() {
        try {
            createParents();
            // This goes through getConfig(), so saving before any load writes what is on disk, or
            // an empty file.
            getConfig().save(file);
        } catch (Exception ex) {
            LogUtil.error("Could not save " + resourcePath + ": " + ex.getMessage());
        }
    }

    // --- Delegates to the loaded configuration ---

    public boolean contains(String path) {
        return getConfig().contains(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return getConfig().getConfigurationSection(path);
    }

    public Object get(String path) {
        return getConfig().get(path);
    }

    public void set(String path, Object value) {
        getConfig().set(path, value);
    }

    public double getDouble(String path, double def) {
        return getConfig().getDouble(path, def);
    }

    // --- Helpers ---

    /**
     * A file that cannot be parsed is logged and read as empty, keeping the previous contents in
     * memory if there were any.
     */
    private FileConfiguration read() {
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            loaded.load(file);
            return loaded;
        } catch (Exception ex) {
            LogUtil.error("Could not read " + resourcePath + ": " + ex.getMessage());
            // A bad edit to the file does not wipe balances or settings already in memory. Only
            // the first read of a broken file yields an empty configuration.
            return config != null ? config : loaded;
        }
    }

    private boolean hasBundledDefault() {
        if (plugin == null) return false;
        // The stream is opened only to test that the resource exists; try-with-resources closes it
        // again.
        try (InputStream in = plugin.getResource(resourcePath)) {
            return in != null;
        } catch (Exception ex) {
            return false;
        }
    }

    private void createParents() {
        File parent = file.getParentFile();
        // The mkdirs() result is ignored. A failure shows up later as a logged create or save
        // error.
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
    }
}
