/*
 * Stores skill definitions in memory by id, in registration order, behind a read-write lock so
 * lookups can run in parallel while registration and removal run one at a time.
 */
package com.cyvivik.core.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread-safe in-memory skill registry.
 */
final class DefaultSkillsRegistry implements SkillsRegistry {

    /**
     * Insertion-ordered, so getAll lists skills in the order first registered; re-registering an
     * id replaces its definition but keeps its original position.
     */
    private final LinkedHashMap<String, SkillDef> map = new LinkedHashMap<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    @Override
    public void register(SkillDef skill) {
        // Keyed by the SkillDef's own id, which its constructor trims and lowercases; a null skill
        // throws before the lock is taken.
        final String key = Objects.requireNonNull(skill, "skill").getId();
        lock.writeLock().lock();
        try {
            map.put(key, skill);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void unregister(String id) {
        if (id == null) return;
        final String key = id.trim().toLowerCase(Locale.ROOT);
        lock.writeLock().lock();
        try {
            map.remove(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Collection<SkillDef> getAll() {
        lock.readLock().lock();
        try {
            // The values are copied under the read lock, so callers can iterate the result without
            // holding the lock while others register.
            return Collections.unmodifiableList(new ArrayList<>(map.values()));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Optional<SkillDef> get(String id) {
        if (id == null) return Optional.empty();
        final String key = id.trim().toLowerCase(Locale.ROOT);
        lock.readLock().lock();
        try {
            return Optional.ofNullable(map.get(key));
        } finally {
            lock.readLock().unlock();
        }
    }
}
