/*
 * Reads claim settings from CoreConfig under the "claims" root on every getter call, so config
 * changes show on the next call without any cached state. Each getter supplies its own default
 * when its key is missing, and a package-private override lets tests fix the per-player claim
 * limit.
 */
package com.cyvivik.core.claims;

import com.cyvivik.core.api.claims.ClaimFlag;
import com.cyvivik.core.api.claims.ClaimShape;
import com.cyvivik.core.config.CoreConfig;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Backed by CoreConfig. Falls back to defaults when keys are absent.
 *
 * Keys:
 * claims:
 *   enabled
 *   creation:
 *     mode
 *     require_confirm
 *   limits:
 *     max_claims_per_player
 *     min_blocks_per_claim
 *     max_blocks_per_claim
 *   cost:
 *     enabled
 *     currency
 *     base_cost
 *     cost_per_block
 *   protections:
 *     defaults:
 *       break, place, container, redstone, explosions, pvp, mob_grief, fire_spread
 *     messages:
 *       break, place, container, redstone, explosions, pvp, mob_grief, fire_spread
 */
public final class ClaimsConfig {
	private static final String ROOT = "claims";
	/**
	 * Any value of zero or more replaces the configured limit; setting it back to -1 restores the
	 * config value.
	 */
	int testMaxClaims = -1; // -1 = use config value

	public boolean isEnabled() {
		return CoreConfig.getBoolean(ROOT + ".enabled", false);
	}

	public boolean isRequireConfirm() {
		return CoreConfig.getBoolean(ROOT + ".creation.require_confirm", false);
	}

	/**
	 * An unknown mode falls back to SQUARE because valueOf throws for names that are not
	 * constants.
	 */
	public ClaimShape getCreationMode() {
		String mode = CoreConfig.getString(ROOT + ".creation.mode", "SQUARE");
		try {
			return ClaimShape.valueOf(mode.toUpperCase());
		} catch (Exception e) {
			return ClaimShape.SQUARE;
		}
	}

	public int getMaxClaimsPerPlayer() {
		if (testMaxClaims >= 0) {
			return testMaxClaims;
		}
		return CoreConfig.getInt(ROOT + ".limits.max_claims_per_player", 0);
	}

	void setTestMaxClaims(int value) {
		this.testMaxClaims = value;
	}

	public int getMinBlocksPerClaim() {
		return CoreConfig.getInt(ROOT + ".limits.min_blocks_per_claim", 1);
	}

	public int getMaxBlocksPerClaim() {
		// With the key absent the upper bound is Integer.MAX_VALUE, so claim size is effectively
		// unlimited.
		return CoreConfig.getInt(ROOT + ".limits.max_blocks_per_claim", Integer.MAX_VALUE);
	}

	public boolean isCostEnabled() {
		return CoreConfig.getBoolean(ROOT + ".cost.enabled", false);
	}

	public String getCurrencyId() {
		String id = CoreConfig.getString(ROOT + ".cost.currency", "primary");
		// "primary" names the economy's primary currency, as the graves recovery cost reads it.
		return "primary".equalsIgnoreCase(id) ? com.cyvivik.core.economy.EconomyManager.getPrimaryCurrencyId() : id;
	}

	public double getBaseCost() {
		return CoreConfig.getDouble(ROOT + ".cost.base_cost", 0.0);
	}

	public double getCostPerBlock() {
		return CoreConfig.getDouble(ROOT + ".cost.cost_per_block", 0.0);
	}

	/**
	 * Every flag gets an entry; a flag missing from the section, or a missing section, maps to
	 * false.
	 */
	public Map<ClaimFlag, Boolean> getDefaultFlags() {
		Map<ClaimFlag, Boolean> map = new EnumMap<>(ClaimFlag.class);
		ConfigurationSection sec = CoreConfig.getSection(ROOT + ".protections.defaults");
		for (ClaimFlag f : ClaimFlag.values()) {
			String key = toKey(f);
			boolean val = sec != null && sec.getBoolean(key, false);
			map.put(f, val);
		}
		return map;
	}

	public String getDenyMessage(ClaimFlag flag) {
		String key = ROOT + ".protections.messages." + toKey(flag);
		// Falls back to a generic refusal when no message is set for that flag.
		return CoreConfig.getString(key, "<red>You cannot do that here.</red>");
	}

	/**
	 * The switch expression has no default, so a new ClaimFlag constant will not compile until it
	 * gets a key here.
	 */
	private static String toKey(ClaimFlag flag) {
		return switch (flag) {
			case BREAK -> "break";
			case PLACE -> "place";
			case CONTAINER -> "container";
			case REDSTONE -> "redstone";
			case EXPLOSIONS -> "explosions";
			case PVP -> "pvp";
			case MOB_GRIEF -> "mob_grief";
			case FIRE_SPREAD -> "fire_spread";
		};
	}
}
