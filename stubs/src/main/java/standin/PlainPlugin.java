// Stand-in: a plain named plug-in (host API stand-in for RunestoneCore; not the real server).
package standin;

import java.io.File;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** Stands for another plug-in the project looks up by name (Vault, Citizens): present and enabled, nothing more. */
public class PlainPlugin extends JavaPlugin {
    public PlainPlugin(Server server, String name) {
        init(server, new PluginDescriptionFile(name, "standin", PlainPlugin.class.getName()),
                new File(new File(server.getWorldContainer(), "plugins"), name), PlainPlugin.class.getClassLoader());
        setEnabled(true);
    }
}
