package com.sydevan.app.uilib.Activities;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.sydevan.app.uilib.R;

/** Helpers shared by the app's screens. */
public class MMCActivity {

    /** Shows the title in the layout's own title view, and names the screen's window by windowTitleId. */
    public static void customizeTitleBar(Activity activity, View layout, int titleId, int windowTitleId) {
        ((TextView) layout.findViewById(R.id.textview_title)).setText(titleId);
        activity.setTitle(windowTitleId);
    }
}
