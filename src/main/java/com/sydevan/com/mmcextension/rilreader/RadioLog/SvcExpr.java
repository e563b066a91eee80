/*
 * Bundles a compiled regex, output key, capture group and enabled flag, and returns a line's
 * trimmed tail from a position.
 */
package com.sydevan.com.mmcextension.rilreader.RadioLog;

import java.util.regex.Pattern;

class SvcExpr {

	public String find;
	public Pattern regex;
	public String label;
	public int index;
	public boolean enabled;

	public SvcExpr(String afind, String alabel, String aregex, int aindex, boolean aenabled) {
		find = afind;
		label = alabel;
		regex = Pattern.compile(aregex);
		index = aindex;
		enabled = aenabled;
	}

	public String pullValues(String line, int mpos)
	{
		String values = null;
		
		int lpos = line.trim().length();
		// Positions 0 or 1, or a trimmed line under two characters, yield an empty string.
		if (mpos > 1 && lpos > 1) {
			values = line.substring(mpos);
		}
		
		if (values != null)
			return values.trim();
		else
			return "";
	}

}
