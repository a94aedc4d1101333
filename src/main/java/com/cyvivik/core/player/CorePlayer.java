/*
 * Holds one player's saved state: join times and playtime, money and bank balances, titles, level
 * and experience, quest tags, village building levels, the daily rewards calendar, mana, settings
 * and an in-game mailbox. Most collection fields are final, and their getters hand out the live
 * object, so callers change the player by mutating those maps, sets and lists directly. The map
 * setters and the mailbox setter clear the existing container and refill it, so references taken
 * earlier stay attached to the player. `snapshot` builds an independent copy while holding this
 * object's monitor. Equality and hashing depend only on the UUID.
 */
package com.cyvivik.core.player;

import com.cyvivik.core.moderation.ModerationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Core player model.
 */
public class CorePlayer {
    /**
     * The only field that `equals` and `hashCode` read, so two instances with the same UUID are
     * equal whatever their other state.
     */
    private final UUID uuid;
    private long firstJoin;
    private long lastJoin;
    private long playtime;
    /**
     * Toggles and preferences are concurrent maps, and their getters return them live, so callers
     * add and remove entries in place.
     */
    private final Map<String, Boolean> toggles;
    private final Map<String, String> preferences;
    private String activeTitle;
    /**
     * Not final: `setUnlockedTitles` swaps the reference, so a list obtained from an earlier
     * `getUnlockedTitles` call no longer belongs to this player after a set.
     */
    private List<String> unlockedTitles;
    private double balance;
    /**
     * Plain `HashMap`; `setBankBalances` clears and refills this same instance rather than
     * replacing it.
     */
    private final Map<String, Double> bankBalances;
    private final Map<String, Double> attributes;
    private final Map<String, Long> cooldowns;
    private final ModerationData moderationData;
    private int level;
    private double experience;
    private long combatXp;
    private int mobKills;

    /**
     * Quest/dialogue flags for this player.
     */
    private final Set<String> questTags = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Player village config.
     */
    private String villageName = "";
    /**
     * Through `setBuildingLevel`, keys are stored lower-cased with `Locale.ROOT` and only levels
     * above zero are kept. Entries put straight into the map returned by `getBuildingLevels` skip
     * both rules.
     */
    private final Map<String, Integer> buildingLevels = new ConcurrentHashMap<>();

    /**
     * Daily rewards calendar state.
     */
    private String dailyRewardsLastClaimDate;
    /**
     * The constructor starts this at 1, while the streak counters start at 0.
     */
    private int dailyRewardsCurrentCycleDay;
    private int dailyRewardsDayStreak;
    private int dailyRewardsStreakWeeks;
    private String dailyRewardsLastCycleCompletedDate;
    
    // Resource System
    private int manaCurrent;
    private int manaMax;
    
    // Settings
    private boolean hudResourcesEnabled;
    private boolean allowTpa;

    /**
     * In-game mailbox items.
     */
    private long mailboxNextId;
    /**
     * Each mail is an untyped map; the methods below read the keys "id" (any `Number`) and
     * "unread" (a `Boolean`).
     */
    private final List<Map<String, Object>> mailboxItems = new ArrayList<>();

    public CorePlayer(UUID uuid) {
        this.uuid = uuid;
        // First and last join come from two separate clock reads, so they can differ by a
        // millisecond.
        this.firstJoin = System.currentTimeMillis();
        this.lastJoin = System.currentTimeMillis();
        this.playtime = 0L;
        this.toggles = new ConcurrentHashMap<>();
        this.preferences = new ConcurrentHashMap<>();
        this.activeTitle = "";
        this.unlockedTitles = new ArrayList<>();
        this.balance = 0.0;
        this.bankBalances = new HashMap<>();
        this.attributes = new HashMap<>();
        this.cooldowns = new HashMap<>();
        // The moderation record is built for the same UUID and, being final, stays with this
        // instance.
        this.moderationData = new ModerationData(uuid);
        this.level = 1;
        this.experience = 0.0;
        this.combatXp = 0L;
        this.mobKills = 0;
        this.dailyRewardsLastClaimDate = "";
        this.dailyRewardsCurrentCycleDay = 1;
        this.dailyRewardsDayStreak = 0;
        this.dailyRewardsStreakWeeks = 0;
        this.dailyRewardsLastCycleCompletedDate = "";
        
        // Defaults
        this.manaCurrent = 0;
        this.manaMax = 0;
        this.hudResourcesEnabled = true;
        this.allowTpa = true;
        this.mailboxNextId = 1L;
    }

