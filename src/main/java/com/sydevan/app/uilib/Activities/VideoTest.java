/*
 * Shows a background test's output on a screen and ties the screen's life to the test. onCreate
 * sets the subclass's layout, lets attach hand over the view, wires the close text to a stop
 * broadcast, and listens for the completion broadcast so the screen can finish itself. WebPageTest
 * and YouTubeTest reuse this flow by overriding layout and attach.
 */
package com.sydevan.app.uilib.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.sydevan.app.uilib.R;
import com.sydevan.com.mmcextension.EventTriggers.VideoTestTrigger;

/**
 * Hosts the video surface of a background video test that VideoTestTrigger started; closes when
 * the test completes, and stops it when closed.
 */
public class VideoTest extends MMCTrackedActivityOld {

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired. It
     * reacts only to ACTION_WEBTEST_COMPLETE and closes the screen.
     */
    private final BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    protected int layout() {
        return R.layout.video_test;
    }

    /** Hands the test its view. */
    protected void attach() {
        ((SurfaceView) findViewById(R.id.surfaceView1)).getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // When the trigger has no player, the surface is created but nothing is drawn on
                // it.
                MediaPlayer player = VideoTestTrigger.getMediaPlayer();
                if (player != null)
                    player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());
        attach();
        findViewById(R.id.textClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing by hand tells the running test to stop before the screen goes away.
                sendBroadcast(new Intent(VideoTestTrigger.ACTION_STOP_VIDEOTEST));
                finish();
            }
        });
        registerReceiver(completeReceiver, new IntentFilter(VideoTestTrigger.ACTION_WEBTEST_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(completeReceiver);
        super.onDestroy();
    }
}
