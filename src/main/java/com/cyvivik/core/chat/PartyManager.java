/*
 * Tracks parties in four concurrent maps keyed by UUID: player to party, party to member set,
 * party to leader, and invited player to pending invite. createParty, invite and accept build a
 * party. leave and kick go through removePlayer, which also hands on leadership, while disband
 * unlinks every member at once. Most operations return a short status string such as "ok" or
 * "not_leader" for the caller to act on. Messages reach only members that Bukkit currently reports
 * online. playerPartyIds and partyMembers must change together, since lookups start from the
 * player map and then read the member set.
 */
package com.cyvivik.core.chat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Minimal party chat store.
 *
 * Membership can be seeded via {@link #setPartyMembers(UUID, Set)} and is used
 * to route party chat messages.
 */
public final class PartyManager {

    private PartyManager() {}

    /**
     * Delivers the text unchanged to every online member, the sender included, so any prefix must
     * already be part of the message.
     */
    public static void sendToParty(Player sender, String message) {
        if (sender == null || message == null) {
            return;
        }
        UUID senderId = sender.getUniqueId();
        UUID partyId = playerPartyIds.get(senderId);
        if (partyId == null) {
            sender.sendMessage("§c[Party] §7You are not in a party.");
            return;
        }
        Set<UUID> members = partyMembers.getOrDefault(partyId, Collections.emptySet());
        for (UUID memberId : members) {
            Player target = Bukkit.getPlayer(memberId);
            if (target != null) {
                target.sendMessage(message);
            }
        }
    }

    // playerId -> partyId
    private static final ConcurrentHashMap<UUID, UUID> playerPartyIds = new ConcurrentHashMap<>();
    // partyId -> memberIds
    private static final ConcurrentHashMap<UUID, Set<UUID>> partyMembers = new ConcurrentHashMap<>();

    // partyId -> leaderId
    private static final ConcurrentHashMap<UUID, UUID> partyLeaders = new ConcurrentHashMap<>();

    // targetId -> pending invite (partyId + expiry)
    private static final ConcurrentHashMap<UUID, Invite> pendingInvites = new ConcurrentHashMap<>();

    /**
     * An invite whose expiry lies before the moment of accept, more than 60 seconds after sending,
     * is rejected as "expired".
     */
    private static final long INVITE_TTL_SECONDS = 60L;

    /**
     * Copies the members into a new concurrent set, so later changes to the caller's set have no
     * effect, and points each member at this party. No leader entry is written, and a null or
     * empty set changes nothing.
     */
    public static void setPartyMembers(UUID partyId, Set<UUID> members) {
        if (partyId == null || members == null || members.isEmpty()) {
            return;
        }
        Set<UUID> normalized = ConcurrentHashMap.newKeySet();
        normalized.addAll(members);
        partyMembers.put(partyId, normalized);
        for (UUID memberId : normalized) {
            playerPartyIds.put(memberId, partyId);
        }
    }

    /**
     * Unlinks the player first; if no members remain, the member set and leader entry go too,
     * otherwise leadership moves only when the leader left.
     */
    public static void removePlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }
        UUID partyId = playerPartyIds.remove(playerId);

        if (partyId == null) {
            return;
        }

        Set<UUID> members = partyMembers.get(partyId);
        if (members == null) {
            return;
        }

        members.remove(playerId);
        if (members.isEmpty()) {
            partyMembers.remove(partyId);
            partyLeaders.remove(partyId);
        } else {
            // If the leader left, the first remaining member becomes leader.
            UUID leader = partyLeaders.get(partyId);
            if (leader != null && leader.equals(playerId)) {
                // A concurrent key set iterates in hash order, not join order, so which member
                // becomes leader cannot be predicted from join times.
                UUID newLeader = members.iterator().next();
                partyLeaders.put(partyId, newLeader);
                Player p = Bukkit.getPlayer(newLeader);
                if (p != null) p.sendMessage("§9[Party] §7You are now the party leader.");
            }
        }
    }

 // ---- Party management helpers ----

 public static String createParty(Player creator) {
  if (creator == null) return "error";
  UUID pid = creator.getUniqueId();
  // A player already in any party cannot create another; the creator becomes sole member and
  // leader.
  if (playerPartyIds.containsKey(pid)) return "already_in_party";
  UUID partyId = UUID.randomUUID();
  Set<UUID> members = ConcurrentHashMap.newKeySet();
  members.add(pid);
  partyMembers.put(partyId, members);
  playerPartyIds.put(pid, partyId);
  partyLeaders.put(partyId, pid);
  return "ok";
 }

 public static boolean isLeader(Player player) {
  if (player == null) return false;
  UUID pid = player.getUniqueId();
  UUID party = playerPartyIds.get(pid);
  if (party == null) return false;
  UUID leader = partyLeaders.get(party);
  return pid.equals(leader);
 }

 /**
  * Only the leader can invite, and only players in no party; a new invite to the same target
  * replaces an earlier pending one.
  */
 public static String invite(Player leader, Player target) {
  if (leader == null || target == null) return "error";
  UUID leaderId = leader.getUniqueId();
  UUID leaderParty = playerPartyIds.get(leaderId);
  if (leaderParty == null) return "not_in_party";
  if (!leaderId.equals(partyLeaders.get(leaderParty))) return "not_leader";
  if (playerPartyIds.containsKey(target.getUniqueId())) return "target_in_party";

  pendingInvites.put(target.getUniqueId(), new Invite(leaderParty, Instant.now().plusSeconds(INVITE_TTL_SECONDS)));
  target.sendMessage("§9[Party] §7You have been invited by §b" + leader.getName() + "§7. Type §e/party accept§7 to join or §e/party deny§7 to decline.");
  leader.sendMessage("§9[Party] §7Invite sent to §b" + target.getName() + "§7.");
  return "ok";
 }

 public static String accept(Player player) {
  if (player == null) return "error";
  UUID pid = player.getUniqueId();
  // Checked before the invite is taken, so a player already in a party keeps the pending invite.
  if (playerPartyIds.containsKey(pid)) return "already_in_party";
  // The invite is removed before its expiry is checked, so an expired invite is used up and a
  // second accept returns "no_invite".
  Invite inv = pendingInvites.remove(pid);
  if (inv == null) return "no_invite";
  if (inv.expires.isBefore(Instant.now())) return "expired";
  UUID partyId = inv.partyId;
  Set<UUID> members = partyMembers.computeIfAbsent(partyId, k -> ConcurrentHashMap.newKeySet());
  members.add(pid);
  playerPartyIds.put(pid, partyId);
  // Sent after the player is added, so the new member sees the join message too.
  broadcast(partyId, "§9[Party] §b" + player.getName() + " §7joined the party.");
  return "ok";
 }

 public static String deny(Player player) {
  if (player == null) return "error";
  Invite inv = pendingInvites.remove(player.getUniqueId());
  if (inv == null) return "no_invite";
  return "ok";
 }

 public static String leave(Player player) {
  if (player == null) return "error";
  UUID pid = player.getUniqueId();
  UUID partyId = playerPartyIds.get(pid);
  if (partyId == null) return "not_in_party";
  // Removal happens before the broadcast, so the leaving player does not get the message, and if
  // they were the last member nobody does.
  removePlayer(pid);
  broadcast(partyId, "§9[Party] §b" + player.getName() + " §7left the party.");
  return "ok";
 }

 public static String kick(Player leader, Player target) {
  if (leader == null || target == null) return "error";
  UUID leaderParty = playerPartyIds.get(leader.getUniqueId());
  if (leaderParty == null) return "not_in_party";
  if (!leader.getUniqueId().equals(partyLeaders.get(leaderParty))) return "not_leader";
  // The target must be in the leader's own party; a target in no party fails this check too.
  if (!leaderParty.equals(playerPartyIds.get(target.getUniqueId()))) return "not_member";

  removePlayer(target.getUniqueId());
  broadcast(leaderParty, "§9[Party] §b" + target.getName() + " §7was kicked by §b" + leader.getName() + "§7.");
  return "ok";
 }

 public static String disband(Player leader) {
  if (leader == null) return "error";
  UUID partyId = playerPartyIds.get(leader.getUniqueId());
  if (partyId == null) return "not_in_party";
  if (!leader.getUniqueId().equals(partyLeaders.get(partyId))) return "not_leader";
  Set<UUID> members = partyMembers.remove(partyId);
  partyLeaders.remove(partyId);
  if (members != null) {
   for (UUID m : members) {
    playerPartyIds.remove(m);
    Player p = Bukkit.getPlayer(m);
    if (p != null) p.sendMessage("§9[Party] §7The party was disbanded by §b" + leader.getName() + "§7.");
   }
  }
  return "ok";
 }

 /**
  * Returns the leader line first, then one line per other member in set order; a player in no
  * party gets an empty list.
  */
 public static List<String> list(Player player) {
  if (player == null) return List.of();
  UUID partyId = playerPartyIds.get(player.getUniqueId());
  if (partyId == null) return List.of();
  UUID leader = partyLeaders.get(partyId);
  ArrayList<String> lines = new ArrayList<>();
  lines.add("§9[Party] §7Leader: §b" + nameOf(leader));
  Set<UUID> members = partyMembers.getOrDefault(partyId, Collections.emptySet());
  for (UUID m : members) {
   if (m.equals(leader)) continue;
   lines.add("§7 - §f" + nameOf(m));
  }
  return lines;
 }

 private static void broadcast(UUID partyId, String msg) {
  Set<UUID> members = partyMembers.getOrDefault(partyId, Collections.emptySet());
  for (UUID m : members) {
   Player p = Bukkit.getPlayer(m);
   if (p != null) p.sendMessage(msg);
  }
 }

 private static String nameOf(UUID id) {
  if (id == null) return "?";
  Player p = Bukkit.getPlayer(id);
  // An offline player shows as the first eight characters of their UUID string; a null id shows as
  // "?".
  return p == null ? id.toString().substring(0, 8) : p.getName();
 }

 private record Invite(UUID partyId, Instant expires) {}

}
