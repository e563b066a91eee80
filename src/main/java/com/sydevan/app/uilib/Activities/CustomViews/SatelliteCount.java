package com.sydevan.app.uilib.Activities.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows how many satellites are in view and how many are used in the fix. */
public class SatelliteCount extends TextView {

	public SatelliteCount(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateSatelliteCount(int inView, int usedInFix) {
		setText(usedInFix + " / " + inView + " satellites");
	}
}
