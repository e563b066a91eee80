package com.sydevan.app.utillib.DataObjects;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;

/** TCP segment counters from /proc/net/snmp, counted from the last baseline. */
public class TcpStats {
	public int numIn, numOut, numErrors, numRetrans;
	private long baseIn, baseOut, baseErrors, baseRetrans;
	private boolean hasBase;

	/**
	 * With baseline, remembers the counters and counts from there; otherwise adds what arrived
	 * since the last read. Without /proc/net/snmp nothing changes.
	 */
	public void readTcpStats(Context context, boolean baseline) {
		long[] now = read();
		if (now == null)
			return;
		if (!baseline && hasBase) {
			numIn += (int) (now[0] - baseIn);
			numOut += (int) (now[1] - baseOut);
			numRetrans += (int) (now[2] - baseRetrans);
			numErrors += (int) (now[3] - baseErrors);
		}
		baseIn = now[0];
		baseOut = now[1];
		baseRetrans = now[2];
		baseErrors = now[3];
		hasBase = true;
	}

	/** InSegs, OutSegs, RetransSegs, InErrs, or null when they cannot be read. */
	private static long[] read() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/snmp"))) {
			String[] names = null;
			for (String line; (line = reader.readLine()) != null; ) {
				if (!line.startsWith("Tcp:"))
					continue;
				if (names == null) {
					names = line.split("\\s+");
					continue;
				}
				String[] values = line.split("\\s+");
				long[] counters = new long[4];
				String[] wanted = {"InSegs", "OutSegs", "RetransSegs", "InErrs"};
				for (int i = 0; i < names.length; i++)
					for (int w = 0; w < wanted.length; w++)
						if (names[i].equals(wanted[w]))
							counters[w] = Long.parseLong(values[i]);
				return counters;
			}
		} catch (Exception e) {
			// no counters on this system
		}
		return null;
	}
}
