package com.alvilin.plugincenter.misc.statistic.database;

/**
 * One row of a statistic table: its id and its JSON content.
 */
public class Record {

	public String mId;
	public String mContent;

	public Record(String id, String content) {
		mId = id;
		mContent = content;
	}
}
