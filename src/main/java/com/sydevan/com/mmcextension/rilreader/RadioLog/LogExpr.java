package com.sydevan.com.mmcextension.rilreader.RadioLog;

/**
 * A radio log expression: the text that marks a line, the label of what follows it, and the
 * columns the device's log puts it in; SvcExpr's sibling without a pattern.
 */
class LogExpr {
	public String find;
	public String label;
	public int startColumn;
	public int endColumn;
	public boolean enabled;

	public LogExpr(String afind, String alabel, int astart, int aend, boolean aenabled) {
		find = afind;
		label = alabel;
		startColumn = astart;
		endColumn = aend;
		enabled = aenabled;
	}

	/** The trimmed text of the line from mpos on; "" unless mpos and the line are longer than 1. */
	public String pullValues(String line, int mpos) {
		int lpos = line.trim().length();
		if (mpos > 1 && lpos > 1 && mpos <= lpos)
			return line.substring(mpos).trim();
		return "";
	}
}
