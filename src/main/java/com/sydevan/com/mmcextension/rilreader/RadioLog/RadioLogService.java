/*
 * Drives a phone's hidden service-mode menus by sending raw OEM RIL requests through a reflected
 * telephony method, and can read the radio logcat buffer alongside. onHandleIntent stores the
 * options from each intent and dispatches to init or stopRunning; init fills the event string
 * tables, and readRadioLog starts an optional logcat process plus a ReaderThread. Screens come
 * back either as parsed logcat lines or as OEM response buffers. Both become RadioEvents for
 * handleServiceModes, which reports them to the ListenerDispatcher, navigates menus and cycles
 * among the BASIC, NEIGHBOURS and MM INFO screens. Each key press runs on a short-lived RilThread,
 * so waitForMenu, bKeepRunning and the screen fields are shared across threads, and the logcat
 * process and reflected method are static.
 */
package com.sydevan.com.mmcextension.rilreader.RadioLog;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sydevan.com.mmcextension.rilreader.ListenerDispatcher;
import com.sydevan.com.mmcextension.rilreader.MMCLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

public class RadioLogService extends IntentService
{

	public static final String TAG = "RadioLogService";
	/**
	 * Loop flag for ReaderThread: set true when the thread starts and cleared by stopRunning or
	 * killRadioLog, which ends the loop on its next pass.
	 */
	private boolean bKeepRunning = false;
	/**
	 * Set to this service in onCreate and used as the Context for system services and broadcasts,
	 * so those calls need onCreate to have run first.
	 */
	private Service owner;
	private  boolean svcmode = false;
	private  boolean readNeighbors = false;
	private  boolean readBasic = false;
	private  boolean readMM = false;
	/**
	 * Recomputed on every intent as readNeighbors || readMM; while true, handleServiceModes moves
	 * to another screen once tmNextScreen has passed, and it is cleared when no further screen is
	 * left to visit.
	 */
	private  boolean cycleScreens = false;
	/**
	 * Either this or wantLogcat starts the logcat reader, but only this flag changes the flow:
	 * service mode then starts from the reader thread, key presses add a refresh request, and OEM
	 * responses are parsed instead of broadcast as test output.
	 */
	private  boolean needLogcat = false;
	private  boolean wantLogcat = false;
	/**
	 * While true, the polling loop used without logcat does not re-request the current screen;
	 * sendKey sets it, and completed requests or navigateSvcScreen clear it.
	 */
	private boolean waitForMenu = false;
	/**
	 * 0 is BASIC, 1 NEIGHBOURS and 2 MM INFO in handleServiceModes; any value above 2 wraps back
	 * to the first screen type still enabled.
	 */
	private int screenIndex = 0;
	private int screenLevel = 4;
	private String screenName = "";                     // Name of the current screen
	private String nextScreenName = "";                 // Name of the next screen we want to reach
	private String testmsg = null;                      // Test message from the UI to send to the RIL
	/**
	 * Each field holds only the most recently started thread of its kind and is overwritten on
	 * every start.
	 */
	private static Thread readThread;
	private static Thread rilThread;
	/**
	 * Wall-clock milliseconds after which the current screen has been shown long enough to switch;
	 * 0 means no switch is pending.
	 */
	private long tmNextScreen = 0;
	/**
	 * True when the debug screen lists " AS INFO" and that item is picked directly; false makes
	 * RilThread run its extra three-request sequence while screenName is BASIC.
	 */
	private boolean quickBasic = false;
	/**
	 * startRilTest sets this while probing with its menu request; if a DEBUG SCREEN then arrives,
	 * useMainMenu becomes true and RilThread returns to menus with that same request, while a
	 * non-positive probe reply clears both flags.
	 */
	private boolean testMainMenu = false;
	private boolean useMainMenu = false;
	private long lastNeighborTime = 0;
	/**
	 * Deadline set after a test message is sent; ReaderThread calls stopRunning once it has
	 * passed.
	 */
	private long testTimeout = 0;
	private String appname;
	private ListenerDispatcher listener;
	private TelephonyManager telephonyManager;
	private static Process process;
	private static int startCount;
	private static int stopCount;
	private static int counter;
	/**
	 * Passed to RadioEvent.createRadioEvent so logcat lines are parsed for the current phone type;
	 * refreshed in readRadioLog and on each SUB MENU screen.
	 */
	private static int phoneType;
	/**
	 * Name of the screen navigateSvcScreen last handled; reset to "" when a screen switch begins,
	 * so that a DEBUG SCREEN following BASIC is not answered with key 1.
	 */
	private String lastName = "";


	public RadioLogService() {
		super("RadioLogService");
	}


