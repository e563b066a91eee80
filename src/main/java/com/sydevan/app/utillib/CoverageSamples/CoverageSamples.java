/*
 * Groups samples by cell, with a start time and a header. Nothing here sets cells, so callers must
 * assign it before CoverageSamplesSend reads it.
 */
package com.sydevan.app.utillib.CoverageSamples;

import java.util.List;

/**
 * This is a list of samples  separated by cell.
 */
public class CoverageSamples {
	
	public List<CellSamples> cells;
	public long startTime = 0;
	public String aheader;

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
