/*
 * Builds the JSON record of one recommended-play session with the same start, pause, continue and
 * end handling as the hot-push record. It has no seeded stat id and no branch for events that
 * carry no type. Events are accepted only while the state is LIVE, and the end event computes the
 * duration and sets END.
 */
package com.alvilin.plugincenter.misc.statistic.entity;

import com.alvilin.plugincenter.misc.statistic.LogUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TvRecommendPlayRecord extends RecordEntity {

	private long mStartTime;
	private long mPauseDuration;
	private int mStateCode;
	private Map<String, Object> mIndexEvent;
	private JSONObject mRecordResult;
	private String mId;

	public TvRecommendPlayRecord() {
		super();
		mPauseDuration = 0l;
		mStateCode = STATE_LIVE;
		mRecordResult = new JSONObject();
	}

	@Override
	public void onSessionEvent(Map<String, Object> event) {
		try {
			if (mStateCode == STATE_LIVE) {
				String type = removeStringFromMap(KEY_SESSION_TYPE, event);
				String action = optStringFromMap(KEY_EVENT_TYPE, event);
				mId = removeStringFromMap(KEY_SESSION_ID, event);
				// TAG is not declared in this class, so the base class value RecordEntity is the
				// log tag.
				LogUtil.i(TAG, action + " event:" + event);
				// An event with no type or an unknown type only updates mId (to "" if it has no
				// session id) and leaves the state LIVE.
				if (EVENT_SESSION_START.equalsIgnoreCase(action)) {
					onEventSessionStart(event, type);
				} else if (EVENT_SESSION_END.equalsIgnoreCase(action)) {
					onEventSessionEnd(event);
				} else if (EVENT_PAUSE.equalsIgnoreCase(action)) {
            		onEventPause(event);
            	} else if (EVENT_CONTINUE.equalsIgnoreCase(action)) {
            		onEventContinue(event);
            	}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void onEventSessionStart(Map<String, Object> event, String type) throws Exception {
		// A missing timestamp yields -1, which keeps updateDuration from writing a duration.
		mStartTime = removeLongFromMap(KEY_TIME_STAMP, event);
		event.remove(KEY_EVENT_TYPE);
		
		mRecordResult.put(KEY_DATE_TIME, mStartTime);
		mRecordResult.put(KEY_TYPE, type);
		addFieldToRecord(mRecordResult, event);
	}
	
	private void onEventSessionEnd(Map<String, Object> event) throws JSONException {
		if (mIndexEvent != null) {
			String action = optStringFromMap(KEY_EVENT_TYPE, mIndexEvent);
			if (EVENT_PAUSE.equalsIgnoreCase(action)) {
				// A pause still open at the end counts up to the end event's timestamp.
				long duration = optLongFromMap(KEY_TIME_STAMP, event) - optLongFromMap(KEY_TIME_STAMP, mIndexEvent);
				if (duration > 0) {
					mPauseDuration += duration;
				}
			}
			mIndexEvent = null;
		}
		updateDuration(event);
		mStateCode = STATE_END;
	}

	private void onEventPause(Map<String, Object> event) throws JSONException {
		if (mIndexEvent != null) {
			String action = optStringFromMap(KEY_EVENT_TYPE, mIndexEvent);
			// Repeated pauses keep the first pause's timestamp.
			if (EVENT_PAUSE.equalsIgnoreCase(action)) {
				return;
			}
		}
		mIndexEvent = event;
	}
	
	private void onEventContinue(Map<String, Object> event) {
		if (mIndexEvent != null) {
			String action = optStringFromMap(KEY_EVENT_TYPE, mIndexEvent);
			if (EVENT_PAUSE.equalsIgnoreCase(action)) {
				// Only positive gaps count, e.g. a pause at 5000 and a continue at 9000 add 4000;
				// the pending pause is cleared either way.
				long duration = optLongFromMap(KEY_TIME_STAMP, event) - optLongFromMap(KEY_TIME_STAMP, mIndexEvent);
				if (duration > 0) {
					mPauseDuration += duration;
				}
				mIndexEvent = null;
			}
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
		return mStateCode;
	}
	
	private void updateDuration(Map<String, Object> event) {
		try {
			// E.g. start 2000, end 32000 and 4000 paused give 26000; paused time at or above the
			// raw span is not subtracted.
			if (mStartTime > 0) {
				long duration = optLongFromMap(KEY_TIME_STAMP, event) - mStartTime;
				if (mPauseDuration > 0 && duration > mPauseDuration) {
					duration -= mPauseDuration;
				}
				if (duration > 0) {
					mRecordResult.put(KEY_DURATION, duration);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
