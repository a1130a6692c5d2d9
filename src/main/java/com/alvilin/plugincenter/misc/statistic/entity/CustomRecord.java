/*
 * Gathers the fields of custom events into one JSON record and keeps the session id, the stat id
 * and a state chosen from the event type; the record counts as valid once both ids are non-empty.
 */
package com.alvilin.plugincenter.misc.statistic.entity;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

public class CustomRecord extends RecordEntity {
	
	private String mId;
	private int mState;
	private String mStatId;
	private JSONObject mResult;
	
	public CustomRecord() {
		super();
		mState = STATE_DEFAULT;
		mResult = new JSONObject();
	}

	@Override
	public void onSessionEvent(Map<String, Object> event) {
		try {
			if (event != null) {
				// The session id is removed so it is not copied into the JSON, while stat id and
				// event type stay in the map and are copied.
				mId = removeStringFromMap(KEY_SESSION_ID, event);
				mStatId = optStringFromMap(KEY_STAT_ID, event);
				String type = optStringFromMap(KEY_EVENT_TYPE, event);
				if (TextUtils.isEmpty(type)) {
					mState = STATE_DEFAULT;
				} else if (EVENT_SESSION_START.equalsIgnoreCase(type)) {
					mState = STATE_LIVE;
				} else if (EVENT_SESSION_END.equalsIgnoreCase(type)) {
					mState = STATE_END;
				} else {
					// Any non-empty type other than start or end, compared ignoring case, gives
					// STATE_TEMP.
					mState = STATE_TEMP;
				}
				addFieldToRecord(mResult, event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String record2String() {
		return mResult.toString();
	}

	@Override
	public boolean isValid() {
		return !(isEmptyString(mId) || isEmptyString(mStatId));
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public int getState() {
		return mState;
	}

}
