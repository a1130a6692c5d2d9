package com.alvilin.plugincenter.misc.statistic.entity;

import com.alvilin.plugincenter.misc.statistic.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The session bookkeeping shared by live TV and video play records: play URL, decoders, load
 * time, time to the first frame, stucks, pauses, errors and the duration watched so far. Events
 * are handled only while the state is LIVE.
 */
public abstract class PlayRecord extends RecordEntity {

	protected String mId;
	protected JSONObject mRecordResult;
	private int mStateCode;
	private long mStartTime;
	private long mLoadStartTime;
	private long mPauseStartTime;
	private long mPauseDuration;
	private long mStuckStartTime;
	private List<Integer> mDecoderList;

	public PlayRecord() {
		super();
		mStateCode = STATE_LIVE;
		mPauseStartTime = -1l;
		mStuckStartTime = -1l;
		mDecoderList = new ArrayList<Integer>();
		mRecordResult = new JSONObject();
	}

	@Override
	public void onSessionEvent(Map<String, Object> event) {
		try {
			if (mStateCode == STATE_LIVE) {
				String type = removeStringFromMap(KEY_SESSION_TYPE, event);
				String action = removeStringFromMap(KEY_EVENT_TYPE, event);
				mId = removeStringFromMap(KEY_SESSION_ID, event);
				long time = removeLongFromMap(KEY_TIME_STAMP, event);
				LogUtil.i(TAG, action + " event:" + event);
				// A stuck lasts until the next event of another type.
				if (EVENT_STUCK_START.equalsIgnoreCase(action)) {
					if (mStuckStartTime < 0) {
						mStuckStartTime = time;
					}
				} else if (mStuckStartTime >= 0) {
					onStuckEnd(time);
				}

				if (EVENT_SESSION_START.equalsIgnoreCase(action)) {
					mStartTime = time;
					mRecordResult.put(KEY_DATE_TIME, mStartTime);
					mRecordResult.put(KEY_TYPE, type);
					addFieldToRecord(mRecordResult, event);
				} else if (EVENT_SET_PLAY_URL.equalsIgnoreCase(action)
						|| EVENT_CHANGE_SOURCE.equalsIgnoreCase(action)) {
					mRecordResult.put(KEY_REAL_PLAY_URL, optStringFromMap(KEY_REAL_PLAY_URL, event));
				} else if (EVENT_CHANGE_DECODER.equalsIgnoreCase(action)) {
					mDecoderList.add(optIntegerFromMap(KEY_DECODER, event));
					mRecordResult.put(KEY_DECODER, decoderList2String(mDecoderList));
				} else if (EVENT_LOAD_START.equalsIgnoreCase(action)) {
					mLoadStartTime = time;
				} else if (EVENT_LOAD_END.equalsIgnoreCase(action)) {
					mRecordResult.put(KEY_LOAD_DURATION, time - mLoadStartTime);
					mRecordResult.put(KEY_LOAD_RESULT, event.get(KEY_LOAD_RESULT));
				} else if (EVENT_PREPARED.equalsIgnoreCase(action)) {
					mRecordResult.put(KEY_PLAY_START, time - mStartTime);
				} else if (EVENT_PAUSE.equalsIgnoreCase(action)) {
					// Repeated pauses keep the first one as the start of the gap.
					if (mPauseStartTime < 0) {
						mPauseStartTime = time;
					}
				} else if (EVENT_CONTINUE.equalsIgnoreCase(action)) {
					onPauseEnd(time);
				} else if (EVENT_PLAY_ERROR.equalsIgnoreCase(action)) {
					int errorCode = optIntegerFromMap(KEY_ERROR_CODE, event);
					mRecordResult.put(KEY_ERROR_CODE, errorCode);
					if (errorCode != ERROR_CODE_NORMAL) {
						onPlayError(event, time);
					}
				} else if (EVENT_SESSION_END.equalsIgnoreCase(action)) {
					onPauseEnd(time);
					mStateCode = STATE_END;
				}
				for (String key : new String[] { KEY_PROGRAM_DURATION, KEY_PLAYBACK_START, KEY_PLAYBACK_END }) {
					if (event.containsKey(key)) {
						mRecordResult.put(key, event.get(key));
					}
				}
				updateDuration(time);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called for a play_error whose error_code is not ERROR_CODE_NORMAL, with the error event and
	 * its time_stamp.
	 */
	protected void onPlayError(Map<String, Object> event, long time) throws Exception {
	}

	private void onStuckEnd(long time) throws Exception {
		long duration = time - mStuckStartTime;
		if (duration >= STUCK_VALID_DURATION) {
			JSONObject stuck = new JSONObject();
			stuck.put(KEY_STUCK_START, mStuckStartTime);
			stuck.put(KEY_STUCK_DURATION, duration);
			JSONArray stuckInfo = mRecordResult.optJSONArray(KEY_STUCK_INFO);
			if (stuckInfo == null) {
				stuckInfo = new JSONArray();
				mRecordResult.put(KEY_STUCK_INFO, stuckInfo);
			}
			stuckInfo.put(stuck);
		}
		mStuckStartTime = -1l;
	}

	private void onPauseEnd(long time) {
		if (mPauseStartTime >= 0) {
			long duration = time - mPauseStartTime;
			if (duration > 0) {
				mPauseDuration += duration;
			}
			mPauseStartTime = -1l;
		}
	}

	/**
	 * Elapsed time less the paused time, which is left in when it is not smaller than the elapsed
	 * time.
	 */
	private void updateDuration(long time) throws Exception {
		if (mStartTime > 0) {
			long duration = time - mStartTime;
			if (mPauseDuration > 0 && duration > mPauseDuration) {
				duration -= mPauseDuration;
			}
			if (duration > 0) {
				mRecordResult.put(KEY_DURATION, duration);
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
}