	/**
	 * Handles "start" and "startone". A second start while the static logcat process exists is
	 * refused. A "startone" without needLogcat sends testmsg once and starts no reader thread.
	 * Otherwise the three event classes fill their string tables before readRadioLog, because the
	 * reader thread parses lines with them.
	 */
	public void init(boolean svcmodeIn, boolean bIgnoreErrors)
	{

		if (process != null) {
			MMCLogger.logToFile(MMCLogger.Level.WTF, TAG, "int", "LOGCAT WAS ALREADY RUNNING!");
			return;
		}
		// Single command without logcat: send the test message directly
		if (bIgnoreErrors && !needLogcat) {
			sendOemRequest(testmsg);
			return;
		}

		// The field changes only on this path, so a one-shot send leaves the previous svcmode in
		// place.
		svcmode = svcmodeIn;
		RadioEventGSM.fillStrings();
		RadioEventCDMA.fillStrings();
		RadioEventRILD.fillStrings();
		readRadioLog();

	}


	@Override
	public void onCreate() {
		super.onCreate();
		owner = this;
		telephonyManager = (TelephonyManager) owner.getSystemService(Context.TELEPHONY_SERVICE);
		listener = new ListenerDispatcher(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, startId, startId);
		// START_STICKY asks the system to recreate the service after it is killed, which
		// redelivers a null intent.
		return START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)		// a sticky restart brings no command
			return;
		// Counts every handled command intent.
		counter++;

		String cmd = intent.getStringExtra("cmd");
		// Shadows the field and defaults to true when the extra is absent; only init copies it
		// into the field.
		boolean svcmode = intent.getBooleanExtra("svcmode", true);

		// If appname is provided, pass it on to the listener
		if (intent.hasExtra("appname")) {
			appname = intent.getStringExtra("appname");
		}
		// The dispatcher field is static, so the last name given stays in effect for later intents
		// that omit the extra.
		ListenerDispatcher.appname = appname;

		// If the neighbors, basic, mm, needlogcat, or wantlogcat parameters are specified,
		// set the corresponding global variables
		if (intent.hasExtra("neighbors")) {
			// Absent extras keep the previous values, since these fields persist across intents
			// handled by the same service instance.
			readNeighbors = intent.getBooleanExtra("neighbors", true);
		}
		if (intent.hasExtra("basic")) {
			readBasic = intent.getBooleanExtra("basic", true);
		}
		if (intent.hasExtra("mm")) {
			readMM = intent.getBooleanExtra("mm", true);
		}
		if (intent.hasExtra("needlogcat")) {
			needLogcat = intent.getBooleanExtra("needlogcat", true);
		}
		if (intent.hasExtra("wantlogcat")) {
			wantLogcat = intent.getBooleanExtra("wantlogcat", true);
		}

		// Based on whether neighbors or mm are true, set cycleScreens
		if (readNeighbors || readMM) {
			// Cycling is needed only when a screen beyond BASIC is wanted.
			cycleScreens = true;
		} else {
			cycleScreens = false;
		}

		// If testmsg is specified, save it
		if (intent.hasExtra("testmsg")) {
			testmsg = intent.getStringExtra("testmsg");
		}

		// If sendkey is specified, save the ServiceMode command to send
		if (intent.hasExtra("sendkey")) {
			String key = intent.getStringExtra("sendkey");
			// trim makes a whitespace-only key count as empty.
			if (key.trim().length() == 0) {             // no parameter - return navigation
				testmsg = "01030007045c00";
			} else {
				// Only the key's first character is used, as the hex pair from
				// RadioEventRILD.charToHexPair between the fixed prefix and a trailing "00".
				testmsg = "0103000704" + RadioEventRILD.charToHexPair(key.charAt(0)) + "00";
			}
		}


		// "startone" passes bIgnoreErrors true; commands not listed here are ignored.
		if (cmd.equals("startone")) 			init(svcmode, true);
		else if (cmd.equals("start")) 			init(svcmode, false);
		else if (cmd.equals("stop")) 			stopRunning();
		else if (cmd.equals("getversion"))
		{
			Intent i = new Intent("com.sydevan.app.MMC.intent.MMCSYS_VERSION");
			int ver = 0;
			try {
				// If the package lookup fails, the broadcast carries version 0.
				ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (Exception ex){}

			i.putExtra("mmcsys_version", ver);
			sendBroadcast(i);
		}
	}




	/**
	 * Also called by ReaderThread when a test deadline expires. killZombies runs only if a process
	 * existed, and hideServiceMode sends its exit request only once the reflected method has been
	 * found.
	 */
	public void stopRunning()
	{
		// Stop the running logcat process, and the reader with or without one
		bKeepRunning = false;
		if (process != null) {
			process.destroy();
			process = null;
			killZombies();
		}

		hideServiceMode();

	}


