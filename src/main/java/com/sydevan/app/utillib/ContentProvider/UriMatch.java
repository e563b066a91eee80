/*
 * Lists the URI paths the content provider matches, each with its own int code for UriMatcher and
 * the table it reads. The # paths address one row by its numeric id.
 */
package com.sydevan.app.utillib.ContentProvider;

public enum UriMatch {
	LOCATIONS("locations", 1, TablesEnum.LOCATIONS),
	LOCATION_ID("locations/#", 2, TablesEnum.LOCATIONS),
	SIGNAL_STRENGTHS("signal_strengths", 3, TablesEnum.SIGNAL_STRENGTHS),
	SIGNAL_STRENGTH_ID("signal_strengths/#", 4, TablesEnum.SIGNAL_STRENGTHS),
	BASE_STATIONS("base_stations", 5, TablesEnum.BASE_STATIONS),
	BASE_STATION_ID("base_stations/#", 6, TablesEnum.BASE_STATIONS);

	public final String Path;
	public final int Code;
	public final TablesEnum Table;

	UriMatch(String path, int code, TablesEnum table) {
		Path = path;
		Code = code;
		Table = table;
	}

	/** The match with this code, or null for UriMatcher.NO_MATCH and unknown codes. */
	public static UriMatch get(int code) {
		// A linear scan over six entries. The codes are distinct, so at most one entry matches.
		for (UriMatch match : values())
			if (match.Code == code)
				return match;
		return null;
	}
}
