package com.sydevan.com.mmcextension;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.sydevan.app.utillib.DataObjects.PhoneState;
import com.sydevan.app.utillib.ICallbacks;
import com.sydevan.app.utillib.Reporters.ReportManager;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;
import com.sydevan.app.utillib.Utils.TimeDataPoint;
import com.sydevan.app.utillib.Utils.TimeSeries;

import java.util.HashMap;
import java.util.Locale;

/**
 * Scores how likely a dropped call was caused by the network, using the signal history recorded in
 * the PhoneState.
 */
public class PhoneHeuristic
{
	private ICallbacks ownercb;

	private PhoneState mPhoneState;



	public PhoneHeuristic(ICallbacks owner, PhoneState phonestate)
	{
		ownercb = owner;
		mPhoneState = phonestate;
	}




	/**
	 * get a TimeSeries of signal strength and ecio measurements
	 *
	 * @param deltaTms length of the signal history to fetch, in ms
	 * @param disconnectTime time of the disconnect; point timestamps are relative to it
	 * @param offhookTime time the call went offhook
	 * @return the signal series, or null if the query failed
	 */
	private TimeSeries<Float> getSignalSeries(int deltaTms, long disconnectTime, long offhookTime) {

		Cursor cursor = null;
		TimeSeries<Float> tseries = null;
		try {
			cursor = mPhoneState.fetchSignals(deltaTms, disconnectTime);

			cursor.moveToFirst();

			// The range reaches down to -256 so the no-service marker fits.
			tseries = new TimeSeries<Float>(Global.getString(null, "Chart_SignalStrength"), -256f, -40f);
			int col = cursor.getColumnIndex("signal");

			int ecicol = cursor.getColumnIndex("eci0");
			int ecncol = cursor.getColumnIndex("ecn0");

			int lteDbmCol = cursor.getColumnIndex("lteRsrp");
			int coverageCol = cursor.getColumnIndex("coverage");
			int timestampCol = cursor.getColumnIndex("timestamp");

			int sig2gcol = -1;
			int phoneType = mPhoneState.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_CDMA)
			{
				sig2gcol = cursor.getColumnIndex("sig2G");
			}

			while (!cursor.isAfterLast()) {
				Float sig2g = -1f;
				if(sig2gcol > 0)
					sig2g = cursor.getFloat(sig2gcol);
				float sig = cursor.getFloat(col);
				if(sig2g != null && (sig2g < -20) && (sig2g > -120) && (phoneType == TelephonyManager.PHONE_TYPE_CDMA))
					sig = sig2g;

				long timestamp = cursor.getLong(timestampCol);
				int coverage = cursor.getInt(coverageCol);


				// signal reported while LTE is connected (coverage == 5) is not a voice signal, ignore it
				if(coverage == 5 && (phoneType != TelephonyManager.PHONE_TYPE_GSM || coverage <= 0 || !(sig > -120 && timestamp <= disconnectTime && timestamp > offhookTime)) )
				{
					float dbm = cursor.getFloat(lteDbmCol);
					if( (dbm <= -10 && dbm > -130) || coverage == 5 )
					{
						LoggerUtil.logToFile(LoggerUtil.Level.ERROR, "PhoneHeuristic", "getSignalSeries",  "ignore lte connected signal: " + sig + " t=" + (timestamp - disconnectTime));

						cursor.moveToNext();
						// also ignore the samples that follow, until they are more than 3s older than the last connected one
						while(!cursor.isAfterLast())
						{
							float sig_i = cursor.getFloat(col);
							long timestamp_i = cursor.getLong(timestampCol);
							int coverage_i = cursor.getInt(coverageCol);
							LoggerUtil.logToFile(LoggerUtil.Level.ERROR, "PhoneHeuristic", "getSignalSeries",  "also ignore prior signal: " + sig_i + " t=" + (timestamp_i - disconnectTime));

							if(coverage_i == 5 && timestamp_i > disconnectTime)
								timestamp = timestamp_i;

							// Samples within 3s of the newest connected time are skipped as well.
							if(timestamp_i + 3000 > timestamp)
							{
								cursor.moveToNext();
							}
							else
								break;

						}

						// -255 marks an ignored LTE sample; both heuristic loops skip it.
						sig = -255;
					}
				}

				float ecio = 0;

				try {


					// The skip loop can leave the cursor past the end; ecio then stays 0 and the
					// point keeps the last timestamp.
					if(!cursor.isAfterLast())
					{
						if(ecicol > 0)
							ecio = cursor.getFloat(ecicol);

						if(ecncol > 0 && ecio == 0) {
							ecio = cursor.getFloat(ecncol);
						}

						if(ecio > 1 && ecio < 60 && phoneType != TelephonyManager.PHONE_TYPE_CDMA)
							ecio = -ecio/2;
						if (ecio > -2 || ecio <= -32)	// ignore out-of-range ecio values
							ecio = 0;
					}

				}
				catch(Exception e)
				{
					LoggerUtil.logToFile(LoggerUtil.Level.ERROR, "PhoneHeuristic", "getSignalSeries", "exception ecio: " + e.getMessage());
				}

				// weak signal without coverage counts as no service
				if(coverage == 0 && sig < -95)
					sig = -256;

				// Timestamps are stored in ms relative to the disconnect, so earlier samples are
				// negative.
				tseries.addDataPoint(new TimeDataPoint<Float>(sig, ecio, timestamp - disconnectTime));

				// after an ignored LTE sample the skip loop already stands on the next row to read
				if(!cursor.isAfterLast() && sig != -255)
					cursor.moveToNext();
			}

			// shift timestamps: each point takes the previous point's timestamp minus 1s, the first one is moved 1s later
			for(int i = tseries.getDataPointCount() - 1; i >= 0 ; i--)
			{
				if(i == 0) {
					tseries.get(i).setTimestamp(tseries.get(i).getTimestamp() + 1000);
				}
				else {
					tseries.get(i).setTimestamp(tseries.get(i-1).getTimestamp() - 1000);
				}
			}
		}
		catch(Exception e)
		{
			// A failure after the series is created returns the points collected so far; null is
			// returned only when the failure comes earlier.
			LoggerUtil.logToFile(LoggerUtil.Level.ERROR, "PhoneHeuristic", "updateNerdViewFromDB", "exception querying signal data: " + e.getMessage());
		}
		finally {
			if (cursor != null) cursor.close();
		}

