/*
 * Matches a log line against a static table of search strings and, on the first enabled hit,
 * builds an event holding that entry's label and the values pulled from the hit position.
 * fillStrings must run first, since the table starts empty.
 */
package com.sydevan.com.mmcextension.rilreader.RadioLog;

public class RadioEventQCRIL extends RadioEvent {

	public static final int FREQ_CELL_RSCP  = 0; 
	public static final int SIGNAL_STRENGTH  = 1; 
	public static final int LAST_EXPRESSION  = 1; 
	
	protected static LogExpr [] exprs = new LogExpr[2];

	public static void fillStrings() {	
		
		exprs[FREQ_CELL_RSCP] = new LogExpr("Checking freq[", "Freq/Cell/rscp", 0, 0, true);
		exprs[SIGNAL_STRENGTH] = new LogExpr("Signal strength:", "Signal strength", 0, 0, true);
	}

	protected RadioEventQCRIL(String mline, int fn, int pos)
	{
		super(mline);

		try {
			LogExpr e = exprs[fn];
			label = e.label;
			values = e.pullValues(mline, pos);

		} catch (NumberFormatException x)
		{
			// A parse failure leaves label and values null rather than throwing.
			label = null;
			values = null;
		} catch (Exception ex)
		{
			label = null;
			values = null;
		}
	}

	public static RadioEventQCRIL createRadioEvent(String mline) 
	{
		for (int i = 0; i <= LAST_EXPRESSION; i++) {
			if (exprs[i].enabled) {
				int x = contains(mline, exprs[i].find);
				if (x >= 0)
					return new RadioEventQCRIL(mline, i, x);
			}
		}
		return null;
	}

}