	// STOP RADIO LOGS
	public void killRadioLog() {
		// Unlike stopRunning, this always runs killZombies, even with no process, and does not
		// leave service mode; any exception is swallowed.
		try {
			if (process != null) {
				process.destroy();
			}
			process = null;
			killZombies();
			bKeepRunning = false;
		} catch (Exception e) {
		}

	}

	/**
	 * Runs ps twice. The first pass takes the text before the first space of the line containing
	 * the app package name. The second pass kills each logcat line whose first column matches that
	 * text, using the second column as the pid. For "u0_a5  1234 ...", pos1 is 5, pos2 skips
	 * spaces to 7 and pos3 is 11, giving "1234".
	 */
	private void killZombies() {
		Process p = null;

		Process p2 = null;
		try {
			List<String> command0 = new ArrayList<String>();
			command0.add("ps");

			ProcessBuilder pb0 = new ProcessBuilder().command(command0.toArray(new String[0]));
			pb0 = pb0.redirectErrorStream(true);

			p2 = pb0.start();
			BufferedReader reader2 = new BufferedReader(new InputStreamReader(p2.getInputStream()));

			// Find the first column of the MMC process line

			String line = reader2.readLine();
			// The first ps line is a column header.
			if (line != null) line = reader2.readLine();    // skip line 1
			String mmcPid = "";
			while (line != null) {
				// A match must not start at column 0, since indexOf must be greater than 0.
				if (line.indexOf("sydevan.app.MMC") > 0) {
					mmcPid = line.substring(0, line.indexOf(" "));
					break;
				}
				line = reader2.readLine();
			}

			// read logcat pids

			List<String> command = new ArrayList<String>();
			command.add("ps");

			String[] cmdArray = command.toArray(new String[0]);
			ProcessBuilder pb = new ProcessBuilder().command(cmdArray);
			pb = pb.redirectErrorStream(true);

			p = pb.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			// Kill every logcat process whose first column matches the MMC process

			line = reader.readLine();
			if (line != null) line = reader.readLine();    // skip line 1
			while (line != null) {
				int pos1 = line.indexOf(" ");
				int pos2 = pos1 + 1;
				char c = line.charAt(pos2);
				while (c == ' ') {
					pos2++;
					c = line.charAt(pos2);
				}
				int pos3 = line.indexOf(" ", pos2);
				String sPid = line.substring(0, pos1);
				if (sPid.equals(mmcPid) && line.contains("logcat")) {
					sPid = line.substring(pos2, pos3);
					MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "KILL ZOMBIES", "logcat pid=" + sPid);
					Runtime.getRuntime().exec("kill " + sPid);
				}
				line = reader.readLine();
			}
		} catch (Exception e) {
			MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "killZombies", "exception", e);
		} finally {
			// Both ps processes are destroyed even when parsing throws.
			if (p != null) p.destroy();
			if (p2 != null) p2.destroy();
		}
	}


	// Enable service mode
	private void setServiceMode() {
		// On SDKs below KITKAT_WATCH, reads a boot property and, unless it equals one of the two
		// accepted values, reports the error through the listener and returns. Newer SDKs skip the
		// check and go straight to startRilTest.
		try {
			// Use getprop to see whether debug mode is enabled for this device
			// Alert user if not, since service mode may not work

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
				Runtime run = Runtime.getRuntime();
				Process pr = run.exec("getprop ro.boot.debug_level");
				// Waits for getprop to exit so that its single output line is complete before
				// reading.
				pr.waitFor();

				BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));
				String line = buf.readLine();
				if (!line.equals("0x4948") && // High debug mode
						!line.equals("0x494d")) { // debug mode
					listener.onError("DEBUG MODE not HIGH. Check app Settings to enable.", "DEBUG MODE not HIGH. Check app Settings to enable.");
					return;
				}
			}

			// Start the service mode requests

			startRilTest();

		} catch (Exception ex) {
			MMCLogger.logToFile(MMCLogger.Level.ERROR, TAG, "setServiceMode", "exception", ex);
		}
	}

	private void hideServiceMode() {
		try {
			// Before any request has found the reflected method, stopping sends nothing.
			if (oemMethod != null) {
			sendOemRequest("010200060404");
		}
		} catch (Exception ex) {
		}
	}


	// Event handler for serviceMode results from rilReader
	private void handleServiceModes(RadioEvent rEvent) {
		// Checks run in this order: a pending testmsg relays the raw values and returns, skipping
		// screen cycling; then disconnect, connect, data screens and menu screens. A data screen
		// with a new name restarts the dwell timer: 3000 ms for names containing BASIC, otherwise
		// 2000 ms. The switch test below runs only when an event arrives, so a switch can come
		// later than the deadline.
		if (rEvent != null) {

			if (testmsg != null) {
				// For testmsg, relay on the output as a broadcast and leave
				Intent i = new Intent("com.sydevan.app.MMC.intent.RAWRIL_RESPONSE");
				i.putExtra("EXTRA_RESPONSE", rEvent.values);
				owner.sendBroadcast(i);
				return;
			}

			if (rEvent.disconnect != null) {
				listener.onDisconnect(rEvent.getTime(), rEvent.disconnect);

			} else if (rEvent.connect != null) {
				listener.onConnect(rEvent.getTime(), rEvent.connect);

			} else if (rEvent.servicemode != null && rEvent.screenName != null) {

				listener.onServiceMode(rEvent.getTime(), rEvent.servicemode.toString(), rEvent.values, rEvent.screenName);
				if (rEvent.screenName != null && !rEvent.screenName.equals(screenName)) {

					screenName = rEvent.screenName;
					if (screenName.indexOf("BASIC") >= 0) {
						tmNextScreen = System.currentTimeMillis() + 3000;
					} else {
						tmNextScreen = System.currentTimeMillis() + 2000;
					}
				}

				MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "onServiceMode", "name=" + rEvent.screenName);
			} else if (rEvent.screenName != null) {
				navigateSvcScreen(rEvent.screenName, rEvent.values);
				listener.onServiceMenu(rEvent.getTime(), rEvent.values, rEvent.screenName);

			}


			// Trace with readBasic and readMM true and readNeighbors false: index 0 becomes 1,
			// NEIGHBOURS is skipped to 2, and MM INFO is chosen; on the next switch, index 3 wraps
			// to 0 and BASIC is chosen.
			if (tmNextScreen > 0 && tmNextScreen < System.currentTimeMillis() && cycleScreens) {
				// it's time to switch screens to the next desired reading

				tmNextScreen = 0;
				lastName = "";

				// Move to the next screentype to be read
				screenIndex++;

				// Find the names of the following screens

				if (screenIndex == 1) {
					// On CDMA phones or LTE networks, neighbour reading is dropped for the rest of
					// the run, and cycling stops if MM INFO is not wanted either.
					if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ||
							telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
						readNeighbors = false;
						if (!readMM) cycleScreens = false;
					}

					if (readNeighbors) {
						nextScreenName = "NEIGHBOURS";
					} else {
						screenIndex++;
					}
				}

				if (screenIndex == 2) {
					if (readMM) {
						nextScreenName = "MM INFO";
					} else {
						screenIndex++;
					}
				}

				if (screenIndex > 2) {
					if (readBasic) {
						screenIndex = 0;
						nextScreenName = "BASIC";

					} else if (readNeighbors) {
						screenIndex = 1;
						nextScreenName = "NEIGHBOURS";
						if (!readMM) {
							cycleScreens = false;
						}
					} else if (readMM) {
						screenIndex = 2;
						nextScreenName = "MM INFO";
						cycleScreens = false;
					}
				}

				// Going back to a menu lets navigateSvcScreen walk toward nextScreenName as the
				// menu screens arrive.
				sendKey(-1);        // return to main menu
			}

		}

	}


	/**
	 * With a test message, sends it and sets a 2 s deadline. Without logcat, sends the main-menu
	 * probe with testMainMenu set and relies on its direct response. With logcat, a RilThread with
	 * no key sends the return-to-menu request after its delay.
	 */
	public void startRilTest() {
		if (testmsg != null && testmsg.length() > 0) {
			sendOemRequest(testmsg);
			testTimeout = System.currentTimeMillis() + 2000;

		} else if (!needLogcat) {
			testMainMenu = true;
			sendOemRequest("0101000804012300");
		} else {
			rilThread = new RilThread(null);
			rilThread.start();
		}
	}

	/**
	 * Acts as a state machine on the screen name. Each call sends at most one key, and every key
	 * goes through sendKey on its own thread, so the next screen arrives asynchronously.
	 */
	private void navigateSvcScreen(String name, String values) {

		MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "navigateSvcScreen", "name=" + name);
		waitForMenu = false;

		if (name.equals("SUB MENU")) {
			// Refreshes the phone type used to parse logcat lines.
			phoneType = telephonyManager.getPhoneType();
			if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
				// LTE - Go to hidden engineering mode menu
				sendKey(1);

			} else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
				// GSM (not LTE)
				sendKey(1);

			} else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				// CDMA
				sendKey(2);
			}
		} else if (name.equals("MAIN MENU")) {
			// Pick DEBUG
			sendKey(1);

		} else if (name.equals("NAS MENU")) {
			// Continue or go to additional submenu
			if (nextScreenName.equals("MM INFO")) {
				sendKey(1);
			} else {
				sendKey(-1);
			}

		} else if (name.equals("DEBUG SCREEN")) {
			if (testMainMenu) {
				testMainMenu = false;
				useMainMenu = true;
			}
			// Look through the menu for a menu option specific to this name

			String sKey = null;
			// NEIGHBOURS and MM INFO are chosen only when the menu text offers them; MM INFO falls
			// back to a NAS INFO item.
			if (nextScreenName.equals("NEIGHBOURS") && values.contains("NEIGHB")) {
				sKey = "NEIGHB";
			} else if (nextScreenName.equals("MM INFO") &&
					(values.contains("MM INFO") || values.contains("NAS INFO"))) {
				if (values.contains("MM INFO")) {
					sKey = "MM INFO";
				} else {
					sKey = "NAS INFO";
				}
			} else if (nextScreenName.equals("BASIC")) {
				if (values.contains(" AS INFO")) {
					sKey = " AS INFO";
					quickBasic = true;
				} else {
					quickBasic = false;
				}
			}
			if (sKey != null) {
				String line;
				String[] lines = values.split("\n");
				int idx;
				// Starts at index 1, skipping the menu's first line; the key is the first digit
				// within the first four characters, so " 3 NEIGHB" sends key 3.
				for (idx = 1; idx < lines.length; idx++) {
					line = lines[idx];
					if (line.contains(sKey)) {
						// Debug menu item found - use the number for it to click on it
						int i = 0;
						for (; i < 4; i++) {
							if (line.charAt(i) >= '0' && line.charAt(i) <= '9') {
								sendKey(line.charAt(i) - '0');
								break;
							}
						}
						// The outer search stops only when a digit was found; otherwise later
						// lines containing the item are tried.
						if (i < 4) {
							break;
						}
					}
				}

				// If the desired menu item wasn't found, return to main menu
				if (idx == lines.length) {
					// idx equals lines.length only when no line yielded a digit; that screen type
					// is then disabled, and with none left, cycling stops and key 1 is pressed.
					if (sKey.equals("NEIGHB")) {
						readNeighbors = false;
					}
					if (sKey.equals("MM INFO") || sKey.equals("NAS INFO")) {
						readMM = false;
					}
					if (!readNeighbors && !readMM) {
						cycleScreens = false;
						sendKey(1);
					}
				}
			} else if (!lastName.equals("BASIC")) {
				// Without a wanted item, key 1 is pressed, except straight after the BASIC screen.
				sendKey(1);
			}
		}

		lastName = name;

	}

	/**
	 * -1 selects menu navigation in RilThread, and 0 to 9 are typed as a digit key; for example, 5
	 * becomes the request "01030007043" + "5" + "00".
	 */
	private void sendKey(int num) {
		waitForMenu = true;

		if (num == -1) {
			// after a screen change, wait before resending menu request
			waitForMenu = true;
		}

		rilThread = new RilThread(num);
		rilThread.start();
		MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "sendKey", "num=" + num);
	}

	/**
	 * Packs two characters into each byte, high nibble first. "1a" gives 0x10 + 10 = 0x1A, and
	 * "ff" gives the byte -1. Characters that are not hex add 0, and with an odd length the last
	 * character is ignored.
	 */
	private byte[] hexStringToBytes(String hex) {
		char[] c = hex.toCharArray();

		int size = hex.length() / 2;
		byte[] b = new byte[size];


		for (int i = 0; i < size; i++) {
			int j = i * 2;
			byte packedBytes = 0;
			if (c[j] >= '0' && c[j] <= '9')
				packedBytes += (byte) (c[j] - '0');
			else if (c[j] >= 'A' && c[j] <= 'F')
				packedBytes += (byte) (c[j] - 'A' + 10);
			else if (c[j] >= 'a' && c[j] <= 'f')
				packedBytes += (byte) (c[j] - 'a' + 10);

			packedBytes <<= 4;

			if (c[j + 1] >= '0' && c[j + 1] <= '9')
				packedBytes += (byte) (c[j + 1] - '0');
			else if (c[j + 1] >= 'A' && c[j + 1] <= 'F')
				packedBytes += (byte) (c[j + 1] - 'A' + 10);
			else if (c[j + 1] >= 'a' && c[j + 1] <= 'f')
				packedBytes += (byte) (c[j + 1] - 'a' + 10);

			b[i] = packedBytes;
		}

		return b;
	}


	/**
	 * Static cache shared by every request: the telephony binder object, the argument count and
	 * the reflected method; oemParams decides whether a response buffer is passed.
	 */
	private static Object telephonyService;
	private static int oemParams = 1;
	private static Method oemMethod;

	/**
	 * Reflects the non-public getITelephony on the manager's runtime class to obtain the telephony
	 * service object. It then looks up invokeOemRilRequestRaw, trying the two-byte[] form before
	 * the one-argument form and recording the count found in oemParams. It returns null if both
	 * lookups fail.
	 */
	private Method getOemMethod() {
		TelephonyManager telephonyManager = (TelephonyManager) owner.getSystemService(Context.TELEPHONY_SERVICE);


		try {
			Method getITelephony = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
			getITelephony.setAccessible(true);

			telephonyService = getITelephony.invoke(telephonyManager);
			for (int i = 2; i >= 1; i--) {	// the variant with a response buffer first

				try {
					Class[] params = new Class[i];
					params[0] = byte[].class;
					if (i > 1) params[1] = byte[].class;
					Method oemRilRequestRaw = telephonyService.getClass().getMethod("invokeOemRilRequestRaw", params);
					if (oemRilRequestRaw != null) {
						oemParams = i;

						oemRilRequestRaw.setAccessible(true);
						return oemRilRequestRaw;
					}
				} catch (Exception ex) {
					MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "getOemMethod", "getMethod(invokeOemRilRequestRaw) exception", ex);
				}
			}
		} catch (Exception ex) {
			MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "getOemMethod", "exception", ex);
		}
		return null;
	}

	private void sendOemRequest(String cmd) {

		byte[] bcmd = hexStringToBytes(cmd);
		try {
			// The lookup is repeated while either cached value is still null.
			if (oemMethod == null || telephonyService == null) {
				oemMethod = getOemMethod();
			}

			Object[] params = new Object[oemParams];
			params[0] = bcmd;
			if (oemParams > 1) {
				// The callee fills this 2000-byte buffer; a positive return value is taken to mean
				// response data is present.
				byte[] pdu = new byte[2000];
				params[1] = pdu;
			}
			Object res = oemMethod.invoke(telephonyService, params);

			// In test mode the result is broadcast as text: "null", "none" for 0, "error" plus the
			// code for negatives, or else the buffer converted by RadioEventRILD.hexToByteArray.
			if (testmsg != null && !needLogcat) {
				String responseStr;
				if (res == null) {
					responseStr = "null";
				} else if ((Integer) res == 0) {
					responseStr = "none";
				} else if ((Integer) res < 0) {
					responseStr = "error" + res;
				} else {
					byte[] pkt = RadioEventRILD.hexToByteArray((byte[]) params[1]);
					responseStr = new String(pkt);
				}
				Intent i = new Intent("com.sydevan.app.MMC.intent.RAWRIL_RESPONSE");
				i.putExtra("EXTRA_RESPONSE", responseStr);
				owner.sendBroadcast(i);
				return;
			} else {

				MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "sendOemRequest " + cmd, "res=" + res);
				if (res != null && (Integer) res > 0) {
					byte[] pkt = RadioEventRILD.hexToByteArray((byte[]) params[1]);
					String s = new String(pkt).trim();
					// Replies shorter than 30 characters after trimming are treated as
					// acknowledgements rather than screens. They clear waitForMenu except for the
					// refresh request, whose real screen is still to come.
					if (s.length() < 30) {
						if (!cmd.equals("01030007040001")) {
							waitForMenu = false;
						}
						MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "sendOemRequest", "short res=" + s);
						return;
					}
					RadioEventRILD rEvent = new RadioEventRILD(null, 0, 0);

					rEvent.values = s;
					rEvent.servicemode = new JSONObject();
					// pullKeyValues fills the JSON object and returns the screen name; without
					// logcat, screens are handled here synchronously on the calling thread.
					rEvent.screenName = rEvent.pullKeyValues(rEvent.values, rEvent.servicemode);

					handleServiceModes(rEvent);
				} else {
					// A failed main-menu probe turns main-menu navigation off.
					if (testMainMenu && cmd.equals("0101000804012300")) {
						testMainMenu = false;
						useMainMenu = false;
					}
				}

				waitForMenu = false;
			}
		} catch (Exception ex) {
			MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "sendOemRequest", "exception", ex);
		}
	}

	/**
	 * Always passes a 1000-byte buffer and only logs it as text; the response is not parsed.
	 */
	private void sendOemRequest2(String cmd) {
		MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "sendOemRequest", cmd);
		byte[] bcmd = hexStringToBytes(cmd);
		TelephonyManager telephonyManager = (TelephonyManager) owner.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			if (oemMethod == null) {
				oemMethod = getOemMethod();
			}
			byte[] response = new byte[1000];
			Object[] params2 = new Object[2];
			params2[0] = bcmd;
			params2[1] = response;
			oemMethod.invoke(telephonyManager, params2);

			String responseStr = new String(response);
			MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "invokeOemRilRequestRaw", "Response: " + responseStr);
		} catch (Exception ex) {
			MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "sendOemRequest", "exception", ex);
		}

	}


	/**
	 * Maps the first running process named packageName to 1 for foreground, 2 background, 3
	 * visible, 4 perceptible or 5 service; for example, a visible process gives 3. Other
	 * importance values keep the search going, and 0 means no process matched.
	 */
	private int getAppImportance(String packageName, Context context) {

		ActivityManager.RunningAppProcessInfo foregroundAppProcessInfo;
		int importance;

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = activityManager.getRunningAppProcesses();
		int i = 0;
		while (i < runningAppProcessInfo.size()) {
			foregroundAppProcessInfo = runningAppProcessInfo.get(i);
			if (foregroundAppProcessInfo.processName.equals(packageName)) {
				if (foregroundAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					importance = 1;
				} else if (foregroundAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					importance = 2;
				} else if (foregroundAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
					importance = 3;
				} else if (foregroundAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
					importance = 4;
				} else if (foregroundAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
					importance = 5;
				} else {
					importance = 0;
				}

				// Unknown importance: keep looking at the remaining processes
				if (importance > 0) {
					return importance;
				}
			}
			i++;
		}

		return 0;
	}


	private class ReaderThread extends Thread {
		BufferedReader bufferedReader;

		public ReaderThread(BufferedReader reader) {
			bufferedReader = reader;
		}


		/**
		 * With a logcat reader, parses lines once they are newer than the start time; with a null
		 * reader, polls every second for the current screen. Both modes check the test deadline on
		 * each pass.
		 */
		public void run() {
			try {
				String msg = "";
				bKeepRunning = true;
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");		

				SimpleDateFormat sdfDay = new SimpleDateFormat("MM-dd");
				Calendar cal = new GregorianCalendar();
				// The start reference is one second back, formatted to match the "MM-dd HH:mm:ss"
				// prefix that logcat's time format writes.
				cal.add(Calendar.SECOND, -1);
				String sTime = sdf.format(cal.getTime());
				String sDay = sdfDay.format(cal.getTime());
				boolean bTimeChecked = false;

				while (bKeepRunning) {
					if (bufferedReader != null) {

						if (msg != null) {
							// The day is the text before the first space, and readTime runs from
							// index 6 to the space after the milliseconds. A line from the second
							// before start sorts after sTime because of its fraction, so it
							// passes. The initial empty msg takes the skip path below, which
							// performs the first read.
							int pos2 = msg.indexOf(' ', 15);
							int pos4 = msg.indexOf(' ');
							if (pos2 < 20 && pos2 > 10 && !bTimeChecked) {
								String day = msg.substring(0, pos4);
								String readTime = msg.substring(6, pos2);

								if (day.equals(sDay) && readTime.compareTo(sTime) > 0) {

									// When logcat is required, service mode starts here, once the
									// log shows a fresh line, rather than in readRadioLog.
									if (svcmode && needLogcat) {
										setServiceMode();
									}
									bTimeChecked = true;
								}
							}
							// Skip log lines older than the start time
							if (!bTimeChecked) {
								msg = bufferedReader.readLine();
								continue;
							}

							String sLine = msg.substring(pos2 + 1);
							RadioEvent rEvent = RadioEvent.createRadioEvent(sLine, phoneType);
							if (rEvent != null) {
								handleServiceModes(rEvent);
							}
						}
						msg = bufferedReader.readLine();

					} else {
						Thread.sleep(1000);

						// If we're not waiting for the menu, request the current screen again

						if (!waitForMenu && bKeepRunning) {
							sendOemRequest("01030007040001");
						}
					}

					if (testTimeout > 0 && testTimeout < System.currentTimeMillis()) {
						stopRunning();
					}
				}

				// Counted only when the loop exits normally, not after an exception.
				stopCount++;
				MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "readRadioLog", "Stopped. started=" + startCount + "stopped=" + stopCount);

			} catch (IOException ioex) {
			} catch (Exception ex) {
				MMCLogger.logToFile(MMCLogger.Level.WTF, TAG, "readRadioLog", "Exception : ", ex);
			} finally {
				// Whichever way the loop ends, the shared logcat process is destroyed and cleared.
				try {
					if (process != null) {
						process.destroy();
						process = null;
					}
				} catch (Exception ex2) {
				}
			}
		}
	}


	/**
	 * Without needLogcat, service mode starts before the reader thread. The logcat command reads
	 * the radio buffer with timestamps, keeps tags for the current phone type plus RILJ and RILD,
	 * and silences the rest. If neither logcat flag is set, the thread gets a null reader and
	 * polls.
	 */
	private void readRadioLog() {

		if (svcmode && !needLogcat) {
			setServiceMode();
		}

		BufferedReader bufferedReader = null;
		try {
			phoneType = telephonyManager.getPhoneType();

			if (needLogcat || wantLogcat) {
				List<String> command = new ArrayList<String>();
				command.add("logcat");
				command.add("-b");
				command.add("radio");
				command.add("-v");
				command.add("time");


				if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
					command.add("GSM:D");
					command.add("GsmConnection:D");
				} else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
					command.add("CDMA:D");
					command.add("CdmaConnection:D");
				}

				command.add("RILJ:D");
				command.add("RILD:E");
				command.add("*:S");


				MMCLogger.logToFile(MMCLogger.Level.DEBUG, TAG, "readRadioLog", "Start");
				// Counted before the process check, so a repeated start with a running process is
				// counted but returns without a new thread.
				startCount++;
				if (process != null) {
					return;
				}

				String[] cmdArray = command.toArray(new String[0]);
				ProcessBuilder pb = new ProcessBuilder().command(cmdArray);
				pb = pb.redirectErrorStream(true);

				process = pb.start();

				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			}
			readThread = new ReaderThread(bufferedReader);
			readThread.start();
		} catch (Exception ex) {
			MMCLogger.logToFile(MMCLogger.Level.WTF, TAG, "readRadioLog", "Exception : ", ex);
			// A process that started before the failure is destroyed so that a later init can run.
			if (process != null) {
				process.destroy();
				process = null;
			}
		}
	}


	/**
	 * A null command returns to the menu, -1 navigates back and other values type a digit. Only
	 * the -1 path without main-menu mode reaches the second block, which on a BASIC screen without
	 * quickBasic sends three more requests 200, 200 and 500 ms apart.
	 */
	private class RilThread extends Thread {
		BufferedReader bufferedReader;

		boolean mainOnly = true;
		Integer cmd = null;


		public RilThread(Integer cmdIn) {
			cmd = cmdIn;
		}

		public void run() {
			// ******** WAIT BEFORE SENDING ANOTHER KEY ***************************************
			// If we send new commands while the previous screen is loading in the Samsung Log,
			// we mess up the service menu. We wait for a delay before sending the next screen


			try {
				Thread.sleep(300);

				if (cmd == null) {
					// SEND THE PHONE BACK TO THE MAIN MENU
					if (useMainMenu) {
						// The request chosen depends on whether the main-menu probe succeeded
						// earlier.
						sendOemRequest("0101000804012300");
					} else {
						sendOemRequest("0101000804040000");
					}
					return;
				} else if (cmd == -1) {
					// NAS MENU
					if (useMainMenu) {
						sendOemRequest("0101000804012300");
						return;
					} else {
						sendOemRequest("01030007045c00");
					}

				} else {

					// SEND A SINGLE KEY VALUE
					sendOemRequest("01030007043" + cmd + "00");


					// ****************************************************************************************
					// IF LOGCAT IS BEING COLLECTED
					//   We'll send 0001 to the OEM interface to force it to broadcast the current screen values. 
					//   There's a certain amount of time in between when that screen is announced and the matching
					//   logs print in LOGCAT, so we wait briefly before sending 0001.

					if (needLogcat) {
						Thread.sleep(500);
						sendOemRequest("01030007040001");
					}

					// Cleared after the key, and in logcat mode after the refresh request, so that
					// polling can resume.
					waitForMenu = false;
					return;
				}
			} catch (Exception ex) {
				MMCLogger.logToFile(MMCLogger.Level.WTF, TAG, "RilThread", "Exception : ", ex);

				// The error text is the exception plus at most three stack frames, so a five-frame
				// trace reports only the first three.
				String err = "\n\t" + ex.toString();
				StackTraceElement[] errElements = ex.getStackTrace();
				int nNumLines = errElements.length;
				if (nNumLines > 3) nNumLines = 3;
				for (int c = 0; c < nNumLines; c++) {
					err = err + "\n\t" + errElements[c].getClassName() + "." + errElements[c].getMethodName() + " (" + errElements[c].getFileName() + " : " + errElements[c].getLineNumber() + ")";
				}
				listener.onError("Error sending service mode command", "sendOemRequest exception: " + err);
				return;
			}

			// ************************************************************
			//    In basic mode, we wait for the main menu, then press 51,
			//    and wait for that menu, then ask for 0001.

			// If reading basic, pull up the screen that has this info

			try {
				if (screenName.equals("BASIC") && !quickBasic) {
					// select 51
					Thread.sleep(200);
					sendOemRequest("01030007045100");

					Thread.sleep(200);
					// ask for basic info
					sendOemRequest("01030007043000");
					Thread.sleep(500);
					// ask for 0001
					sendOemRequest("01030007040001");
				}
			} catch (Exception ex) {
			}
		}
	}
}