		return tseries;
	}
	
	
	/**
	 * Heuristic approach to detect whether a dropped call 
	 * was most likely caused by a network event
	 * Check signal strength around the disconnect time
	 */
	public int heuristicDropped(PhoneState phonestate)
	{		
		Context context = ownercb.getContext();

		final HashMap<String, Integer> handsetCaps = ReportManager.getHandsetCaps(context);
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String app =  context.getPackageName();
		
		PackageManager pm = context.getPackageManager();
		pm.checkPermission("android.permission.READ_LOGS", app);
		pm.checkPermission("android.permission.READ_PRECISE_PHONE_STATE", app);
		
		//If we got a cause code, don't try to heuristically decide
		if(mPhoneState.lastDroppedCause != null)
		{
			LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "PhoneHeuristic", "DisconnectTimerTask", "skip heuristic because cause is known: " + mPhoneState.lastDroppedCause);
			// A known cause always yields 1, without looking at signal data.
			return 1;
		}

		// Default to a softer signal strength threshold of -110dBm
		int sigThres = -110;
		if (handsetCaps.containsKey("capDropThresDb"))
			sigThres = handsetCaps.get("capDropThresDb");

		// thresholds above -90 fall back to -110
		if(sigThres > -90)
			sigThres = -110;

		double ecioThres = -100;
		if (handsetCaps.containsKey("capDropThresEcio"))
			ecioThres = handsetCaps.get("capDropThresEcio");

		double slopeThres = -50;
		if (handsetCaps.containsKey("capDropSlope"))
			slopeThres = handsetCaps.get("capDropSlope");

		double confirmSlopeThres = -7;
		if (handsetCaps.containsKey("capConfirmSlope"))
			confirmSlopeThres = handsetCaps.get("capConfirmSlope");

		int likelihood = 0;
		// 100 means no critical point; with fewer samples the slope loop then never runs.
		int criticalIndex = 100;
		double minSignal = 0;
		double sig = 0;
		// -140 means no maximum found yet; the slope loop tests for it.
		double maxSignal = -140;
		double maxStep = 0;
		// Starting at 10 lets the first sample satisfy the ti tests.
		int ti = 10, max_ti = 0, min_ti = 0;

		if (phonestate.timeConnected == 0) phonestate.timeConnected = phonestate.offhookTime;
		// Seconds from connect to disconnect, negative; 30s connected gives -30.
		int t_start = (int)(phonestate.timeConnected - phonestate.disconnectTime)/1000;

		// At least 2s of connected time is required.
		if(t_start > -2)
			return 0;	  // do not attempt a heuristic if no time connected

		// These are the caps we use in this heuristic
		// capDropThresDb is the signal level where the call has probably been dropped
		// capDropSlope is the signal change that indicates a drop event
		// capDropThresEcio is the ecio level that indicates a drop
		// capConfirmSlope confirms a more moderately sloped drop event

		// signal history to fetch, in ms
		int length = 40000;

		TimeSeries<Float> tseries = getSignalSeries(length, phonestate.disconnectTime, phonestate.offhookTime);

		if(tseries != null)
			LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "PhoneHeuristic", "DisconnectTimerTask", "signalTimeSeries=" + tseries.toString());
		else
			return 0;	  // no signal history to judge


		// find critical signal, and check for no service
		for(int i = 0; i < tseries.getDataPointCount(); i++)
		{
			// Seconds relative to the disconnect.
			int t_i = (int)tseries.get(i).getTimestamp()/1000;
			double sig_i = tseries.get(i).getData();
			double ecio_i = tseries.get(i).getData2();

			// ignore old disconnects
			if (t_i < -15 && ti < 0)
				break;
			if (t_i < t_start)
				break;

			// if disconnect occured very quickly after offhook, ignore data before disconnect
			if(t_i < t_start)
				break;

			// ignore values above -30 and ignored LTE samples (-255)
			if(sig_i <= -30 && sig_i != -255)
			{
				// clamp signals above -70
				if(sig_i > -70)
					sig_i = -70;

				// skip no-signal values while LTE data is still connected
				if(sig_i <= -120 &&
						mPhoneState.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE &&
						tm.getDataState() == TelephonyManager.DATA_CONNECTED)
				{
					continue;
				}

				if((sig_i < sigThres) && ((t_i >= -4 || ti >= -1) && (ti - t_i >= 1 || sig < sigThres)))
				{
					// minSignal starts at 0, so only the first sample below the threshold sets it
					// here.
					if (minSignal > sigThres)
						minSignal = sig_i;
					phonestate.heurCause = "LOWSIG" + minSignal;
					if((sig_i == -256 || sig_i == -120) && t_i < 8)
					{
						phonestate.heurCause = "NOSVC";
						likelihood = 4;
					}
					else if (sig_i <=-114 && likelihood < 4)
					{
						likelihood = 4;
					}
					// Heuristic to detect very high ecio region
					else if(likelihood < 3)
					{
						// if ecio < ecioThres
						if(ecio_i < ecioThres)
							phonestate.heurCause = "ECI0" + ecio_i;

						likelihood = 3;
					}
				}

				// a new lowest signal near the disconnect is critical if the next two samples are not lower
				if (sig_i <= minSignal)
				{
					// Needs two following samples, hence i < count - 2.
					if (((t_i <= 8 && t_i >= -5) || (ti >= 0 && t_i < 0)) && i < (tseries.getDataPointCount() - 2) && tseries.get(i+1).getData() > sig_i &&
							(tseries.get(i+2).getData() >= sig_i))
					{
						criticalIndex = i;
						min_ti = t_i;
						minSignal = sig_i;
					}
				}
				else
					sig_i = sig;
				ti = t_i;
				sig = sig_i;
			}


		}

		// find slope
		double step = 0;
		for(int i = criticalIndex; i < tseries.getDataPointCount(); i++)
		{
			int t_i = (int)tseries.get(i).getTimestamp()/1000;
			double sig_i = tseries.get(i).getData();

			// ignore old disconnects
			if (t_i < -15 && ti < 0)
				break;
			if (t_i < t_start)
				break;

			// stop more than 10s away from the lowest signal once a maximum was found
			if (min_ti - t_i > 10 && maxSignal != -140)
				break;

			if (sig_i > -40 || sig_i == -255)
			{
				// Resetting to 0 makes the next step negative, so it cannot count as a rise.
				sig = 0;
				continue;
			}
			if (sig_i > -70)
				sig_i = -70;

			if (sig_i > maxSignal)
			{
				if ((step = sig_i - sig) > maxStep)
				{
					// a false transition from noisy data is +8+ followed by -6-
					if(step > 6 && i < tseries.getDataPointCount() - 1
							&& (tseries.get(i+1).getData() == -255
							|| tseries.get(i+1).getData() - sig_i < -5))
					{
						maxStep = 2;
						maxSignal = sig + 2;
					}
					else
					{
						maxStep = step;
						maxSignal = sig_i;
					}
				}
				else
					maxSignal = sig_i;
				max_ti = t_i;
			}
			sig = sig_i;
		}


			
		if (maxSignal < -140)
			maxSignal = -120;
		if (minSignal < -120)
			minSignal = -120;
		if (maxStep > 8)
			maxStep = 8;
		// A range over 4 dB gets a step of at least 5.
		if (maxStep <= 5 && (maxSignal - minSignal) > 4) maxStep = 5;

		double slope_dBpmin = 0;
		// Worked example: max -90, min -110, maxStep 8 gives -8, then -16 for the 20 dB range,
		// then 27*-16/5 = -86.4, below the default -50 but not -100, so likelihood becomes 3.
		if (max_ti < min_ti && maxSignal >= -120 && maxSignal < -20 && minSignal < -60)
		{
			// max_ti < min_ti means the peak came before the minimum.
			slope_dBpmin = -maxStep;
			double range = maxSignal - minSignal;
			if (range > 10)
				slope_dBpmin = slope_dBpmin*range/10;
			if (minSignal < -111)
				slope_dBpmin = 5*slope_dBpmin;
			else
				slope_dBpmin = 27*slope_dBpmin/(115+minSignal);
		}

		if (likelihood < 3)
		{
			if (slope_dBpmin < slopeThres)
			{
                if (slope_dBpmin < 2*slopeThres) // twice the drop slope is a cliff
                    likelihood = 4;
                else
                    likelihood = 3;
                phonestate.heurCause = "SLOPE" + (int)slope_dBpmin;
			}
			else if (slope_dBpmin < confirmSlopeThres) {
				phonestate.heurCause = "LSLOPE" + (int) slope_dBpmin;
				likelihood = 2;
			}
			else if (minSignal <= -105) {
				phonestate.heurCause = "LOWSIG" + minSignal;
				likelihood = 2;	// dropped with potentially no signal
			}
			else if (likelihood < 3) {
				phonestate.heurCause = "LOSLOPE" + (int) slope_dBpmin;
				likelihood = 1;
			}
		}
        String outstr = String.format(Locale.US, "slope=%f, max=%d, min=%d, tmax=%d, tmin=%d, maxStep=%f", slope_dBpmin, (int)maxSignal, (int)minSignal, max_ti, min_ti, maxStep);

		LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "PhoneHeuristic", "DisconnectTimerTask",  outstr);

		return likelihood;	
	}		
}
