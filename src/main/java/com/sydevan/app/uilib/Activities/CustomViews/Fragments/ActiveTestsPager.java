package com.sydevan.app.uilib.Activities.CustomViews.Fragments;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/** The two tabs of the active tests screen: the tests to run, then the test script. */
public class ActiveTestsPager extends FragmentPagerAdapter {

    private final Fragment[] tabs = {new ActiveTestsRunFragment(), new ActiveTestsScriptFragment()};

    public ActiveTestsPager(FragmentManager manager, Context context, Intent intent) {
        super(manager);
    }

    /** The same fragment for a position each time. */
    @Override
    public Fragment getItem(int position) {
        return tabs[position];
    }

    @Override
    public int getCount() {
        return tabs.length;
    }
}
