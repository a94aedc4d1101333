// Stand-in: Bukkit plugin.yml description (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** What plugin.yml declares: name, main class, version, commands, permissions. */
public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String apiVersion;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.apiVersion = null;
    }

    /** Reads plugin.yml as plain YAML maps (permission nodes contain dots, so no path lookups). */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> yaml = new Yaml().load(reader);
        name = (String) yaml.get("name");
        main = (String) yaml.get("main");
        // A missing version becomes the string "null" here, whereas Bukkit rejects a plugin.yml
        // without a version, as it does a missing name or main, with InvalidDescriptionException
        // rather than IllegalArgumentException.
        version = String.valueOf(yaml.get("version"));
        apiVersion = yaml.get("api-version") == null ? null : String.valueOf(yaml.get("api-version"));
        if (name == null || main == null) throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        if (yaml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((label, c) -> commands.put(String.valueOf(label),
                    c instanceof Map<?, ?> m ? new LinkedHashMap<>((Map<String, Object>) m) : new LinkedHashMap<>()));
        }
        if (yaml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((node, p) -> {
                Map<String, Object> m = p instanceof Map<?, ?> pm ? (Map<String, Object>) pm : Map.of();
                Object def = m.get("default");
                // Only description and default are read for each node; any children a permission
                // declares in plugin.yml are dropped, unlike in Bukkit.
                permissions.add(new Permission(String.valueOf(node), (String) m.get("description"),
                        PermissionDefault.getByName(def == null ? null : String.valueOf(def))));
            });
        }
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getAPIVersion() { return apiVersion; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
}
