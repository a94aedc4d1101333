// Stand-in: Bukkit Plugin (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/** A loaded plug-in. */
public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();

    FileConfiguration getConfig();

    File getDataFolder();

    PluginDescriptionFile getPluginMeta();

    void onEnable();

    void onDisable();
}
