/*
 * Draws a time-limited particle outline of a rectangular claim area for one player, along the
 * edges or only at the four corners. start reads the preview settings from CoreConfig and
 * schedules a repeating task through TaskRegistry. It stores the task id in ACTIVE under the
 * player's UUID, where stop finds it to cancel. The task ends itself when the player goes offline,
 * changes world or runs out of time.
 */
package com.cyvivik.core.claims;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.tasks.TaskRegistry;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Particle preview for claim bounds.
 * Renders a dotted border (or just the corners) around the claim area for a limited time.
 */
public final class ClaimPreviewManager {
	/**
	 * Player UUID to scheduled task id; an entry exists only while that player's preview task is
	 * running.
	 */
	private static final Map<UUID, Integer> ACTIVE = new ConcurrentHashMap<>();

	private ClaimPreviewManager() {}

	/**
	 * stop runs first, so a new preview replaces an older one. A missing world or disabled
	 * previews then return with no preview running.
	 */
	public static void start(UUID playerId, String worldName, int minX, int minZ, int maxX, int maxZ) {
		// stop any existing preview for this player
		stop(playerId);

		World world = Bukkit.getWorld(worldName);
		if (world == null) return;

		boolean enabled = CoreConfig.getBoolean("claims.preview.enabled", true);
		if (!enabled) return;
		// Zero or negative durations become one second; multiplying by 1000L keeps the arithmetic
		// in long.
		int seconds = Math.max(1, CoreConfig.getInt("claims.preview.seconds", 15));
		boolean cornersOnly = CoreConfig.getBoolean("claims.preview.show_corners", false);

		Particle.DustOptions dust = new Particle.DustOptions(
			parseColor(CoreConfig.getString("claims.preview.color", "LIME")), 1.0f
		);

		final long endAt = System.currentTimeMillis() + seconds * 1000L;
		// Runs at once, then every 10 ticks. Bounds and colour are fixed at start, but y is read
		// from the player each run, so the outline follows their height.
		int taskId = TaskRegistry.getInstance().runTaskTimer(() -> {
			Player p = Bukkit.getPlayer(playerId);
			if (p == null || !p.isOnline()) {
				stop(playerId);
				return;
			}
			// stop if player moved to another world
			if (!p.getWorld().getName().equals(worldName)) { stop(playerId); return; }
			if (System.currentTimeMillis() >= endAt) {
				stop(playerId);
				return;
			}
			// Render slightly above the player's Y
			double y = p.getLocation().getY() + 0.2;
			if (cornersOnly) {
				renderCorners(world, minX, minZ, maxX, maxZ, y, dust);
			} else {
				renderOutline(world, minX, minZ, maxX, maxZ, y, dust);
			}
		}, 0L, 10L); // update every 0.5s

		// Only a non-negative id is stored, so a negative id leaves nothing for stop to cancel.
		if (taskId >= 0) {
			ACTIVE.put(playerId, taskId);
		}
	}

	public static void stop(UUID playerId) {
		Integer id = ACTIVE.remove(playerId);
		if (id != null) {
			TaskRegistry.getInstance().cancel(id);
		}
	}

	/**
	 * Keeps each outline near 200 particles: a 100 by 100 claim has perimeter 400 and step 2,
	 * giving 50 points per side, while a 10 by 10 claim uses step 1 and marks every block.
	 */
	private static void renderOutline(World world, int minX, int minZ, int maxX, int maxZ, double y, Particle.DustOptions dust) {
		// Soft dotted perimeter: step coarsely to reduce particle count.
		int w = Math.max(1, maxX - minX + 1);
		int h = Math.max(1, maxZ - minZ + 1);
		// Step so we sample roughly up to ~200 points on the rectangle edge
		int perimeter = 2 * (w + h);
		int maxPoints = 200;
		int step = Math.max(1, perimeter / maxPoints);

		for (int x = minX; x <= maxX; x += step) {
			spawn(world, x, y, minZ, dust);
			spawn(world, x, y, maxZ, dust);
		}
		for (int z = minZ; z <= maxZ; z += step) {
			spawn(world, minX, y, z, dust);
			spawn(world, maxX, y, z, dust);
		}
	}

	private static void renderCorners(World world, int minX, int minZ, int maxX, int maxZ, double y, Particle.DustOptions dust) {
		spawn(world, minX, y, minZ, dust);
		spawn(world, minX, y, maxZ, dust);
		spawn(world, maxX, y, minZ, dust);
		spawn(world, maxX, y, maxZ, dust);
	}

	private static void spawn(World world, int x, double y, int z, Particle.DustOptions dust) {
		// Adding 0.5 centres each particle in its block column.
		Location loc = new Location(world, x + 0.5, y, z + 0.5);
		world.spawnParticle(Particle.DUST, loc, 1, 0, 0, 0, 0, dust);
	}

	/**
	 * Accepts the listed names or a #RRGGBB string in any case; unknown names give pure green, and
	 * a null name or bad hex digits throw, which the catch turns into Color.LIME.
	 */
	private static Color parseColor(String name) {
		// Support simple names; fallback to LIME green
		try {
			String n = name.trim().toUpperCase(Locale.ROOT);
			java.awt.Color awt;
			switch (n) {
				case "RED" -> awt = java.awt.Color.RED;
				case "GREEN" -> awt = java.awt.Color.GREEN;
				case "LIME" -> awt = java.awt.Color.GREEN;
				case "BLUE" -> awt = java.awt.Color.BLUE;
				case "YELLOW" -> awt = java.awt.Color.YELLOW;
				case "WHITE" -> awt = java.awt.Color.WHITE;
				case "BLACK" -> awt = java.awt.Color.BLACK;
				case "ORANGE" -> awt = java.awt.Color.ORANGE;
				case "MAGENTA", "FUCHSIA" -> awt = java.awt.Color.MAGENTA;
				case "CYAN", "AQUA" -> awt = java.awt.Color.CYAN;
				case "GRAY", "GREY" -> awt = java.awt.Color.GRAY;
				default -> {
					// try HEX like #A3E635
					if (n.startsWith("#") && n.length() == 7) {
						int r = Integer.parseInt(n.substring(1,3), 16);
						int g = Integer.parseInt(n.substring(3,5), 16);
						int b = Integer.parseInt(n.substring(5,7), 16);
						awt = new java.awt.Color(r,g,b);
					} else {
						awt = java.awt.Color.GREEN;
					}
				}
			}
			return Color.fromRGB(awt.getRed(), awt.getGreen(), awt.getBlue());
		} catch (Throwable ignored) {
			return Color.LIME;
		}
	}
}
