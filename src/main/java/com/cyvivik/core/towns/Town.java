/*
 * Holds one town's identity, heart chunk, tier, member ranks, pending invites, claimed chunks and
 * treasury, and converts it to and from a map of plain values. serialize writes UUIDs as strings,
 * ranks by enum name and each claim as "x,z" text. deserialize reverses this, accepting either
 * numbers or numeric text for coordinates, tier and invite times. Inside the object, claims are
 * packed longs built by encodeChunk and split by decodeChunkX and decodeChunkZ, so those three
 * methods must stay consistent with each other.
 */
package com.cyvivik.core.towns;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Town model; serializes to and from a plain map.
 */
public final class Town {
    public UUID id;
    public String name;
    public String world; // world name

    // Heart chunk for claim growth
    public int heartChunkX;
    public int heartChunkZ;
    public int tier; // 1..3

    // Membership
    public Map<UUID, TownRank> members = new HashMap<>();
    /**
     * The value is a long expiry time, written and read back unchanged by serialize and
     * deserialize.
     */
    public Map<UUID, Long> invites = new HashMap<>(); // player -> invite expiry time

    // Claims as encoded long keys: (cx<<32) ^ (cz & 0xffffffff)
    public Set<Long> claimedChunks = new HashSet<>();

    // Treasury
    public String currencyId = "primary";
    public long treasuryBalance = 0L;
    public Deque<String> treasuryLog = new ArrayDeque<>();

    /**
     * Leaves id, name and world null and claims empty; deserialize starts from this and fills
     * every field itself.
     */
    public Town() {}

    public Town(UUID id, String name, String world, int heartChunkX, int heartChunkZ, int tier) {
        this.id = id;
        this.name = name;
        this.world = world;
        this.heartChunkX = heartChunkX;
        this.heartChunkZ = heartChunkZ;
        this.tier = tier;
        // A newly created town always owns its heart chunk; deserialize does not re-add it and
        // trusts the stored claim list.
        this.claimedChunks.add(encodeChunk(heartChunkX, heartChunkZ));
    }

    /**
     * Masking cz stops its sign bits from overwriting the x half: cx=1, cz=-1 gives 0x1_0000_0000
     * ^ 0xFFFF_FFFF = 0x1_FFFF_FFFF.
     */
    public static long encodeChunk(int cx, int cz) {
        return ((long) cx << 32) ^ ((long) cz & 0xffffffffL);
    }

    public static int decodeChunkX(long key) {
        // The arithmetic shift restores a negative x; 0x1_FFFF_FFFF >> 32 gives 1.
        return (int) (key >> 32);
    }

    public static int decodeChunkZ(long key) {
        // Keeps the low 32 bits as a signed int, so 0x1_FFFF_FFFF yields -1.
        return (int) key;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id.toString());
        m.put("name", name);
        m.put("world", world);
        m.put("heartChunkX", heartChunkX);
        m.put("heartChunkZ", heartChunkZ);
        m.put("tier", tier);
        Map<String, String> mm = new LinkedHashMap<>();
        // Ranks are stored by enum name, so renaming a TownRank constant makes saved members with
        // that rank unreadable.
        for (Map.Entry<UUID, TownRank> e : members.entrySet()) mm.put(e.getKey().toString(), e.getValue().name());
        m.put("members", mm);
        Map<String, Long> inv = new LinkedHashMap<>();
        for (Map.Entry<UUID, Long> e : invites.entrySet()) inv.put(e.getKey().toString(), e.getValue());
        m.put("invites", inv);
        List<String> chunks = new ArrayList<>();
        // The list order follows HashSet iteration, so it is not stable between saves.
        for (long c : claimedChunks) chunks.add(decodeChunkX(c) + "," + decodeChunkZ(c));
        m.put("claimedChunks", chunks);
        m.put("currencyId", currencyId);
        m.put("treasuryBalance", treasuryBalance);
        // Copies the deque so later log changes do not alter the returned map.
        m.put("treasuryLog", new ArrayList<>(treasuryLog));
        return m;
    }

    public static Town deserialize(Map<String, Object> m) {
        Town t = new Town();
        // A missing or malformed id throws here and fails the whole load, unlike members, invites
        // and claims, which skip bad entries.
        t.id = UUID.fromString((String) m.get("id"));
        t.name = (String) m.get("name");
        t.world = (String) m.get("world");
        // A missing key becomes the text "null", which Integer.parseInt rejects with
        // NumberFormatException.
        t.heartChunkX = m.get("heartChunkX") instanceof Number heartX ? heartX.intValue() : Integer.parseInt(String.valueOf(m.get("heartChunkX")));
        t.heartChunkZ = m.get("heartChunkZ") instanceof Number heartZ ? heartZ.intValue() : Integer.parseInt(String.valueOf(m.get("heartChunkZ")));
        t.tier = m.get("tier") instanceof Number tierNum ? tierNum.intValue() : Integer.parseInt(String.valueOf(m.get("tier")));
        t.members = new HashMap<>();
        Object membersValue = m.get("members");
        if (membersValue instanceof Map<?,?> mm) {
            for (Map.Entry<?,?> e : mm.entrySet()) {
                try {
                    UUID pid = UUID.fromString(String.valueOf(e.getKey()));
                    TownRank rank = TownRank.valueOf(String.valueOf(e.getValue()));
                    t.members.put(pid, rank);
                } catch (Throwable ignored) {}
            }
        }
        t.invites = new HashMap<>();
        Object invitesValue = m.get("invites");
        if (invitesValue instanceof Map<?,?> im) {
            for (Map.Entry<?,?> e : im.entrySet()) {
                try {
                    UUID pid = UUID.fromString(String.valueOf(e.getKey()));
                    long ex = e.getValue() instanceof Number inviteNum ? inviteNum.longValue() : Long.parseLong(String.valueOf(e.getValue()));
                    t.invites.put(pid, ex);
                } catch (Throwable ignored) {}
            }
        }
        t.claimedChunks = new HashSet<>();
        Object claimedValue = m.get("claimedChunks");
        if (claimedValue instanceof Iterable<?> claimedIt) {
            for (Object s : claimedIt) {
                String str = String.valueOf(s);
                int idx = str.indexOf(',');
                // An entry is parsed only if it has text before a comma: "3,-7" becomes cx=3,
                // cz=-7, while ",5" or "5" is skipped.
                if (idx > 0) {
                    try {
                        int cx = Integer.parseInt(str.substring(0, idx));
                        int cz = Integer.parseInt(str.substring(idx + 1));
                        t.claimedChunks.add(encodeChunk(cx, cz));
                    } catch (Throwable ignored) {}
                }
            }
        }
        // The default applies only when the key is absent; a key present with a null value becomes
        // the text "null".
        t.currencyId = Objects.toString(m.getOrDefault("currencyId", "primary"));
        Object balanceValue = m.get("treasuryBalance");
        // Unlike the coordinates, a balance stored as text is not parsed and falls back to 0.
        t.treasuryBalance = balanceValue instanceof Number balanceNum ? balanceNum.longValue() : 0L;
        t.treasuryLog = new ArrayDeque<>();
        Object logValue = m.get("treasuryLog");
        if (logValue instanceof Iterable<?> logIt) {
            // Every element is kept as a string, so a null element becomes "null".
            for (Object s : logIt) t.treasuryLog.add(String.valueOf(s));
        }
        return t;
    }
}
