package com.alvilin.plugincenter.misc.statistic.entity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A video play session: itself the real-time record of smoothness and stucks, with its play
 * record and its stucks as separate records.
 */
public class VideoRealTimePlayRecord extends PlayRecord {

	/**
	 * The play record without stuck_info.
	 */
	public RecordEntity getPlayRecordEntity() {
		JSONObject playRecord = new JSONObject();
		try {
			playRecord = new JSONObject(record2String());
			playRecord.remove(KEY_STUCK_INFO);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JsonRecord(mId, playRecord);
	}

	/**
	 * One record per stuck in stuck_info, with an id made of the session id and the stuck's number.
	 */
	public ArrayList<RecordEntity> getStuckList() {
		ArrayList<RecordEntity> list = new ArrayList<RecordEntity>();
		JSONArray stuckInfo = mRecordResult.optJSONArray(KEY_STUCK_INFO);
		for (int i = 0; stuckInfo != null && i < stuckInfo.length(); i++) {
			try {
				JSONObject stuck = stuckInfo.getJSONObject(i);
				JSONObject result = new JSONObject();
				result.put(KEY_PROGRAM_ID, mRecordResult.opt(KEY_PROGRAM_ID));
				result.put(KEY_STUCK_START, stuck.get(KEY_STUCK_START));
				result.put(KEY_STUCK_DURATION, stuck.get(KEY_STUCK_DURATION));
				list.add(new JsonRecord(mId + "_" + i, result));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	private static class JsonRecord extends RecordEntity {

		private final String mId;
		private final JSONObject mResult;

		JsonRecord(String id, JSONObject result) {
			mId = id;
			mResult = result;
		}

		@Override
		public void onSessionEvent(Map<String, Object> event) {
		}

		@Override
		public String record2String() {
			return mResult.toString();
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
}
