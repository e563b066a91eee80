package com.sydevan.app.utillib.CoverageSamples;

import android.database.Cursor;

import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;

import java.util.ArrayList;

/**
 * Samples recorded under one cell identity (high/mid/low/code), with the band and channel it was
 * on.
 */
public class CellSamples {
    public int high;
    public int mid;
    public int low;
    public int code;
    public String netType;
    public int band;
    public int chan;
    public ArrayList<EvtSample> samples = new ArrayList<EvtSample>();

    public CellSamples(int high, int mid, int low, int code, String nettype)
    {
        this.high = high;
        this.mid = mid;
        this.low = low;
        this.code = code;
        this.netType = nettype;
    }

    /**
     * Reads the cursor's current row; if the cursor is past its last row, every field keeps its
     * default (0 or null). A missing column throws IllegalArgumentException.
     */
    public CellSamples(Cursor cursor)
    {
        if (!cursor.isAfterLast()) {
            int idxhigh = cursor.getColumnIndexOrThrow("bsHigh");
            int idxmid = cursor.getColumnIndexOrThrow("bsMid");
            int idxlow = cursor.getColumnIndexOrThrow("bsLow");
            int idxcode = cursor.getColumnIndexOrThrow("bsCode");
            int idxband = cursor.getColumnIndexOrThrow("bsBand");
            int idxchan = cursor.getColumnIndexOrThrow("bsChan");
            int idxnettype = cursor.getColumnIndexOrThrow("netType");

            // a stored value of -1 is treated as 0
            int value = cursor.getInt(idxhigh);
            high = value == -1 ? 0 : value;
            value = cursor.getInt(idxmid);
            mid = value == -1 ? 0 : value;
            value = cursor.getInt(idxlow);
            low = value == -1 ? 0 : value;
            value = cursor.getInt(idxcode);
            code = value == -1 ? 0 : value;
            value = cursor.getInt(idxband);
            band = value == -1 ? 0 : value;
            value = cursor.getInt(idxchan);
            chan = value == -1 ? 0 : value;
            netType = cursor.getString(idxnettype);
        }
    }

    /**
     * Appends the sample unless it repeats the previous one, so only the last entry is checked,
     * not the whole list. The first sample is always kept, apart from the manual-plotting case.
     */
    public void addSample(EvtSample s, EventObj evt)
    {
        // Manual-plotting samples with a latitude of 0 are dropped.
        if (evt.getEventType()== EventType.MAN_PLOTTING && s.lat == 0)
            return;

        if (samples.size()>0) {
            // if this has the same lat/lon as previous one, break and do not add
            EvtSample last = samples.get(samples.size()-1);
            // At an unchanged position where both accuracies are negative, the new sample is
            // dropped whatever its signal.
            if (last.lat==s.lat && last.lng==s.lng && last.acc < 0 && s.acc < 0) {
                return;
            }
            // if this has the same lat/lon and signal strength as previous one, break and do not add
            if (last.lat==s.lat && last.lng==s.lng && last.sig == s.sig && last.acc == s.acc && last.cov == s.cov){
                //also check otherinfo if it is not empty
                if (last.layer3 != null && last.layer3.length() > 1 && s.layer3 != null && s.layer3.length() > 2){
                    // layer3 is compared as a comma-separated list; a differing first entry keeps
                    // the sample.
                    String[] currentSigs = last.layer3.split(",");
                    String[] newSigs = s.layer3.split(",");
                    if (currentSigs.length > 0 && newSigs.length > 0 && currentSigs[0].equals(newSigs[0]) ){
                        // The second entry is only compared when both lists have the same length
                        // of at least two; otherwise the sample is kept.
                        if (currentSigs.length > 1 && newSigs.length > 1 && currentSigs.length == newSigs.length && currentSigs[1].equals(newSigs[1])) {
                            //if can get the second neighbor and it is the same, lat, lon, otherInfo, primary pn are the same do not record
                            return;
                        }
                        else if (currentSigs.length == 1 && newSigs.length == 1){
                            //if there is only 1 neighbor available and it matches it doesn't record
                            return;
                        }
                    }
                }
                else {
                    // Without usable layer3 on both, matching position, sig, acc and cov is enough
                    // to drop it.
                    return;
                }
            }
        }
        samples.add(s);
    }
}
