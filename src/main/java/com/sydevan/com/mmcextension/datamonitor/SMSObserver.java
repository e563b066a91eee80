package com.sydevan.com.mmcextension.datamonitor;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.sydevan.app.utillib.Utils.LoggerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Counts received, sent and failed SMS dated after this observer was created. The counters are
 * static, so every instance adds to the same totals.
 */
public class SMSObserver extends ContentObserver {

	public static int			mSMSReceivedCount 	= 0;
	public static int			mSMSFailedCount 	= 0;
	public static int			mSMSSentCount 		= 0;

	private Handler mHandler = null;  ///< handler passed to the ContentObserver
	private Context mContext = null;
	private Map<Integer, Integer> mQueuedSMSes = null;
	/**
	 * Ids already counted, so repeated change notifications for one message count it only once.
	 */
	HashSet<String> countedIds = new HashSet<String>();

	private Handler       mQueuedSMSesHandler = new Handler();
	private boolean       mHasQueueHandlerStarted = false;
	
	private Date mSMSObserverStartTime = null;
	
	public SMSObserver(Handler handler, Context c) {
		super(handler);
		mHandler = handler;
		mContext = c;

		mSMSObserverStartTime =  new Date();
		mQueuedSMSes = new HashMap<Integer, Integer>();
		mQueuedSMSesRunnable = new Runnable() {
			
			@Override
			public void run() {
				verifyQueuedSMSesStatus();
			}
		};
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		retrieveSMSesRecords(null);
	}

	/**
	 * Reads the newest SMS record (or the one with the given id) and updates the
	 * received, sent and failed counters.
	 * @param msgID id of the message to read, or null for the newest record
	 * @return the message type, or -1 if no record was read
	 */
	private int retrieveSMSesRecords(String msgID) {
		int type = -1;
		if (mContext != null) {
			Uri uri = Uri.parse("content://sms/");
			Cursor cursor  = null;
			if (null == msgID)
				cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			else
				cursor = mContext.getContentResolver().query(uri, null, "_id=?", new String[]{msgID}, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {

					String sms_id = cursor.getString(cursor.getColumnIndex("_id"));
					String typeText = null;
					if (cursor.getColumnIndex("type") >= 0) {
						typeText = cursor.getString(cursor.getColumnIndex("type"));
					} else if (cursor.getColumnIndex("m_type") >= 0) {
						typeText = cursor.getString(cursor.getColumnIndex("m_type"));
					}

					String dateString = cursor.getString(cursor.getColumnIndex("date"));

					type = Integer.parseInt(typeText);
					LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "SMSObserver","onChange", "type=" + typeText);
					/*
					 * message types: 1 inbox (received), 2 sent, 5 failed, 6 queued
					 */

					cursor.close();
					
					//queued messages are checked again later
					if (type == 6 && mQueuedSMSes != null) {
						// Queued messages are remembered by id. One recheck is posted 20 s after
						// the first queued message, and again while one stays queued.
						mQueuedSMSes.put(Integer.parseInt(sms_id), type);
						
						if (mHasQueueHandlerStarted == false && mQueuedSMSesHandler != null && mQueuedSMSesRunnable != null) {
							mQueuedSMSesHandler.postDelayed(mQueuedSMSesRunnable, 20 * 1000);
							mHasQueueHandlerStarted = true;
						}
					}

					if (type == 1 || type == 2 || type == 5) {

						// Once a queued message reaches a final type, its id is dropped. When none
						// remain, the flag clears so the next queued message schedules a new
						// check.
						if (mQueuedSMSes != null && mQueuedSMSes.containsKey(Integer.parseInt(sms_id))) {
							mQueuedSMSes.remove(Integer.parseInt(sms_id));
							
							if (mQueuedSMSes.size() == 0) {
								mHasQueueHandlerStarted = false;
							}
						}

						// The date column is read as milliseconds since the epoch.
						Date d = new Date(Long.valueOf(dateString).longValue());
						//ignore messages dated before this observer started
						if (mSMSObserverStartTime.getTime() > d.getTime())
							return type;

						if (countedIds.contains(sms_id) == false) {
							if (type == 1) {
								mSMSReceivedCount++;
							} else if (type == 2) {
								mSMSSentCount++;
							} else if (type == 5) {
								mSMSFailedCount++;
							}
						} else {
							return type;
						}
						countedIds.add(sms_id);

					}

				} else
					cursor.close();

			}
		}
		return type;

	}

	private Runnable mQueuedSMSesRunnable = null;
	
	public void verifyQueuedSMSesStatus() {
		// a message that is still queued posts the next recheck
		mHasQueueHandlerStarted = false;
		if (mQueuedSMSes != null) {
			
			if (mQueuedSMSes.size() > 0) {
				// The keys are copied first because retrieveSMSesRecords removes entries from
				// mQueuedSMSes while this loop runs.
				List<Integer> list = new ArrayList<Integer>(mQueuedSMSes.keySet());
				for (int i = 0; i < list.size(); i++) {
					retrieveSMSesRecords("" + list.get(i));
				}

			}
		}
	}
}
