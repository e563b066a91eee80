package com.sydevan.app.uilib.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sydevan.app.corelib.MainService;

/** Base of the app's screens: opening any of them starts the main service. */
public class MMCTrackedActivityOld extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, MainService.class));
    }
}
