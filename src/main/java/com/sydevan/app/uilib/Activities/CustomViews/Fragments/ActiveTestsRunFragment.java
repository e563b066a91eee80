/*
 * Builds the run tab's list when the view is created: one button per entry of TESTS, labelled with
 * the name at the same index of active_test_names, and a click starts that test through the
 * running main service.
 */
package com.sydevan.app.uilib.Activities.CustomViews.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sydevan.app.corelib.MainService;
import com.sydevan.app.uilib.R;
import com.sydevan.app.utillib.DataObjects.EventType;

/** The run tab: a button for each active test, which the main service starts. */
public class ActiveTestsRunFragment extends Fragment {

    /** The tests, in the order of the names in the string array active_test_names. */
    static final EventType[] TESTS = {EventType.MAN_SPEEDTEST, EventType.LATENCY_TEST, EventType.SMS_TEST,
            EventType.VIDEO_TEST, EventType.AUDIO_TEST, EventType.WEBPAGE_TEST, EventType.YOUTUBE_TEST,
            EventType.EVT_VQ_CALL};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.active_tests_run, container, false);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.activeTestsList);
        String[] names = getResources().getStringArray(R.array.active_test_names);
        // The loop follows TESTS, so active_test_names needs at least eight entries or names[i]
        // throws; any further names are not shown.
        for (int i = 0; i < TESTS.length; i++) {
            final EventType test = TESTS[i];
            Button button = new Button(getActivity());
            button.setText(names[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The service is looked up at click time, so one started after the view was
                    // built is found; with no service running, the click does nothing.
                    MainService service = MainService.getInstance();
                    if (service != null)
                        service.startActiveTest(test);
                }
            });
            list.addView(button);
        }
        return view;
    }
}
