// Stand-in: Bukkit Nameable (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

import net.kyori.adventure.text.Component;

public interface Nameable {
    Component customName();

    void customName(Component name);
}
