/*
 * Keeps location, signal strength and base station rows in SQLite and offers URI-based insert,
 * query, delete and type lookup, like a content provider but as a plain class. A static UriMatcher
 * maps each URI to a UriMatch entry, whose Table supplies the table name and MIME types. Every
 * data method resolves its URI this way and then runs against the helper's database. The helper
 * builds the three tables on first open and drops and rebuilds them when the version changes.
 * getDistanceTravelled and pruneDB work directly on the locations table and the timestamp columns.
 */
package com.sydevan.app.utillib.ContentProvider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sydevan.app.utillib.Utils.DeviceInfoOld;
import com.sydevan.app.utillib.Utils.LoggerUtil;

public class Provider {
	
	private static final String TAG = Provider.class.getSimpleName();

	/** database name */
	private static final String DATABASE_NAME =  null;

	/** database version */
	private static final int DATABASE_VERSION = 9;

	// Get a matcher object
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Each UriMatch entry registers its path and code under one fixed authority, so match()
		// returns that entry's code, or NO_MATCH for any other URI.
		for (final UriMatch table : UriMatch.values())
			uriMatcher.addURI("com.sydevan.app.mmcutility.ContentProvider.Tables", table.Path, table.Code);		
	}
	
	private DatabaseHelper databaseHelper;
	private int phoneType = 0;
	
	/**
	 * The database itself opens lazily, on the first getWritableDatabase or getReadableDatabase
	 * call.
	 */
	public Provider(final Context context) {
		phoneType = DeviceInfoOld.getPhoneType(context);
		databaseHelper = new DatabaseHelper(context);
	}

	/**
	 * Collection URIs get the table's ContentType and single-row ID URIs get its ContentItemType;
	 * any other matched entry falls to the default branch and throws.
	 */
	public String getType(final Uri uri) {
		final UriMatch type = UriMatch.get(uriMatcher.match(uri));

		switch (type) {
		case LOCATIONS:
		case BASE_STATIONS:
		case SIGNAL_STRENGTHS:
			return type.Table.ContentType;
		case LOCATION_ID:
		case BASE_STATION_ID:
		case SIGNAL_STRENGTH_ID:
			return type.Table.ContentItemType;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Failures never reach the caller: a row ID of zero or less, including the -1 that
	 * SQLiteDatabase.insert returns on error, is logged, as is any exception, and the method
	 * returns normally.
	 */
	public void insert(final Uri uri, ContentValues values) {
		final int type = uriMatcher.match(uri);
		if(type == UriMatcher.NO_MATCH){
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// Make a copy
		if (values != null)
				values = new ContentValues(values);
		else
			values = new ContentValues();
				
		final UriMatch mappedType = UriMatch.get(type);
		
		try{
			final SQLiteDatabase db = databaseHelper.getWritableDatabase();
			
			long rowID = db.insert(mappedType.Table.Name, null, values);
	
			// After a caught exception, control also falls through to the failure log below, so
			// one failed insert writes two log entries.
			if (rowID > 0) 
				return;
		} catch (Exception e){
			LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "Exception inserting row into ", uri.toString(), e);
		}
		
		LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "Failed to insert row into ", uri.toString()+ " value: " + values.toString());
	}
	
	
	/**
	 * Unlike insert and delete, this does not check the URI for NO_MATCH before using its table.
	 */
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		
		// Construct a new query builder
		final SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		
		// Get the link between uri's and database tables
		final UriMatch uriMatch = UriMatch.get(uriMatcher.match(uri));	
		
		// With no projection map, the projection column names go to SQL as given.
		sqlBuilder.setProjectionMap(null);
				
		sqlBuilder.setTables(uriMatch.Table.Name);

		// Get the database and run the query
		final SQLiteDatabase db = databaseHelper.getReadableDatabase();

		// No GROUP BY or HAVING is applied, and the caller must close the returned cursor.
		return sqlBuilder.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);
	}
	
	/**
	 * Returns the number of rows removed, or -1 when the URI is unknown or the delete throws; a
	 * null where clause removes every row, as SQLiteDatabase.delete does.
	 */
	public int delete(Uri uri, String where, String[] whereArgs)
	{
			
			int type = uriMatcher.match(uri);
			if( type == UriMatcher.NO_MATCH)
			{
				LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "Unknown URI", "uri");				
				return -1; // No match - set result and exit
			}
			
			// Get the link between uri's and database tables
			final UriMatch uriMatch = UriMatch.get(uriMatcher.match(uri));
		
			int results = 0;
			
			try{
				// Get the database and run the query
				SQLiteDatabase db = databaseHelper.getWritableDatabase();
				results = db.delete(uriMatch.Table.Name, where, whereArgs);
			}
			catch(Exception e)
			{
				LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "Exception deleting ", uri.toString(), e);
				return -1;
			}
				
			return results;
	}


	
	
	/**
	 * Get the distance travelled over a specific time period
	 * @param seconds length of the period, ending now
	 * @return straight-line distance in metres between the first and last accurate location in the period
	 */
	public double getDistanceTravelled(int seconds){
		// Only fixes with accuracy of 50 or less count, and both time bounds are exclusive epoch
		// milliseconds, so seconds = 60 keeps rows stamped within the last 60000 ms.
		String maxAccuracy = String.valueOf(50.0F);
		String startTime = Long.valueOf(System.currentTimeMillis() - (seconds * 1000)).toString();
		String endTime = Long.valueOf(System.currentTimeMillis()).toString();
		
		// Now first get the locations table
    	String sqlLocation = "select " + 
    	"latitude" + ", " + 
    	"longitude" + " " +
    	"from " + "locations" + " " +
    	"where " +
    	"accuracy" + " <= " + maxAccuracy + " and " +
    	"timestamp" + " > " + startTime + " and " +
    	"timestamp" + " < " + endTime + " " +
    	"order by " + "timestamp" + " asc";
    	
    	
    	final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		
		final Cursor c = db.rawQuery(sqlLocation, null);
		if (c != null) {
    		try {
    			final int latitudeColumnInd = c.getColumnIndexOrThrow("latitude");
    			final int longitudeColumnInd = c.getColumnIndexOrThrow("longitude");
    			
    			// Only the earliest and latest matching rows are used, so the result is the
    			// straight line between them, not the length of the path; with no rows the method
    			// returns 0.
    			final boolean hasValidEntry = c.moveToFirst();
    			if (hasValidEntry){
    				double prevLatitude = c.getDouble(latitudeColumnInd);
    				double prevLongitude = c.getDouble(longitudeColumnInd);
    				
    				c.moveToLast();
    				double currLatitude = c.getDouble(latitudeColumnInd);
    				double currLongitude = c.getDouble(longitudeColumnInd);
    				
    			    double	latDistance = prevLatitude - currLatitude;
    			    double	lngDistance = prevLongitude - currLongitude;
    			    
    			    // Metres per degree of longitude at this latitude (half the earth's circumference / 180)
    			    double lngMetresPerDegree = (20015086.79602057 * Math.cos((Math.PI * prevLatitude) / 180)) / 180;
    			    
    			    // Worked example: 0.01 degrees of latitude gives 0.01 * 20015086.8 / 180,
    			    // about 1112 m. At latitude 60 the cosine is 0.5, so 0.01 degrees of longitude
    			    // is about 556 m, and sqrt(1112² + 556²) is about 1243 m.
    			    double latDist =  (latDistance * 20015086.79602057 / 180);
    			    double lngDist = (lngDistance * lngMetresPerDegree);
    			    // This flat approximation scales longitude by the start latitude only and
    			    // suits short distances.
    			    double distance = Math.sqrt((latDist * latDist) + (lngDist * lngDist));
    			
    			    return distance;
    			}
    				
			} catch (Exception e) {
				// Any exception, such as a missing column, is logged, and the method then returns
				// 0.
				LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "getDistanceTravelled", "Exception", e);
			} finally {
				// This runs on every path, including the early return, so the cursor is always
				// closed.
				c.close();
			}
		}
		return 0;
	}
	
	
	/**
	 * Prune the database so it doesn't just keep growing
	 */
	public void pruneDB(){

		// Get the database and run the query
		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		try{
			final long now = System.currentTimeMillis();
			
			// Remove all entries that are older than 4 hours
			long ts = now - (4 * 60 * 60 * 1000);
	
			// Each table is pruned by its own timestamp column, and only SQLiteException is
			// caught, so a failure on one table skips the deletes after it.
			db.delete(TablesEnum.LOCATIONS.Name, "timestamp" + "< ?", new String[]{ String.valueOf(ts)});
			db.delete(TablesEnum.SIGNAL_STRENGTHS.Name, "timestamp" + "< ?", new String[]{String.valueOf(ts)});
			db.delete(TablesEnum.BASE_STATIONS.Name, "timestamp" + "< ?", new String[]{String.valueOf(ts)});

		}catch(SQLiteException e){
			LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "pruneDB", "Prunning the db failed", e);
		}
	}
	
	
	/** Create an helper database */
	private class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * SQLiteOpenHelper calls onCreate for a new database and onUpgrade when DATABASE_VERSION
		 * is above the stored version.
		 */
		DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// Every signal strength column is INTEGER, with _id as the row key.
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER);",
					TablesEnum.SIGNAL_STRENGTHS.Name, "_id", "timestamp", 
					"signal", 
					"eci0",
					"snr",
					"ber",
					"rscp",
					"sig2G",
					"lteRssi",
					"lteRsrp",
					"lteRsrq",
					"lteSnr",
					"lteCqi",
					"bars",
					"ecn0",
					"wifisig",
					
					"coverage",
					"eventId"));
			
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s STRING, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER);",
					TablesEnum.BASE_STATIONS.Name, "_id", "timestamp", 
					"netType", 
					"bsLow", 
					"bsMid", 
					"bsHigh",
					"bsCode",
					"bsChan",
					"bsBand",
					
					"eventId"));
			// Coordinates and accuracy are REAL; getDistanceTravelled reads them with getDouble
			// and compares accuracy against 50.0.
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s REAL, %s REAL, %s REAL, %s REAL, %s REAL, %s REAL, %s INTEGER, %s TEXT, %s INTEGER);",
					TablesEnum.LOCATIONS.Name, "_id", "timestamp", "altitude", "accuracy",
					"bearing", "latitude", "longitude", 
					"speed", "satellites", "provider", "eventId"));

		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	    	// Recreate all tables when the version increases
	    	if(newVersion > oldVersion){

				// Every table listed in TablesEnum is dropped, so all rows are lost before
				// onCreate rebuilds the schema.
				for (final TablesEnum table : TablesEnum.values())
					db.execSQL("DROP TABLE IF EXISTS " + table.Name);	
	    		onCreate(db);
	    	}
		}

	}
}
