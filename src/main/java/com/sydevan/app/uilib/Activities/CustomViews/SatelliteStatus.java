package com.sydevan.app.uilib.Activities.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows the GPS state: off, on, partial fix or fix with its accuracy. */
public class SatelliteStatus extends TextView {

	public SatelliteStatus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
