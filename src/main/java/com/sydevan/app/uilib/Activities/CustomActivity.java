/*
 * Base activity that replaces the window's title bar with a custom layout and shows a title in two
 * colours. onCreate must run before setTitle, because setTitle writes into the title view that
 * onCreate looks up.
 */
package com.sydevan.app.uilib.Activities;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sydevan.app.uilib.R;

abstract public class CustomActivity extends MMCTrackedActivityOld {

    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request custom title support
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // An empty view is set first so that a content view exists before the custom title layout
        // is applied.
        setContentView(new View(this.getApplicationContext()));

        // Set the custom title layout
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

        mTitle = (TextView) findViewById(R.id.textview_title);

    }

    /**
     * Sets the title, with the first part in white and the second part in blue
     */
    protected void setTitle(String title, String colorized) {

        SpannableString content = new SpannableString(title + colorized);

        int whiteColor = this.getResources().getColor(R.color.white);
        int titleBlueColor = this.getResources().getColor(R.color.title_blue);

        // For example, title "Net" and colorized "Test" make white cover characters 0 to 3 and
        // blue cover 3 to 7.
        content.setSpan(new ForegroundColorSpan(whiteColor), 0, title.length(), 0);
        content.setSpan(new ForegroundColorSpan(titleBlueColor), title.length(), content.length(), 0);

        mTitle.setText(content);
    }
}
