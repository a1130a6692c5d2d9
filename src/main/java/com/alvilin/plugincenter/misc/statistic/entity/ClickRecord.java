package com.alvilin.plugincenter.misc.statistic.entity;

import java.util.Map;

import org.json.JSONObject;

/**
 * One click event is one record, already ended: session_id becomes the id, session_type the type,
 * time_stamp the date_time, and every other field is copied.
 */
public class ClickRecord extends RecordEntity {

	private String mId;
	private JSONObject mRecordResult;

	public ClickRecord() {
		super();
		mRecordResult = new JSONObject();
	}

	@Override
	public void onSessionEvent(Map<String, Object> event) {
		try {
			mId = removeStringFromMap(KEY_SESSION_ID, event);
			mRecordResult.put(KEY_TYPE, removeStringFromMap(KEY_SESSION_TYPE, event));
			mRecordResult.put(KEY_DATE_TIME, removeLongFromMap(KEY_TIME_STAMP, event));
			addFieldToRecord(mRecordResult, event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String record2String() {
		return mRecordResult.toString();
	}

	@Override
	public boolean isValid() {
		return !isEmptyString(mId);
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public int getState() {
		return STATE_END;
	}
}
