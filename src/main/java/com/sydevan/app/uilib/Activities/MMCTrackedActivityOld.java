package com.sydevan.app.uilib.Activities;

import android.support.v4.app.FragmentActivity;

/** Base of the app's screens. */
public class MMCTrackedActivityOld extends FragmentActivity {
}