    /**
     * Creates a detached copy of this player.
     */
    public CorePlayer snapshot() {
        // The copy is built before taking the lock, so its constructor defaults exist and are then
        // overwritten field by field.
        CorePlayer copy = new CorePlayer(this.uuid);
        synchronized (this) {
            copy.setFirstJoin(this.firstJoin);
            copy.setLastJoin(this.lastJoin);
            copy.setPlaytime(this.playtime);
            copy.setActiveTitle(this.activeTitle);
            copy.setBalance(this.balance);
            // Entries are merged into the copy's own fresh maps; `Boolean` and `String` values are
            // immutable, so the copy shares nothing mutable here.
            copy.getToggles().putAll(this.toggles);
            copy.getPreferences().putAll(this.preferences);
            // A new list is needed because `setUnlockedTitles` stores the reference it receives
            // rather than copying it.
            copy.setUnlockedTitles(new ArrayList<>(this.unlockedTitles));
            // `setBankBalances`, `setAttributes` and `setCooldowns` copy entries into the copy's
            // own final maps.
            copy.setBankBalances(new HashMap<>(this.bankBalances));
            copy.setAttributes(new HashMap<>(this.attributes));
            copy.setCooldowns(new HashMap<>(this.cooldowns));
            copy.setLevel(this.level);
            copy.setExperience(this.experience);
            copy.setCombatXp(this.combatXp);
            copy.setMobKills(this.mobKills);
            copy.getQuestTags().addAll(this.questTags);
            copy.setVillageName(this.villageName);
            copy.getBuildingLevels().putAll(this.buildingLevels);
            copy.setDailyRewardsLastClaimDate(this.dailyRewardsLastClaimDate);
            copy.setDailyRewardsCurrentCycleDay(this.dailyRewardsCurrentCycleDay);
            copy.setDailyRewardsDayStreak(this.dailyRewardsDayStreak);
            copy.setDailyRewardsStreakWeeks(this.dailyRewardsStreakWeeks);
            copy.setDailyRewardsLastCycleCompletedDate(this.dailyRewardsLastCycleCompletedDate);
            copy.setManaCurrent(this.manaCurrent);
            copy.setManaMax(this.manaMax);
            copy.setHudResourcesEnabled(this.hudResourcesEnabled);
            copy.setAllowTpa(this.isAllowTpa());

            copy.setMailboxNextId(this.mailboxNextId);
            // Each mailbox map is copied shallowly.
            if (this.mailboxItems != null && !this.mailboxItems.isEmpty()) {
                List<Map<String, Object>> mailCopy = new ArrayList<>(this.mailboxItems.size());
                for (Map<String, Object> m : this.mailboxItems) {
                    // Each mail map is new, but its values are the same objects; null entries stay
                    // null, so positions and counts match.
                    mailCopy.add(m == null ? null : new HashMap<>(m));
                }
                copy.setMailboxItems(mailCopy);
            }
        }
        return copy;
    }

    public String getDailyRewardsLastClaimDate() {
        // Callers get an empty string rather than null.
        return dailyRewardsLastClaimDate == null ? "" : dailyRewardsLastClaimDate;
    }

    public void setDailyRewardsLastClaimDate(String dailyRewardsLastClaimDate) {
        this.dailyRewardsLastClaimDate = dailyRewardsLastClaimDate == null ? "" : dailyRewardsLastClaimDate;
    }

    public int getDailyRewardsCurrentCycleDay() {
        return dailyRewardsCurrentCycleDay;
    }

    public void setDailyRewardsCurrentCycleDay(int dailyRewardsCurrentCycleDay) {
        this.dailyRewardsCurrentCycleDay = dailyRewardsCurrentCycleDay;
    }

    public int getDailyRewardsDayStreak() {
        return dailyRewardsDayStreak;
    }

    public void setDailyRewardsDayStreak(int dailyRewardsDayStreak) {
        this.dailyRewardsDayStreak = dailyRewardsDayStreak;
    }

    public int getDailyRewardsStreakWeeks() {
        return dailyRewardsStreakWeeks;
    }

    public void setDailyRewardsStreakWeeks(int dailyRewardsStreakWeeks) {
        this.dailyRewardsStreakWeeks = dailyRewardsStreakWeeks;
    }

    public String getDailyRewardsLastCycleCompletedDate() {
        return dailyRewardsLastCycleCompletedDate == null ? "" : dailyRewardsLastCycleCompletedDate;
    }

    public void setDailyRewardsLastCycleCompletedDate(String dailyRewardsLastCycleCompletedDate) {
        this.dailyRewardsLastCycleCompletedDate = dailyRewardsLastCycleCompletedDate == null ? "" : dailyRewardsLastCycleCompletedDate;
    }

    public Set<String> getQuestTags() {
        return questTags;
    }

    public boolean hasQuestTag(String tag) {
        // Null and empty tags are rejected before the set is touched; the set is backed by a
        // `ConcurrentHashMap`, which throws on null keys.
        if (tag == null || tag.isEmpty()) return false;
        return questTags.contains(tag);
    }

