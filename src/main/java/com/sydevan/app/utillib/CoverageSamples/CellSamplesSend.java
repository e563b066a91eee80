/*
 * Flattens a CellSamples into a comma-separated cell key and the joined text of every sample, in
 * list order, with no separator between samples.
 */
package com.sydevan.app.utillib.CoverageSamples;

public class CellSamplesSend {
    protected String cell = "";
    public String samples = "";

    public CellSamplesSend(CellSamples orig)
    {
        cell = orig.high + "," + orig.mid + "," + orig.low;
        // Non-positive values leave an empty field, so the key keeps six positions: 1,2,3 with
        // code 0, band 5 and chan 0 gives "1,2,3,,5,".
        if (orig.code > 0) {
            cell = cell + "," + orig.code;
        }
        else {
            cell = cell + ",";
        }
        if (orig.band > 0) {
            cell = cell + "," + orig.band;
        }
        else {
            cell = cell + ",";
        }
        if (orig.chan > 0) {
            cell = cell + "," + orig.chan;
        }
        else {
            cell = cell + ",";
        }
        for (int i=0; i < orig.samples.size(); i++){
            addSample(orig.samples.get(i));
        }
    }

    public void addSample(EvtSample s)
    {
        samples+=s.toString();
    }

}
