package com.sydevan.app.uilib.Activities.CustomViews.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydevan.app.corelib.MainService;
import com.sydevan.app.uilib.R;
import com.sydevan.app.utillib.DataObjects.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * The script tab: the active tests of the setting KEY_TEST_SCRIPT (event type codes, comma
 * separated), which the main service runs one after another.
 */
public class ActiveTestsScriptFragment extends Fragment {

    /** The script's tests. */
    public static List<EventType> getScript(Activity activity) {
        List<EventType> script = new ArrayList<EventType>();
        String codes = PreferenceManager.getDefaultSharedPreferences(activity).getString("KEY_TEST_SCRIPT", "");
        for (String code : codes.split(","))
            if (code.trim().length() > 0 && EventType.get(Integer.parseInt(code.trim())) != null)
                script.add(EventType.get(Integer.parseInt(code.trim())));
        return script;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.active_tests_script, container, false);
        ((TextView) view.findViewById(R.id.scriptText)).setText(getScript(getActivity()).toString());
        view.findViewById(R.id.scriptRun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainService service = MainService.getInstance();
                if (service != null)
                    service.runScript(getScript(getActivity()));
            }
        });
        return view;
    }

    /** The screen is away: the script holds after the running test. */
    public void pauseScript(Activity activity) {
        MainService service = MainService.getInstance();
        if (service != null)
            service.pauseScript(true);
    }

    /** The screen is back: the script goes on. */
    public void resumeRecording(Activity activity) {
        MainService service = MainService.getInstance();
        if (service != null)
            service.pauseScript(false);
    }
}
