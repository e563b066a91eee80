/*
 * Decides whether the device should report a coverage fill-in for its position, using coverage
 * tiles downloaded from a server as bitmaps. check stores the position in shared fields and runs
 * checkCoverageMap on a single background thread. That method returns early when there is no
 * service or the usage profile is high; otherwise it reads a cached tile through scanCoverage or
 * downloads one through coverageOrigin, coverageOverlay, loadCoverageOverlay and
 * sendServerMessage. Each downloaded image lands in coverageImg, which fills its slot in parallel
 * arrays sized by _numCovs and scans again. needsFillerEvent compares the pixel's sample count
 * with _fillSamples and reports the result to the TravelDetector.
 */
package com.sydevan.com.mmcextension;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.sydevan.app.utillib.DataObjects.DeviceInfo;
import com.sydevan.app.utillib.DataObjects.EventObj;
import com.sydevan.app.utillib.DataObjects.PhoneState;
import com.sydevan.app.utillib.ICallbacks;
import com.sydevan.app.utillib.Utils.Global;
import com.sydevan.app.utillib.Utils.LoggerUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CoverageFillinOld {
    /**
     * Scale from degrees to the integer units used for all tile bounds: 5000 units per degree, so
     * a 1/50-degree tile spans 100 units and latitude 45.123 becomes 225615.
     */
    public static int degscale = 5000;
    private static final double DEG_UNIT = 250;


    private Context mContext;
    /**
     * Lifetime of a downloaded tile in hours, 168 in all; coverageImg turns it into 604,800,000
     * ms.
     */
    public static int _expireHours = 7 * 24;
    public static int _fillSamples = 2; // scans with 2 samples or less trigger a fill-in

    // to track the coverage information
    public int _numCovs = 10;
    /**
     * Next ring slot for loadCoverageOverlay to fill; it wraps to 0 after _numCovs - 1.
     */
    public int _covIndex = 0;
    /**
     * Slot i of these parallel arrays describes one tile: pixels (null until its image arrives),
     * expiry in ms, layer name, bounds in degscale units and request time.
     */
    public int _covs[][] = new int[_numCovs][];
    public long _covexpire[] = new long[_numCovs];
    public String _covlayers[] = new String[_numCovs];
    public XYRect _covBounds[] = new XYRect[_numCovs];
    /**
     * Snapped 1/50-degree cell that the cache is kept around; coverageOrigin clears all slots once
     * the position is more than half a degree from it.
     */
    public XYRect _covOrigin = null;
    public long _covloads[] = new long[_numCovs];
    public double _covWidth = 0;
    /**
     * Set while checkCoverageMap runs; fillinTriggered records whether needsFillerEvent asked for
     * a fill-in, so that the finally block skips starting the radio log.
     */
    public boolean isFillinChecking = false;
    public boolean fillinTriggered = false;
    public double _covHeight = 0;
    /**
     * Position read by checkCoverageMap and scanCoverage; check writes it before starting the
     * thread, and 0,0 counts as no location.
     */
    public double _latitude = 0;
    public double _longitude = 0;

    private TravelDetector travelDetect = null;
    /**
     * Sample count of the last scanned pixel, or -1 when no cached tile covered the position.
     */
    private int samplecount;
    private ICallbacks owner;
    public static String TAG = "CoverageFillinOld";

    /**
     * Static, so only one check runs at a time across all instances.
     */
    public static Thread coverageFillinThread;

    public CoverageFillinOld(TravelDetector td, ICallbacks c) {
        travelDetect = td;
        owner = c;
        mContext =  owner.getContext();
    }

    public void check(double latitude, double longitude, EventObj event) {


        // A new thread starts only when none exists or the previous one has finished.
        if (coverageFillinThread == null || !coverageFillinThread.isAlive()) {

            _latitude = latitude;
            _longitude = longitude;
            coverageFillinThread = new Thread(new Runnable() {
                public void run() {

                    checkCoverageMap();

                }
            }, "coverageFillinThread");
            coverageFillinThread.start();
        } else {
            // While a check is running, this call is dropped; the running check keeps the field.
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "CoverageFillin", "Check", "failed to start coverage thread");
        }
    }

    //Deciding if fill-in is needed
    public int checkCoverageMap() {

        // Returns -1 for no location, an exception or no cached tile; 0 when the fill-in was
        // reported without a map lookup; otherwise the slot index used.
        int retVal = -1;

        try {

            isFillinChecking = true;
            fillinTriggered = false;
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "CoverageFillin", "checkCoverageMap", "latitude,longitude=" + _latitude + "," + _longitude);

            // no location, nothing to check
            if (_latitude == 0 && _longitude == 0) {
                return -1;
            }

            // in No-service state, it makes sense to check for coverage
            int lastservicestate = owner.getLastServiceState();
            // getDataState is checked so that a suspended data connection does not count as no
            // service.
            int datastatus = ((TelephonyManager)owner.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDataState();
            if ((lastservicestate == ServiceState.STATE_OUT_OF_SERVICE || lastservicestate == ServiceState.STATE_EMERGENCY_ONLY)
                    && datastatus != TelephonyManager.DATA_SUSPENDED && !owner.isOnline()) {
                travelDetect.triggerFillinEvent(true);
                return 0;
            }

            if (travelDetect.getUsageLimits().getUsageProfile() > 2) {
                // not checking coverage if profile level is higher than 2
                travelDetect.triggerFillinEvent(true);
                return 0;
            }

            // First check our local copy to see if we have the coverage data
            int covindex = scanCoverage();
            // On a miss the tile is downloaded synchronously on this thread; coverageImg then
            // scans again and may already report the fill-in, while retVal stays -1.
            if (covindex == -1 && (_latitude != 0 || _longitude != 0)) {
                if (owner.isOnline()) {
                    coverageOrigin(_latitude, _longitude, owner.getContext());
                } else {
                    LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "CoverageFillin", "CheckCoverageMap", "network offline, skipping coverage");
                }
            } else if (covindex >= 0) {
                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, "CoverageFillin", "CheckCoverageMap", "using cached tile, lat=" + _latitude + " lng=" + _longitude);
                // this call will send the Fillin
                needsFillerEvent(covindex);
            }
            retVal = covindex;
        } catch (Exception e) {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, "CoverageFillin", "CheckCoverageMap", "exception", e);
        } finally {
            isFillinChecking = false;
            if (!fillinTriggered) {
                // Runs on every path, including the early returns and exceptions, unless a fill-in
                // was reported.
                owner.startRadioLog(false, null, 0);
            }
        }
        return retVal;
    }

    public void setFillSamples(int numSamples) {
        _fillSamples = numSamples;
    }

    /**
     * Truncates the position to degscale units and looks for a slot whose bounds contain it, lower
     * edges included and upper edges excluded; returns that slot, or -1 with samplecount reset.
     */
    public int scanCoverage() {

        int latitude = (int) (_latitude * degscale);
        int longitude = (int) (_longitude * degscale);

        int[] covpixels = null;
        int index = 0;
        String currentLayer = getLayer();
        for (index = 0; index < _numCovs; index++) {
            // location within the bounds of a loaded, unexpired tile of the current layer
            if (_covs[index] != null && _covBounds[index] != null && _covexpire[index] > System.currentTimeMillis()
                    && _covlayers[index].equals(currentLayer)
                    && longitude >= _covBounds[index].x && longitude < _covBounds[index].X2()
                    && latitude >= _covBounds[index].y && latitude < _covBounds[index].Y2()) {
                covpixels = _covs[index];
                break;
            }
        }

        // if no tile covers this location, the caller requests the coverage again
        if (covpixels != null) {
            // Offsets inside the tile: for bounds x = -370000 and longitude -73.9874 (unit
            // -369937), x is 63.
            int x = longitude - _covBounds[index].x;
            int y = latitude - _covBounds[index].y;
            // Tile images are taken to be 100 pixels square, one pixel per degscale unit.
            int width = degscale / 50;
            // image rows run from north to south
            scanCoveragePixel(x, width - y - 1, width, covpixels);

            return index;
        }
        samplecount = -1;
        return -1;
    }

    /**
     * Reads the pixel at row y and column x, so the array must hold at least width * width
     * entries.
     */
    private void scanCoveragePixel(int x, int y, int width, int[] covpixels) {

        // the low byte of the pixel holds the sample count
        samplecount = covpixels[y * width + x] & 255;
        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "ScanCoveragePixels", " samplecount=" + samplecount);
    }

    /**
     * Averages the 3x3 neighbourhood around linear index x in a size-by-size image, using only
     * pixels with alpha above 100 and averaging each ARGB channel apart; returns 0 when none
     * qualify. For size 100 and x 205 the centre is column 5, row 2, and neighbours outside the
     * image are skipped.
     */
    private static int avgCovPixel(int x, int size, int[] covpixels) {
        int base_x = x % size;
        int base_y = x / size;
        int covcount = 0;
        long r = 0, g = 0, b = 0, alpha = 0;
        for (int i = 0; i < 9; i++) {
            int newx = (base_x + (i % 3) - 1);
            int newy = base_y + (i / 3) - 1;
            if (newx >= 0 && newy >= 0 && newx < size && newy < size) {
                int pos = newx + newy * size;
                if (((covpixels[pos] >> 24) & 255) > 100) {
                    alpha += (covpixels[pos] >> 24) & 255;
                    r += (covpixels[pos] >> 16) & 255;
                    g += (covpixels[pos] >> 8) & 255;
                    b += covpixels[pos] & 255;
                    covcount++;
                }
            }
        }
        if (covcount > 0) {
            return ((int) (alpha / covcount) << 24) + ((int) (r / covcount) << 16) + ((int) (g / covcount) << 8) + (int) (b / covcount);
        }
        return 0;
    }

    /**
     * Does nothing until coverageOrigin has set _covOrigin.
     */
    public void coverageOverlay(double latitude, double longitude, Context c) {
        if (_covOrigin == null) {
            return;
        }

        // snap to the 1/50 degree grid
        double rlong = Math.floor(longitude * 50.0) / 50.0;
        double rlat = Math.floor(latitude * 50.0) / 50.0;
        XYRect newBounds = new XYRect((int) Math.round(rlong * degscale),
                (int) Math.round(rlat * degscale),
                (int) (_covWidth * degscale),
                (int) (_covHeight * degscale));

        loadCoverageOverlay(newBounds, 1, c);
    }

    private String getLayer() {
        // These layer names go into the query string unchanged, which is why the space is already
        // written as %20.
        return PhoneState.getNetworkType(mContext) == TelephonyManager.NETWORK_TYPE_LTE ? "lte%20signal" : "3g%20signal";
    }

    /**
     * Converts the bounds back to degrees, picks a slot, records the pending tile there and
     * requests the image; covindex ties the response to that slot.
     */
    private void loadCoverageOverlay(XYRect newbounds, int imgsize, Context c) {
        double minlat = (double) newbounds.y / degscale;
        double maxlat = (double) newbounds.Y2() / degscale;
        double minlong = (double) newbounds.x / degscale;
        double maxlong = (double) newbounds.X2() / degscale;


        String currentLayer = getLayer();

        // find an empty or expired index, otherwise reuse the next one
        for (int k = 0; k < _numCovs; k++) {
            // Starting from _covIndex, takes the first slot that is empty or expired; if none is
            // found, _covIndex stays and its tile is overwritten.
            if (_covBounds[(_covIndex + k) % _numCovs] == null || _covexpire[(_covIndex + k) % _numCovs] < System.currentTimeMillis()) {
                _covIndex = (_covIndex + k) % _numCovs;
                break;
            }
        }
        // determine which index we are going to populate
        int covindex = _covIndex;
        // The server receives the slot index plus 100 as idx.
        int requestIndex = covindex + 100;
        TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String carriername = manager.getNetworkOperatorName();
        int mcc = 0, mnc = 0;
        // The operator string is the three-digit MCC followed by the MNC; shorter strings leave
        // both at 0. Integer.parseInt throws on non-digits, and checkCoverageMap catches and logs
        // that.
        if (manager.getNetworkOperator() != null && manager.getNetworkOperator().length() >= 4) {
            String mccs = manager.getNetworkOperator().substring(0, 3);
            String mncs = manager.getNetworkOperator().substring(3);
            mncs = DeviceInfo.fixMNC(mncs);
            mcc = Integer.parseInt(mccs);
            mnc = Integer.parseInt(mncs);
        }
        // Network type is sent as 3 for CDMA phones and 2 otherwise.
        int tech = (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) ? 3 : 2;
        String urlstring = "lat0=" + minlat + "&lng0=" + minlong + "&lat1=" + maxlat + "&lng1=" + maxlong + "&ver=2&idx=" + requestIndex;
        urlstring += "&layer1=" + currentLayer;
        urlstring += "&carname=" + Uri.encode(carriername) + "&mcc=" + mcc + "&mnc=" + mnc + "&ntype=" + tech;
        // The carrier name is encoded; of the rest only spaces are. The layer name already
        // carries %20.
        urlstring = urlstring.replace(" ", "%20");

        String message = "loading overlay " + urlstring;
        // Pixels stay null until coverageImg stores them, so scanCoverage ignores this slot while
        // the download runs.
        _covs[_covIndex] = null;
        _covBounds[_covIndex] = newbounds;
        _covlayers[_covIndex] = currentLayer;
        _covloads[_covIndex] = System.currentTimeMillis();
        // The next slot, if it holds a loaded tile, is emptied so that the following load picks it
        // first.
        _covIndex++;
        if (_covIndex >= _numCovs) {
            _covIndex = 0;
        }
        // clear the next index
        if (_covs[_covIndex] != null) {
            _covs[_covIndex] = null;
            _covBounds[_covIndex] = null;
            _covlayers[_covIndex] = "";
        }

        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "LoadCoverageOverlay", message);

        // request the coverage and tie it to the index
        RequestCoverage(urlstring, covindex, c);
    }

    /**
     * Blocks the calling thread until the image is handled or three attempts have failed.
     */
    public void RequestCoverage(String url, int index, Context c) {
        sendServerMessage("CoverageImg.aspx", url, index, c);
    }

    public void coverageOrigin(double latitude, double longitude, Context c) {
        // degscale / 2 is 2500 units, half a degree; moving farther than that from the origin on
        // either axis drops every cached tile.
        if (_covOrigin == null || (Math.abs(degscale * latitude - _covOrigin.y) > degscale / 2 || Math.abs(degscale * longitude - _covOrigin.x) > degscale / 2)) {
            clearCoverage();
        }

        if (_covOrigin == null) {
            // The origin spans one 0.02-degree cell, snapped the same way as in coverageOverlay.
            _covWidth = 0.02;
            _covHeight = 0.02;
            double rlong = Math.floor(longitude * 50.0) / 50.0;
            double rlat = Math.floor(latitude * 50.0) / 50.0;

            _covOrigin = new XYRect(0, 0, 0, 0);


            _covOrigin.set((int) Math.round(rlong * degscale), (int) Math.round(rlat * degscale), (int) Math.round(_covWidth * degscale), (int) Math.round(_covHeight * degscale));
        }
        coverageOverlay(latitude, longitude, c);
    }

    /**
     * Empties every slot and the origin; _covexpire and _covloads keep their values, which
     * scanCoverage ignores because pixels and bounds are null.
     */
    private void clearCoverage() {
        for (int i = 0; i < _numCovs; i++) {
            if (_covs[i] != null) {
                _covs[i] = null;
            }
            _covBounds[i] = null;
            _covlayers[i] = "";
        }
        _covIndex = 0;
        _covOrigin = null;
    }

    public void needsFillerEvent(int covindex) {
        // With the default _fillSamples of 2, counts 0, 1 and 2 report a fill-in and 3 or more do
        // not; -1, meaning no tile, reports false.
        if (samplecount <= _fillSamples && samplecount != -1) {
            travelDetect.triggerFillinEvent(true);
            fillinTriggered = true;
            // Cuts the tile's remaining life to 15 minutes so that the area is downloaded again
            // soon after a fill-in; a tile that already expires sooner keeps its time.
            if (_covexpire[covindex] - 15 * 60 * 1000 > System.currentTimeMillis()) {
                _covexpire[covindex] = System.currentTimeMillis() + 15 * 60 * 1000;
            }
        } else {
            travelDetect.triggerFillinEvent(false);
        }
    }

    /**
     * Called when the coverage map from the server comes back
     */
    public void coverageImg(Bitmap b, int index, Context c) {
        // An image for a slot whose bounds were cleared in the meantime is dropped, and that
        // bitmap is not recycled.
        if (_covBounds[index] != null) {
            int imgarray[] = new int[b.getWidth() * b.getHeight()];

            try {
                // If getPixels fails, the slot keeps an all-zero array, and its pixels then read
                // as zero samples.
                b.getPixels(imgarray, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            } catch (Exception e) {
            }
            b.recycle();
            _covs[index] = imgarray;
            // 168 * 3600 * 1000 = 604,800,000, which still fits in an int.
            _covexpire[index] = System.currentTimeMillis() + _expireHours * 3600 * 1000;
            _covloads[index] = 0;
            // lets scan for the current location
            if (_latitude != 0 || _longitude != 0) {
                int covindex = scanCoverage();
                if (covindex >= 0) {
                    needsFillerEvent(covindex);
                }
            }
        }
    }

    //Sending server message, retried up to 3 times until one succeeds
    private void sendServerMessage(String strAction, String strUrl, int index, Context c) {
        int iRetryCount = 0;

        // A successful download breaks out of the loop; any exception, including one thrown inside
        // coverageImg, is logged and counts as one of the three attempts.
        while (iRetryCount < 3) {
            InputStream is = null;
            try {
                // Global.getApiUrl supplies the server base, strAction is the page and strUrl the
                // query string.
                String strNewUrl = Global.getApiUrl(c) + "/" + strAction + "?" + strUrl;
                URL url = new URL(strNewUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();

                is = conn.getInputStream();
                Bitmap b = BitmapFactory.decodeStream(is);
                coverageImg(b, index, c);
                break;
            } catch (Exception ex) {
                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "sendServerMessage", "Exception", ex);
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
            }
            iRetryCount++;
        }
    }

    /**
     * Absolute difference of two ints.
     */
    public static int dif(int a, int b) {
        if (a > b)
            return a - b;
        else
            return b - a;

    }

    // data structures
    class XYRect {
        /**
         * Rectangle in degscale units whose x,y corner holds the minimum longitude and latitude.
         */
        public int x = 0;
        public int y = 0;
        public int height = 0;
        public int width = 0;

        public XYRect(int x, int y, int width, int height) {
            set(x, y, width, height);
        }

        /**
         * The fields are assigned before the check, so a rejected call still leaves the new values
         * in place.
         */
        public void set(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.height = height;
            this.width = width;
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("negative width or height");
            }

        }

        public int X2() {
            return x + width;
        }

        public int Y2() {
            return y + height;
        }

        /**
         * Excludes every edge, unlike scanCoverage, which includes the lower ones.
         */
        public boolean contains(int posx, int posy) {
            return posx > x && posx < X2() && posy > y && posy < Y2();
        }

        public boolean contains(Point p) {
            return contains(p.x, p.y);
        }

        public String toString() {
            return "x1=" + x + ", y1=" + y + " x2=" + X2() + " y2=" + Y2();
        }
    }


}
