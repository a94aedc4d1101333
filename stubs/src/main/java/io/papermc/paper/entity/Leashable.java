// Stand-in: Paper Leashable (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.entity;

/** A mob that can be put on a lead. */
public interface Leashable {
    boolean isLeashed();
}
