/*
 * Covers two screens. CustomActivity's two-part title is checked through a small subclass that
 * sets it in onCreate. BlackScreen is checked for its window flags and its static instance. The
 * title must read as one string, the first part white and the second the title_blue colour.
 * BlackScreen must return itself from getInstance while open and null once finished.
 */
package com.sydevan.app.uilib.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydevan.app.uilib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Declared public and static so Robolectric can create it by reflection like any activity.
     */
    public static class TitledActivity extends CustomActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Active ", "Tests");
        }
    }

    @Test
    public void customTitleShowsWhiteThenBlue() {
        TitledActivity activity = Robolectric.buildActivity(TitledActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.textview_title);
        Spanned text = (Spanned) title.getText();
        assertEquals("Active Tests", text.toString());
        // "Active " covers indexes 0 to 7 and "Tests" 7 to 12, so each range picks out one part's
        // colour span.
        ForegroundColorSpan[] white = text.getSpans(0, 7, ForegroundColorSpan.class);
        ForegroundColorSpan[] blue = text.getSpans(7, 12, ForegroundColorSpan.class);
        assertEquals(Color.WHITE, white[0].getForegroundColor());
        assertEquals(activity.getResources().getColor(R.color.title_blue), blue[0].getForegroundColor());
        // The resource colour is also pinned to its literal ARGB value, so changing
        // R.color.title_blue makes this test fail.
        assertEquals(0xFF33B5E5, blue[0].getForegroundColor());
    }

    @Test
    public void blackScreenKeepsScreenOnUntilFinished() {
        ActivityController<BlackScreen> controller = Robolectric.buildActivity(BlackScreen.class).setup();
        BlackScreen screen = controller.get();
        int flags = screen.getWindow().getAttributes().flags;
        int wanted = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the wanted bits ignores any other flags on the window while requiring all
        // four.
        assertEquals(wanted, flags & wanted);
        assertSame(screen, BlackScreen.getInstance());
        // The activity is only finished, not destroyed through the controller, so finish itself
        // must clear the instance.
        screen.finish();
        assertNull(BlackScreen.getInstance());
    }
}
