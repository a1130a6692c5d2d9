/*
 * Reads and writes id and content rows in any named table, through one lazily built instance that
 * holds the shared StatisticDBHelpler. Writes replace a row that clashes on a unique constraint,
 * so saving a record again updates it in place. Each method catches its own exceptions and prints
 * them. A failed read returns the rows collected so far, single writes and deletes fail without
 * telling the caller, and deleteRecords returns -1.
 */
package com.alvilin.plugincenter.misc.statistic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvilin.plugincenter.misc.statistic.entity.RecordEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the rows of the tables in StatisticDBHelpler.
 */
public class StatisticIO {

	/**
	 * Built by the first getInstance call; the Context passed to later calls is ignored.
	 */
	private static StatisticIO sInstance;
	private final StatisticDBHelpler mHelper;

	private StatisticIO(Context context) {
		mHelper = StatisticDBHelpler.getInstance(context);
	}

	public static synchronized StatisticIO getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new StatisticIO(context);
		}
		return sInstance;
	}

	/**
	 * Returns each row of the table as an id and content pair, in the order the database gives
	 * them. A missing table or a failed query gives an empty or partial list rather than an
	 * exception.
	 */
	public List<Record> queryRecordsFromTable(String table) {
		List<Record> list = new ArrayList<Record>();
		Cursor cursor = null;
		try {
			cursor = mHelper.getReadableDatabase().query(table, new String[] {
					StatisticDBHelpler.FIELD_ID, StatisticDBHelpler.FIELD_CONTENT }, null, null, null, null, null);
			while (cursor.moveToNext()) {
				list.add(new Record(cursor.getString(0), cursor.getString(1)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	public void addOrUpdateRecord(String table, Record record) {
		addOrUpdateRecord(table, record.mId, record.mContent);
	}

	public void addOrUpdateRecord(String table, RecordEntity record) {
		addOrUpdateRecord(table, record.getId(), record.record2String());
	}

	private void addOrUpdateRecord(String table, String id, String content) {
		try {
			ContentValues values = new ContentValues();
			values.put(StatisticDBHelpler.FIELD_ID, id);
			values.put(StatisticDBHelpler.FIELD_CONTENT, content);
			// With CONFLICT_REPLACE, a row that clashes on a unique constraint is replaced instead
			// of failing the insert.
			mHelper.getWritableDatabase().insertWithOnConflict(table, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteRecord(String id, String table) {
		try {
			mHelper.getWritableDatabase().delete(table, StatisticDBHelpler.FIELD_ID + "=?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns how many rows went, or -1 when the delete failed.
	 */
	public int deleteRecords(List<String> ids, String table) {
		SQLiteDatabase db = null;
		try {
			db = mHelper.getWritableDatabase();
			// All deletes share one transaction. If one fails, endTransaction runs without
			// setTransactionSuccessful, so the deletes already done roll back and -1 is returned.
			db.beginTransaction();
			int count = 0;
			// Counts rows removed, not ids given. For example, ids [a, a] against one row named a
			// gives 1, because the second delete finds nothing.
			for (String id : ids) {
				count += db.delete(table, StatisticDBHelpler.FIELD_ID + "=?", new String[] { id });
			}
			db.setTransactionSuccessful();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			// inTransaction is false when getWritableDatabase or beginTransaction failed before a
			// transaction opened, so endTransaction is only called on one that began.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}

	/**
	 * A null where clause removes every row of the table.
	 */
	public void deleteAllRecordFromTable(String table) {
		try {
			mHelper.getWritableDatabase().delete(table, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
