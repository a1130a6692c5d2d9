/*
 * Builds the JSON record of one hot-push viewing session from a stream of event maps. A start
 * event stores the start time and session type and copies its remaining fields. Pause and continue
 * events are paired through a pending pause to add up paused time. An end event closes any open
 * pause, writes the duration less the paused time and sets the state to END, after which later
 * events are ignored.
 */
package com.alvilin.plugincenter.misc.statistic.entity;

import android.text.TextUtils;

import com.alvilin.plugincenter.misc.statistic.LogUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TvHotPushRecord extends RecordEntity {
	
	private static final String TAG = "TvHotPushRecord";
	private static final String STAT_ID = "55b748fca310bd8c1300519e";
	private String mId;
	private long mStartTime;
	private long mPauseDuration;
	private int mStateCode;
	/**
	 * The pending pause event, or null when not paused; only a pause is ever stored here.
	 */
	private Map<String, Object> mIndexEvent;
	private JSONObject mRecordResult;
	
	public TvHotPushRecord() {
		super();
		mPauseDuration = 0L;
		mStateCode = STATE_LIVE;
		mRecordResult = new JSONObject();
		try {
			mRecordResult.put(KEY_STAT_ID, STAT_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSessionEvent(Map<String, Object> event) {
		try {
            // Only LIVE accepts events. An event with no type copies its fields and drops the
            // state to DEFAULT, after which nothing more is accepted, and an unknown type is
            // ignored.
            if (mStateCode == STATE_LIVE) {
            	String type = removeStringFromMap(KEY_SESSION_TYPE, event);
            	String action = optStringFromMap(KEY_EVENT_TYPE, event);
            	// Every accepted event overwrites mId, so an event without a session id sets it to
            	// "" and makes isValid false.
            	mId = removeStringFromMap(KEY_SESSION_ID, event);
            	LogUtil.i(TAG, action + " event:" + event);
            	if (TextUtils.isEmpty(action)) {
            		mStateCode = STATE_DEFAULT;
            		addFieldToRecord(mRecordResult, event);
            	} else if (EVENT_SESSION_START.equalsIgnoreCase(action)) {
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
		// The timestamp is removed so it is not copied twice; a missing one gives -1, and then
		// updateDuration writes no duration.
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
			// A second pause while already paused is ignored, so paused time counts from the first
			// pause.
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
				// E.g. a pause at 10000 and a continue at 13000 add 3000. A missing timestamp
				// reads as -1, and a non-positive gap adds nothing. A continue with no pending
				// pause does nothing.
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
			// E.g. start 1000, end 61000 and 3000 paused give 57000. Paused time that is not below
			// the raw span is not subtracted, and the duration is written only when positive.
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
