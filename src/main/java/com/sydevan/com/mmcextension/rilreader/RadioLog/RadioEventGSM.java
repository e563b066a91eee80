package com.sydevan.com.mmcextension.rilreader.RadioLog;

/** GSM calls in the radio log: a call listed active connects it, the fail cause ends it. */
public class RadioEventGSM extends RadioEvent {
	public static final int CALL_ACTIVE = 0;
	public static final int CALL_FAIL_CAUSE = 1;
	public static final int DISCONNECT = 2;
	public static final int LAST_EXPRESSION = 2;

	protected static LogExpr[] exprs = new LogExpr[LAST_EXPRESSION + 1];

	public static void fillStrings() {
		exprs[CALL_ACTIVE] = new LogExpr("GET_CURRENT_CALLS", "Current calls", 0, 0, true);
		exprs[CALL_FAIL_CAUSE] = new LogExpr("LAST_CALL_FAIL_CAUSE", "Call fail cause", 0, 0, true);
		exprs[DISCONNECT] = new LogExpr("onDisconnect: cause=", "Disconnect", 0, 0, true);
	}

	protected RadioEventGSM(String line, int fn, int pos) {
		super(line);
		label = exprs[fn].label;
		values = exprs[fn].pullValues(line, pos);
		if (fn == CALL_ACTIVE && values.contains("ACTIVE"))
			connect = "ACTIVE";
		else if (fn != CALL_ACTIVE && values.length() > 0)
			disconnect = values;
	}

	/** The event of the first enabled expression found in the line, or null. */
	public static RadioEventGSM createRadioEvent(String line) {
		for (int i = 0; i <= LAST_EXPRESSION; i++)
			if (exprs[i] != null && exprs[i].enabled) {
				int pos = contains(line, exprs[i].find);
				if (pos >= 0)
					return new RadioEventGSM(line, i, pos);
			}
		return null;
	}
}
