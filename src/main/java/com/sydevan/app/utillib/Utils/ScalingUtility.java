package com.sydevan.app.utillib.Utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales layouts designed for a 360 dp wide screen to the screen they are shown on: text sizes
 * and paddings grow or shrink with the screen's width.
 */
public class ScalingUtility {

	private static final float DESIGN_WIDTH_DP = 360f;
	private static ScalingUtility instance;
	private final float factor;

	private ScalingUtility(Context context) {
		factor = context.getResources().getConfiguration().screenWidthDp / DESIGN_WIDTH_DP;
	}

	public static synchronized ScalingUtility getInstance(Context context) {
		if (instance == null)
			instance = new ScalingUtility(context.getApplicationContext());
		return instance;
	}

	public void scaleView(View view) {
		if (factor <= 0 || factor == 1f)
			return;
		view.setPadding(Math.round(view.getPaddingLeft() * factor), Math.round(view.getPaddingTop() * factor),
				Math.round(view.getPaddingRight() * factor), Math.round(view.getPaddingBottom() * factor));
		if (view instanceof TextView)
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) view).getTextSize() * factor);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				scaleView(((ViewGroup) view).getChildAt(i));
	}
}
