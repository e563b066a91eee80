/*
 * Tests CellSamples.addSample's rules for dropping repeated samples and the text format
 * CoverageSamplesSend builds for a cell and its samples. Each sample has longitude -73 and
 * coverage 1 and varies only latitude, accuracy, signal and layer3. TRACKING events record
 * samples; a MAN_PLOTTING event records none.
 */
package com.sydevan.app.utillib.CoverageSamples;

import static org.junit.Assert.assertEquals;

import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.EventType;

import java.util.Arrays;

import org.junit.Test;

public class CoverageSamplesTest {

    private static final EventObj TRACKING = new EventObj(EventType.MAN_TRACKING);

    private static EvtSample sample(double lat, int acc, int sig, String layer3) {
        EvtSample s = new EvtSample();
        s.lat = lat;
        s.lng = -73;
        s.acc = acc;
        s.sig = sig;
        s.cov = 1;
        s.layer3 = layer3;
        return s;
    }

    @Test
    public void cellSamplesSendAsSixFieldsWithoutRepeats() {
        // Sent as "1,2,3,,4,": the first three constructor numbers, an empty field where the
        // fourth is 0, band 4, then an empty last field.
        CellSamples cell = new CellSamples(1, 2, 3, 0, "lte");
        cell.band = 4;
        cell.addSample(sample(45, 10, -90, null), TRACKING);
        cell.addSample(sample(45, 10, -90, null), TRACKING);      // repeat
        cell.addSample(sample(45, 10, -80, null), TRACKING);      // new signal
        CoverageSamples coverage = new CoverageSamples();
        coverage.cells = Arrays.asList(cell);
        coverage.setStartTime(99);
        CoverageSamplesSend send = new CoverageSamplesSend(coverage);
        assertEquals("1,2,3,,4,", send.cells.get(0).cell);
        // Each sample becomes lat,lng,acc,sig,cov and an empty layer-3 field for null, closed by
        // ';'; the exact repeat was dropped, so two remain.
        assertEquals("45.0,-73.0,10,-90,1,;45.0,-73.0,10,-80,1,;", send.cells.get(0).samples);
        assertEquals(99, send.getStartTime());
    }

    @Test
    public void repeatRules() {
        CellSamples plotting = new CellSamples(1, 2, 3, 4, "gsm");
        plotting.addSample(sample(0, 10, -90, null), new EventObj(EventType.MAN_PLOTTING));
        // A MAN_PLOTTING event adds nothing, even for a sample that is not a repeat.
        assertEquals(0, plotting.samples.size());

        CellSamples cell = new CellSamples(1, 2, 3, 4, "gsm");
        // With accuracy -1 on both and the same position, the second sample counts as a repeat
        // although its signal differs (-90 then -70).
        cell.addSample(sample(45, -1, -90, null), TRACKING);
        cell.addSample(sample(45, -1, -70, null), TRACKING);      // same place, both unknown accuracy
        assertEquals(1, cell.samples.size());

        cell.addSample(sample(45, 10, -90, "100,200"), TRACKING);
        cell.addSample(sample(45, 10, -90, "100,200"), TRACKING); // same neighbours
        cell.addSample(sample(45, 10, -90, "100,300"), TRACKING); // second neighbour differs
        cell.addSample(sample(45, 10, -90, "100"), TRACKING);     // lists of other lengths
        cell.addSample(sample(45, 10, -90, "101"), TRACKING);     // first neighbour differs
        // With known accuracy and equal signal, the layer3 lists decide: only the exact repeat of
        // "100,200" is dropped, so the earlier sample plus four new ones make 5.
        assertEquals(5, cell.samples.size());
    }
}
