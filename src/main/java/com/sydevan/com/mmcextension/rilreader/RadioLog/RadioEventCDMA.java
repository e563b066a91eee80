package com.sydevan.com.mmcextension.rilreader.RadioLog;

/** CDMA calls in the radio log: the connection's connect and disconnect lines. */
public class RadioEventCDMA extends RadioEvent {
	public static final int CONNECTED = 0;
	public static final int DISCONNECT = 1;
	public static final int LAST_EXPRESSION = 1;

	protected static LogExpr[] exprs = new LogExpr[LAST_EXPRESSION + 1];

	public static void fillStrings() {
		exprs[CONNECTED] = new LogExpr("onConnectedInOrOut", "Connected", 0, 0, true);
		exprs[DISCONNECT] = new LogExpr("onDisconnect: cause=", "Disconnect", 0, 0, true);
	}

	protected RadioEventCDMA(String line, int fn, int pos) {
		super(line);
		label = exprs[fn].label;
		values = exprs[fn].pullValues(line, pos);
		if (fn == CONNECTED)
			connect = "ACTIVE";
		else if (values.length() > 0)
			disconnect = values;
	}

	/** The event of the first enabled expression found in the line, or null. */
	public static RadioEventCDMA createRadioEvent(String line) {
		for (int i = 0; i <= LAST_EXPRESSION; i++)
			if (exprs[i] != null && exprs[i].enabled) {
				int pos = contains(line, exprs[i].find);
				if (pos >= 0)
					return new RadioEventCDMA(line, i, pos);
			}
		return null;
	}
}
