/*
 * Builds one JSON result per URL-parse session from its events, removing the session, type, event
 * and time keys from each event before the rest is used. A session start sets date_time and type
 * and copies the remaining fields. A parse start and end pair gives the whole parse_duration, and
 * each parser start and end pair appends one parser_list entry. A session end records the total
 * duration and moves the state to END, after which later events are ignored.
 */
package com.alvilin.plugincenter.misc.statistic.entity;

import com.alvilin.plugincenter.misc.statistic.LogUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One parse of a video URL: the whole parse's duration and result, and one parser_list entry per
 * parser attempt. Events are handled only while the state is LIVE.
 */
public class VideoUrlParseRecord extends RecordEntity {

	/**
	 * Taken from the session_id of every handled event, so the last event decides the id.
	 */
	private String mId;
	private long mStartTime;
	private long mParseStartTime;
	/**
	 * Only one parser is timed at a time: a second parser start before an end overwrites this.
	 */
	private long mParserStartTime;
	private int mStateCode;
	private JSONArray mParserList;
	private JSONObject mRecordResult;

	public VideoUrlParseRecord() {
		super();
		mStateCode = STATE_LIVE;
		mParserList = new JSONArray();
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
				if (EVENT_SESSION_START.equalsIgnoreCase(action)) {
					mStartTime = time;
					mRecordResult.put(KEY_DATE_TIME, mStartTime);
					mRecordResult.put(KEY_TYPE, type);
					addFieldToRecord(mRecordResult, event);
				} else if (EVENT_PARSE_START.equalsIgnoreCase(action)) {
					mParseStartTime = time;
				} else if (EVENT_PARSE_END.equalsIgnoreCase(action)) {
					// Measured from the latest parse start. With none, the start is still 0, so
					// the duration is the raw time stamp; for example, an end at 5000 gives 5000.
					mRecordResult.put(KEY_PARSE_DURATION, time - mParseStartTime);
					addFieldToRecord(mRecordResult, event);
				} else if (EVENT_PARSER_START_PARSE.equalsIgnoreCase(action)) {
					mParserStartTime = time;
				} else if (EVENT_PARSER_END_PARSE.equalsIgnoreCase(action)) {
					JSONObject parser = new JSONObject();
					parser.put(KEY_PARSER_NAME, event.get(KEY_PARSER_NAME));
					// For example, a parser start at 2000 and an end at 2600 give an entry with
					// parse_duration 600 and the event's parser name and result.
					parser.put(KEY_PARSE_DURATION, time - mParserStartTime);
					parser.put(KEY_PARSE_RESULT, event.get(KEY_PARSE_RESULT));
					mParserList.put(parser);
					// The same JSONArray object is put each time, so the record holds it from the
					// first parser end on.
					mRecordResult.put(KEY_PARSER_LIST, mParserList);
				} else if (EVENT_SESSION_END.equalsIgnoreCase(action)) {
					// Measured from the session start; for example, a start at 1000 and an end at
					// 9000 give a duration of 8000.
					mRecordResult.put(KEY_DURATION, time - mStartTime);
					mStateCode = STATE_END;
				}
			}
		} catch (Exception e) {
			// A failure inside one event is printed and that event dropped, keeping whatever it
			// had already put in the record.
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
		return mStateCode;
	}
}