    public boolean addQuestTag(String tag) {
        if (tag == null || tag.isEmpty()) return false;
        // Returns true only when the tag was not already present.
        return questTags.add(tag);
    }

    public boolean removeQuestTag(String tag) {
        if (tag == null || tag.isEmpty()) return false;
        return questTags.remove(tag);
    }

    public String getVillageName() {
        return villageName == null ? "" : villageName;
    }

    public void setVillageName(String villageName) {
        this.villageName = villageName == null ? "" : villageName;
    }

    public Map<String, Integer> getBuildingLevels() {
        return buildingLevels;
    }

    /**
     * The lookup is case-insensitive: "Forge" and "forge" read the same entry. A null id or a
     * missing entry gives 0.
     */
    public int getBuildingLevel(String buildingId) {
        if (buildingId == null) return 0;
        return buildingLevels.getOrDefault(buildingId.toLowerCase(Locale.ROOT), 0);
    }

    public void setBuildingLevel(String buildingId, int level) {
        if (buildingId == null) return;
        // A level of zero or below removes the entry, which reads back as the same 0 as an absent
        // building. For example, `setBuildingLevel("Mill", 0)` removes "mill".
        if (level <= 0) {
            buildingLevels.remove(buildingId.toLowerCase(Locale.ROOT));
        } else {
            buildingLevels.put(buildingId.toLowerCase(Locale.ROOT), level);
        }
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the same UUID as `getUuid`.
     */
    public UUID getUniqueId() {
        return uuid;
    }

    public long getFirstJoin() {
        return firstJoin;
    }

    public void setFirstJoin(long firstJoin) {
        this.firstJoin = firstJoin;
    }

    public long getLastJoin() {
        return lastJoin;
    }

    public void setLastJoin(long lastJoin) {
        this.lastJoin = lastJoin;
    }

    public long getPlaytime() {
        return playtime;
    }

    public void setPlaytime(long playtime) {
        this.playtime = playtime;
    }

    public Map<String, Boolean> getToggles() {
        return toggles;
    }

    public Map<String, String> getPreferences() {
        return preferences;
    }

    public String getActiveTitle() {
        return activeTitle;
    }

    public void setActiveTitle(String activeTitle) {
        this.activeTitle = activeTitle;
    }

    public List<String> getUnlockedTitles() {
        return unlockedTitles;
    }

    public void setUnlockedTitles(List<String> unlockedTitles) {
        this.unlockedTitles = unlockedTitles;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public Map<String, Double> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Double> attributes) {
        // The map is cleared before copying, so passing this object's own attribute map leaves it
        // empty.
        this.attributes.clear();
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    public Map<String, Long> getCooldowns() {
        return cooldowns;
    }

    public void setCooldowns(Map<String, Long> cooldowns) {
        this.cooldowns.clear();
        if (cooldowns != null) {
            this.cooldowns.putAll(cooldowns);
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public double getExperience() {
        return experience;
    }

    public void setExperience(double experience) {
        this.experience = experience;
    }

    public long getCombatXp() {
        return combatXp;
    }

    public void setCombatXp(long combatXp) {
        this.combatXp = combatXp;
    }

    public int getMobKills() {
        return mobKills;
    }

    public void setMobKills(int mobKills) {
        // Negative values are stored as 0.
        this.mobKills = Math.max(0, mobKills);
    }

    public void incrementMobKills() {
        // Guarantees a result of at least 1. At `Integer.MAX_VALUE` the addition wraps to
        // `Integer.MIN_VALUE`, and the next call clamps that to 0 and returns 1.
        this.mobKills = Math.max(0, this.mobKills) + 1;
    }

    public ModerationData getModerationData() {
        return moderationData;
    }

    public Map<String, Double> getBankBalances() {
        return bankBalances;
    }

    public void setBankBalances(Map<String, Double> bankBalances) {
        this.bankBalances.clear();
        if (bankBalances != null) {
            this.bankBalances.putAll(bankBalances);
        }
    }
    
    // --- Getters/Setters for Resources & Settings ---
    
    public int getManaCurrent() { return manaCurrent; }
    public void setManaCurrent(int manaCurrent) { this.manaCurrent = manaCurrent; }

    public int getManaMax() { return manaMax; }
    public void setManaMax(int manaMax) { this.manaMax = manaMax; }

    public boolean isHudResourcesEnabled() { return hudResourcesEnabled; }
    public void setHudResourcesEnabled(boolean hudResourcesEnabled) { this.hudResourcesEnabled = hudResourcesEnabled; }

    public boolean isAllowTpa() { return allowTpa; }
    public void setAllowTpa(boolean allowTpa) { this.allowTpa = allowTpa; }

    public long getMailboxNextId() { return mailboxNextId; }
    /**
     * Values below 1 are clamped, so 0 or -5 becomes 1.
     */
    public void setMailboxNextId(long mailboxNextId) { this.mailboxNextId = (mailboxNextId < 1 ? 1 : mailboxNextId); }

    public List<Map<String, Object>> getMailboxItems() { return mailboxItems; }
    /**
     * The given maps are added by reference, not copied, and the list keeps its identity.
     */
    public void setMailboxItems(List<Map<String, Object>> items) {
        this.mailboxItems.clear();
        if (items != null) {
            this.mailboxItems.addAll(items);
        }
    }

    public int getMailboxCount() {
        return mailboxItems.size();
    }

    /**
     * Counts only entries whose "unread" value is a `Boolean` true; a string "true", a missing key
     * or a null entry is not counted.
     */
    public int getUnreadCount() {
        int c = 0;
        for (Map<String, Object> m : mailboxItems) {
            if (m == null) continue;
            Object u = m.get("unread");
            if (u instanceof Boolean b && b) c++;
        }
        return c;
    }

    /**
     * Any `Number` id is compared by `longValue`, so an `Integer` 5 matches 5. Returns the first
     * match as the live map, or null when none matches.
     */
    public Map<String, Object> findMailById(long id) {
        for (Map<String, Object> m : mailboxItems) {
            if (m == null) continue;
            Object v = m.get("id");
            if (v instanceof Number n && n.longValue() == id) {
                return m;
            }
        }
        return null;
    }

    public boolean deleteMailById(long id) {
        // An index loop is used so the match can be removed by position; only the first mail with
        // that id is removed.
        for (int i = 0; i < mailboxItems.size(); i++) {
            Map<String, Object> m = mailboxItems.get(i);
            if (m == null) continue;
            Object v = m.get("id");
            if (v instanceof Number n && n.longValue() == id) {
                mailboxItems.remove(i);
                return true;
            }
        }
        return false;
    }

    public boolean markMailRead(long id) {
        // The flag is changed inside the stored map itself, so the change shows in the mailbox
        // list immediately.
        Map<String, Object> m = findMailById(id);
        if (m == null) return false;
        m.put("unread", Boolean.FALSE);
        return true;
    }

    /**
     * Adds a message-style mail item.
     * Returns the created map (mutable) so callers can attach extra fields.
     */
    public Map<String, Object> addMessageMail(String senderType, UUID senderUuid, String senderName,
                                             UUID recipientUuid, String subject, String body) {
        // Post-increment: when the counter is 1 the mail gets id 1 and the counter moves to 2.
        long id = mailboxNextId++;
        Map<String, Object> mail = new HashMap<>();
        mail.put("id", id);
        mail.put("type", senderType == null ? "SYSTEM" : senderType);
        // The "sender" key is left out when there is no sender UUID, while "recipient" is always
        // present and may hold null.
        if (senderUuid != null) mail.put("sender", senderUuid.toString());
        mail.put("senderName", senderName == null ? "RunestoneCore" : senderName);
        mail.put("recipient", recipientUuid == null ? null : recipientUuid.toString());
        mail.put("subject", subject == null ? "" : subject);
        mail.put("body", body == null ? "" : body);
        // The creation time is milliseconds since the epoch, taken when the mail is added.
        mail.put("createdAt", System.currentTimeMillis());
        mail.put("unread", Boolean.TRUE);
        mailboxItems.add(mail);
        return mail;
    }

    /**
     * Returns a map of the bank balances and the main balance of this player.
     */
    public Map<String, Object> getPersistentData() {
        // Produces a flat map. For example, bank balances {"gold": 50.0} and a balance of 10 give
        // {"bank.balances.gold": 50.0, "balance": 10.0}.
        Map<String, Object> data = new HashMap<>();
        
        // 1. Bank Balances, keyed as 'bank.balances.<key>'
        if (bankBalances != null) {
            for (Map.Entry<String, Double> entry : bankBalances.entrySet()) {
                String key = "bank.balances." + entry.getKey();
                data.put(key, entry.getValue());
            }
        }
        
        // 2. Main Balance
        data.put("balance", balance);

        return data;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // `getClass` is compared rather than using `instanceof`, so an instance of a subclass is
        // never equal to a plain `CorePlayer`.
        if (o == null || getClass() != o.getClass()) return false;
        CorePlayer that = (CorePlayer) o;
        return uuid.equals(that.getUuid());
    }

    public int hashCode() {
        // Hashes the UUID alone, matching `equals`, so players work as keys in hash maps and sets.
        return uuid.hashCode();
    }
}
