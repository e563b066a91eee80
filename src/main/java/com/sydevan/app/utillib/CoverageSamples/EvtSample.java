package com.sydevan.app.utillib.CoverageSamples;

/**
 * One coverage sample: position, accuracy, signal, coverage and the layer 3 (neighbour) list.
 */
public class EvtSample {
    public double lat;
    public double lng;
    public int acc;
    public int sig;
    public int cov;
    public String layer3;

    /** "lat,lng,acc,sig,cov,layer3;" so that CellSamplesSend can append samples back to back. */
    @Override
    public String toString() {
        return lat + "," + lng + "," + acc + "," + sig + "," + cov + "," + (layer3 == null ? "" : layer3) + ";";
    }
}
