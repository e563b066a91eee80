/*
 * Runs the voice quality and E911 test screens. onCreate picks the layout and title by whether
 * this object is an E911Test, then registers one receiver for every action in ACTIONS. Each
 * broadcast's extras are kept in the extras field and the broadcast is passed to handleReceive,
 * which writes progress to the console; a subclass can override handleReceive and read that field.
 * beginVoiceTest broadcasts the start request with testType, and the log menu popup is built once
 * and dismissed in onDestroy.
 */
package com.sydevan.app.uilib.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydevan.app.uilib.R;
import com.sydevan.app.utillib.DataObjects.EventType;
import com.sydevan.com.mmcextension.VQ.VQManager;

/**
 * The voice quality test screen: starts a test through the main service and shows the test's
 * broadcasts on its console. E911Test shows the 911 test on its own layout.
 */
public class VoiceQTest extends CustomActivity {

	/**
	 * Every action the receiver listens for. handleReceive here changes the console for six of
	 * them; the others still set extras but leave the console as it is unless an override handles
	 * them.
	 */
	static final String[] ACTIONS = {VQManager.ACTION_BLUETOOTH_STATUS, VQManager.ACTION_START_RECORDING,
			VQManager.ACTION_BLUETOOTH_STARTDOWNLOAD, VQManager.ACTION_BLUETOOTH_DOWNLOAD,
			VQManager.ACTION_BLUETOOTH_ENDDOWNLOAD, VQManager.ACTION_VQ_UPLOAD, VQManager.ACTION_VQ_ENDUPLOAD,
			VQManager.ACTION_VQ_POLL_SCORE, VQManager.ACTION_VQ_CONNECT_ERROR, VQManager.ACTION_VOICETEST_ERROR,
			VQManager.ACTION_TEST_COMPLETE, "com.sydevan.app.MMC.Activities.Livestatus.ACTION_UPDATE",
			"com.sydevan.app.MMC.Activities.Livestatus.UPDATE_LOCATION",
			"com.sydevan.app.MMC.Activities.Livestatus.UPDATE_GPS_STATUS", "com.sydevan.app.MMC.UPDATE_GMLC_STATUS"};

	/** Extras of the broadcast being handled. */
	protected Bundle extras;
	protected TextView consoleText;
	protected LogMenu logMenu;
	/**
	 * Sent as the eventtype extra by beginVoiceTest. It defaults to the voice quality call code,
	 * 13.
	 */
	protected int testType = EventType.EVT_VQ_CALL.getIntValue();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stored before handleReceive runs, so it and any override can read the current
			// broadcast's extras from the field.
			extras = intent.getExtras();
			handleReceive(context, intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// E911Test shares this onCreate, and the instanceof check picks its layout and title
		// without an override.
		boolean e911 = this instanceof E911Test;
		setContentView(e911 ? R.layout.e911_call_test : R.layout.voice_quality_test);
		setTitle(e911 ? "E911 " : "Voice ", e911 ? "Test" : "Quality");
		consoleText = (TextView) findViewById(R.id.console_text);
		logMenu = new LogMenu();
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS)
			filter.addAction(action);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// Dismisses the popup so it is not left attached to the window of a destroyed screen.
		logMenu.dismissWindow();
		super.onDestroy();
	}

	/** Shows the test's progress on the console. */
	protected void handleReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (VQManager.ACTION_VQ_POLL_SCORE.equals(action))
			consoleText.setText("Score: " + intent.getIntExtra(VQManager.KEY_EXTRA_VQ_SCORE, -1));
		else if (VQManager.ACTION_BLUETOOTH_STATUS.equals(action))
			consoleText.setText(intent.getStringExtra(VQManager.KEY_EXTRA_BT_STATUS));
		else if (VQManager.ACTION_VQ_ENDUPLOAD.equals(action))
			consoleText.setText("Upload: " + intent.getIntExtra(VQManager.KEY_EXTRA_VQ_UPLOADED, 0));
		else if (VQManager.ACTION_VOICETEST_ERROR.equals(action) || VQManager.ACTION_VQ_CONNECT_ERROR.equals(action))
			consoleText.setText("The test failed");
		else if (VQManager.ACTION_START_RECORDING.equals(action))
			consoleText.setText("Recording");
	}

	/** The begin button: the main service runs the test of this screen's type. */
	public void beginVoiceTest(View view) {
		Intent intent = new Intent(VQManager.ACTION_START_VOICETEST);
		intent.putExtra("eventtype", testType);
		sendBroadcast(intent);
	}

	/** The log button: opens the log menu. */
	public void showLogMenu(View view) {
		logMenu.show(view);
	}

	/** The log menu, a popup whose history item runs the listener it is given. */
	protected class LogMenu {
		private final PopupWindow window;
		private final TextView history;

		LogMenu() {
			history = new TextView(VoiceQTest.this);
			history.setText(R.string.dashboard_eventhistory);
			history.setPadding(24, 24, 24, 24);
			// The true makes the popup focusable, so it takes input while shown; both dimensions
			// wrap the history text.
			window = new PopupWindow(history, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}

		public void setOnHistoryClickListener(View.OnClickListener listener) {
			history.setOnClickListener(listener);
		}

		void show(View anchor) {
			window.showAsDropDown(anchor);
		}

		public void dismissWindow() {
			window.dismiss();
		}
	}
}
