// Stand-in: Paper ReloadableRegistrarEvent (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** A lifecycle event that hands out a registrar, e.g. the Commands registrar. */
@FunctionalInterface
public interface ReloadableRegistrarEvent<R> {
    R registrar();
}
