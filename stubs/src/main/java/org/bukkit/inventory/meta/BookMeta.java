// Stand-in: Bukkit BookMeta (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

/** A written book. */
public interface BookMeta extends ItemMeta {
    boolean setTitle(String title);

    String getTitle();

    void setAuthor(String author);

    String getAuthor();

    List<Component> pages();

    BookMeta pages(List<Component> pages);
}
