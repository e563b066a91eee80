/*
 * Shows a full-screen black window that turns the screen on, keeps it on and ignores cheek
 * presses. A static field holds the live instance: onCreate sets it and finish clears it, so
 * getInstance returns null before creation or after finish.
 */
package com.sydevan.app.uilib.Activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class BlackScreen extends Activity {

    private static BlackScreen blackScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before any content is set, or the window
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        blackScreen = this;

        // Passing the same bits as both flags and mask sets these four flags and leaves all other
        // window flags unchanged.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setBackgroundColor(Color.BLACK);
        setContentView(mainLayout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public static BlackScreen getInstance() {
        return blackScreen;
    }


    @Override
    public void finish() {
        blackScreen = null;

        super.finish();
    }
}
