package com.sydevan.app.uilib.Activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydevan.app.corelib.MainService;
import com.sydevan.app.uilib.Activities.CustomViews.Fragments.ActiveTestsPager;
import com.sydevan.app.uilib.Activities.CustomViews.Fragments.ActiveTestsScriptFragment;
import com.sydevan.app.uilib.R;
import com.sydevan.app.utillib.Utils.ScalingUtility;

/**
 * Hosts two tabs in a ViewPager; a bullet image under the selected tab label marks which tab is
 * showing.
 */
public class ActiveTestsActivity extends MMCTrackedActivityOld {

    ViewPager mViewPager;
    ActiveTestsPager activeTestsPager = null;
    ImageView[] mBullets;
    /**
     * Set by the tab label click listeners and by the pager when a page is selected. It indexes
     * mBullets, so it must stay 0 or 1.
     */
    private int mCurrentTabIndex;



    View.OnClickListener tabZeroSwitchListener = new View.OnClickListener() {
        public void onClick(View v) {
            mViewPager.setCurrentItem(0, true);
            mCurrentTabIndex = 0;

            setIndicatorBullets();
        }
    };
    View.OnClickListener tabOneSwitchListener = new View.OnClickListener() {
        public void onClick(View v) {
            mViewPager.setCurrentItem(1, true);
            mCurrentTabIndex = 1;

            setIndicatorBullets();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.active_test_tabs, null, false);
        ScalingUtility.getInstance(this).scaleView(view);

        setContentView(view);


        MMCActivity.customizeTitleBar(this, view, R.string.testscript_title, R.string.testscript_title);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        activeTestsPager = new ActiveTestsPager(getSupportFragmentManager(), this, getIntent());
        mViewPager.setAdapter(activeTestsPager);
        // a swipe selects a page too: the bullets follow it
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrentTabIndex = position;
                setIndicatorBullets();
            }
        });

        int screenwidth = getResources().getDisplayMetrics().widthPixels;
        // Each tab label and bullet gets half the screen width; for example, a 1080 px wide screen
        // gives 540 px each.
        int width = screenwidth / 2;

        mBullets = new ImageView[2];

        //set id's of indicator bullets
        Resources res = getResources();
        String packageName = getPackageName();

        for (int i = 0; i < 2; i++) {
            // Views are looked up by name ("StatIndicator0", "tabText1", ...). If a layout id is
            // renamed, getIdentifier returns 0, the lookup yields null and the width assignment
            // throws.
            mBullets[i] = (ImageView) findViewById(res.getIdentifier("StatIndicator" + i, "id", packageName));
            mBullets[i].getLayoutParams().width = width;
            TextView tv = (TextView) findViewById(res.getIdentifier("tabText" + i, "id", packageName));
            tv.getLayoutParams().width = width;
        }

        //first indicator bullet should be visible by default
        mBullets[0].setVisibility(View.VISIBLE);
        mBullets[1].setVisibility(View.GONE);

        TextView tabText0 = (TextView) view.findViewById(R.id.tabText0);
        TextView tabText1 = (TextView) view.findViewById(R.id.tabText1);
        tabText0.setOnClickListener(tabZeroSwitchListener);
        tabText1.setOnClickListener(tabOneSwitchListener);

        //While tracking, switch to 2nd tab
        if (MainService.isInTracking()) {
            // Bullets and page are set together so the indicator matches the page first shown.
            mBullets[0].setVisibility(View.GONE);
            mBullets[1].setVisibility(View.VISIBLE);
            mViewPager.setCurrentItem(1);
        } else {
            mBullets[0].setVisibility(View.VISIBLE);
            mBullets[1].setVisibility(View.GONE);
            mViewPager.setCurrentItem(0);
        }

    }

    // Pause recording on Activity pause, resume recording on Activity resume
    @Override
    protected void onResume()
    {
        super.onResume();
        // Assumes pager position 1 holds the script fragment; a different type there would fail
        // the cast.
        ActiveTestsScriptFragment scriptFragment = (ActiveTestsScriptFragment)activeTestsPager.getItem(1);

        // The Script fragment may not be set
        if (scriptFragment != null)
            scriptFragment.resumeRecording(this);
    }

    @Override
    protected void onPause()
    {
        // The script is paused before super.onPause so it stops while the activity is still in its
        // resumed state.
        ActiveTestsScriptFragment scriptFragment = (ActiveTestsScriptFragment)activeTestsPager.getItem(1);

        // The Script fragment may not be set
        if (scriptFragment != null)
            scriptFragment.pauseScript(this);

        super.onPause();
    }

    public void backActionClicked(View v) {
        finish();
    }

    private void setIndicatorBullets() {
        //hide all indicator bullets, then show the one for the current tab
        for (int i = 0; i < mBullets.length; i++) {
            mBullets[i].setVisibility(View.GONE);
        }

        // Relies on mCurrentTabIndex being within mBullets' bounds.
        mBullets[mCurrentTabIndex].setVisibility(View.VISIBLE);
    }
}
