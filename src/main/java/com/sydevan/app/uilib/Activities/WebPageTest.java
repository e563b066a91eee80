package com.sydevan.app.uilib.Activities;

import android.webkit.WebView;

import com.sydevan.app.uilib.R;
import com.sydevan.com.mmcextension.EventTriggers.VideoTestTrigger;

/** Hosts the web view of a background web page test that VideoTestTrigger started. */
public class WebPageTest extends VideoTest {

    @Override
    protected int layout() {
        return R.layout.web_test;
    }

    @Override
    protected void attach() {
        VideoTestTrigger.setWebView((WebView) findViewById(R.id.webView1));
    }
}
