/*
 * Converts a CoverageSamples into its flattened form. It builds one CellSamplesSend per cell, in
 * the same order, and copies the start time and header.
 */
package com.sydevan.app.utillib.CoverageSamples;

import java.util.ArrayList;

public class CoverageSamplesSend {
	
	public ArrayList<CellSamplesSend> cells;
	private long startTime = 0;
	private String aheader;
	
	public CoverageSamplesSend (CoverageSamples s)
	{
		cells = new ArrayList<CellSamplesSend>();
		// Throws NullPointerException if the source's cells list was never set.
		for (int i=0; i<s.cells.size();i++){
			cells.add( new CellSamplesSend(s.cells.get(i)));
		}
		startTime = s.startTime;
		aheader = s.aheader;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getHeader() {
		return aheader;
	}

	public void setHeader(String aheader) {
		this.aheader = aheader;
	}
}
