/*
 * Opens one SQLite database of thirteen tables that share one shape: a text id as primary key and
 * a text content column. Callers get one shared helper through getInstance. SQLiteOpenHelper calls
 * onCreate on a fresh install, which builds every table in TABLE_LIST. It calls onUpgrade when the
 * stored schema version is older, which adds only the tables introduced after that version, and
 * downgrades leave the schema as it is.
 */
package com.alvilin.plugincenter.misc.statistic.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatisticDBHelpler extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "statistic.db";

	/**
	 * Column names used by every table; id is the primary key, so no two rows in one table can
	 * share an id.
	 */
	public static final String FIELD_ID = "id";
	public static final String FIELD_CONTENT = "content";

    public static final String TABLE_VIDEO_URL_PARSE = "videoparsedata";
    public static final String TABLE_VIDEO_PLAY = "videoplaydata";
    public static final String TABLE_VIDEO_STUCK = "videostuckdata";
    public static final String TABLE_VIDEO_REAL_TIME = "videorealtimedata";
    public static final String TABLE_TV_PLAY = "tvplaydata";
    public static final String TABLE_TV_REAL_TIME = "tvrealtimedata";
    public static final String TABLE_CLICK_EVENT = "clickdata";
    public static final String TABLE_TEMP = "tempdata";
    public static final String TABLE_CUSTOM_EVENT = "customdata";
    public static final String TABLE_TEMP_CUSTOM = "tempdatacustom";

    public static final String TABLE_TV_PLAY_TEMP = "tvplaydatatemp";
    public static final String TABLE_VIDEO_PLAY_TEMP = "videoplaydatatemp";
    public static final String TABLE_VIDEO_STUCK_TEMP = "videostuckdatatemp";

    /**
     * Only onCreate reads this list, so a table added here also needs a CREATE in a new onUpgrade
     * case, or databases first built at an older version will never get it.
     */
    private static final String[] TABLE_LIST = {
        TABLE_VIDEO_URL_PARSE,
        TABLE_VIDEO_PLAY,
        TABLE_VIDEO_STUCK,
        TABLE_VIDEO_REAL_TIME,
        TABLE_TV_PLAY,
        TABLE_TV_REAL_TIME,
        TABLE_CLICK_EVENT,
        TABLE_TEMP,
        TABLE_CUSTOM_EVENT,
        TABLE_TEMP_CUSTOM,
        TABLE_TV_PLAY_TEMP,
    	TABLE_VIDEO_PLAY_TEMP,
    	TABLE_VIDEO_STUCK_TEMP
    };
    
    /**
     * Built on the first getInstance call and reused after that.
     */
    private static StatisticDBHelpler sInstance;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
     * as oldVersion.
     */
    private static final int DATABASE_VERSION = 5;
    
    private StatisticDBHelpler(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Synchronized so that concurrent first calls build only one helper; the Context of the first
     * call is the one passed on, and later arguments are ignored.
     */
    public static synchronized StatisticDBHelpler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StatisticDBHelpler(context);
        }

        return sInstance;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLE_LIST) {
			// IF NOT EXISTS makes this a no-op for a table that already exists.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					 + table + "("
					 + FIELD_ID      + " TEXT PRIMARY KEY,"
					 + FIELD_CONTENT + " TEXT" + ")");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through, so each one runs its own tables plus those of every later case:
        // oldVersion 2 creates tempdata, then customdata and tempdatacustom, then the three play
        // temp tables. Version 5 or above hits default and changes nothing.
        switch (oldVersion) {
            case 1:
            	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CLICK_EVENT + "("
						 + FIELD_ID      + " TEXT PRIMARY KEY,"
						 + FIELD_CONTENT + " TEXT" + ")");
                // fall through
            case 2:
            	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TEMP + "("
						 + FIELD_ID      + " TEXT PRIMARY KEY,"
						 + FIELD_CONTENT + " TEXT" + ")");
                // fall through
            case 3:
            	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CUSTOM_EVENT + "("
						 + FIELD_ID      + " TEXT PRIMARY KEY,"
						 + FIELD_CONTENT + " TEXT" + ")");
            	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TEMP_CUSTOM + "("
						 + FIELD_ID      + " TEXT PRIMARY KEY,"
						 + FIELD_CONTENT + " TEXT" + ")");
                // fall through
            case 4:
            	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TV_PLAY_TEMP + "("
						 + FIELD_ID      + " TEXT PRIMARY KEY,"
						 + FIELD_CONTENT + " TEXT" + ")");
            	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VIDEO_PLAY_TEMP + "("
						 + FIELD_ID      + " TEXT PRIMARY KEY,"
						 + FIELD_CONTENT + " TEXT" + ")");
            	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VIDEO_STUCK_TEMP + "("
						 + FIELD_ID      + " TEXT PRIMARY KEY,"
						 + FIELD_CONTENT + " TEXT" + ")");
            	break;
			default:
				break;
        }
	}
	
	/**
	 * Left empty so that opening with a lower version keeps the tables and data, where the base
	 * class default would throw.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
