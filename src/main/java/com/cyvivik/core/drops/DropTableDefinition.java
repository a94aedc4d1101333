/*
 * Plain data for one drop table: its id, a rolls count defaulting to 1, and a list of weighted
 * entries, each a currency, item or external item reward filled in by DropTableConfig.load.
 */
package com.cyvivik.core.drops;

import java.util.ArrayList;
import java.util.List;

public final class DropTableDefinition {
	public final String id;
	public int rolls = 1;
	public final List<Entry> entries = new ArrayList<>();

	public DropTableDefinition(String id) {
		this.id = id;
	}

	public static final class Entry {
		public int weight;
		public Type type;
		public String currency; // for CURRENCY type
		public double amount;
		public String itemId;   // for RUNESTONE_ITEM
		public String oraxenId; // for ORAXEN_ITEM
		public enum Type { CURRENCY, RUNESTONE_ITEM, ORAXEN_ITEM }
	}
}
