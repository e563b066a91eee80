/*
 * Names the three content provider tables and derives each table's directory and single-row MIME
 * types from its name, e.g. locations gives vnd.android.cursor.dir/vnd.mmc.locations.
 */
package com.sydevan.app.utillib.ContentProvider;

public enum TablesEnum {
	LOCATIONS("locations"),
	SIGNAL_STRENGTHS("signal_strengths"),
	BASE_STATIONS("base_stations");

	public final String Name;
	public final String ContentType;
	public final String ContentItemType;

	TablesEnum(String name) {
		Name = name;
		ContentType = "vnd.android.cursor.dir/vnd.mmc." + name;
		ContentItemType = "vnd.android.cursor.item/vnd.mmc." + name;
	}
}
