package com.sydevan.app.uilib.Activities;

import com.sydevan.app.uilib.R;

/** Hosts the web view of a background YouTube test that VideoTestTrigger started. */
public class YouTubeTest extends WebPageTest {

    @Override
    protected int layout() {
        return R.layout.youtube_test;
    }
}
