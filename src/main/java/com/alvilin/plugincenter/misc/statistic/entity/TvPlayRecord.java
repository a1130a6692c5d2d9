package com.alvilin.plugincenter.misc.statistic.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A live TV play session. Its play errors also go to ALVILIN_P2P_ERROR_LIST, which the error
 * thread posts and clears while the worker thread adds to it.
 */
public class TvPlayRecord extends PlayRecord {

	public static final List<JSONObject> ALVILIN_P2P_ERROR_LIST = new CopyOnWriteArrayList<JSONObject>();

	@Override
	protected void onPlayError(Map<String, Object> event, long time) throws Exception {
		JSONObject error = new JSONObject();
		error.put(KEY_PROGRAM_ID, mRecordResult.opt(KEY_PROGRAM_ID));
		error.put(KEY_DEVICEID, mRecordResult.opt(KEY_DEVICEID));
		error.put(KEY_ERROR_CODE, event.get(KEY_ERROR_CODE));
		error.put(KEY_REAL_PLAY_URL, event.get(KEY_REAL_PLAY_URL));
		error.put(KEY_TIME_STAMP, time);
		ALVILIN_P2P_ERROR_LIST.add(error);
	}

	public boolean isRealTimeRecordValid() {
		return isValid() && getState() == STATE_LIVE;
	}

	/**
	 * Marks when this session was last reported in real time.
	 */
	public void refreshRecord() {
		try {
			mRecordResult.put(KEY_LAST_UPDATE, System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
