/*
 * Base class for statistic records that sets the contract each record type implements: it folds
 * incoming event maps in through onSessionEvent and then exposes JSON text, an id, a validity
 * check and a state. It also supplies the shared key and event names and static helpers. The map
 * helpers read a typed value and fall back to an empty string or -1. Their remove variants also
 * strip the key from the map, so addFieldToRecord, which copies every remaining entry into the
 * JSON, does not copy that key again.
 */
package com.alvilin.plugincenter.misc.statistic.entity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class RecordEntity {
	
	protected static final String TAG = "RecordEntity";
	
	/**
	 * State codes returned by getState; the records here start at STATE_LIVE or STATE_DEFAULT and
	 * the play records move to STATE_END when a session ends.
	 */
	public static final int STATE_DEFAULT = 0;
	public static final int STATE_LIVE = 1;
	public static final int STATE_END = 2;
	public static final int STATE_TEMP = 3;
	
	protected static final int STUCK_VALID_DURATION = 1500;
	
	public static final String KEY_STAT_ID = "stat_id";
	public static final String KEY_SESSION_ID = "session_id";
	public static final String KEY_SESSION_TYPE = "session_type";
	public static final String KEY_EVENT_TYPE = "event_type";
	public static final String KEY_DATE_TIME = "date_time";
	public static final String KEY_STATE = "state";
	public static final String KEY_END = "end";
	public static final String KEY_TYPE = "type";
	public static final String KEY_EVENT = "event";
	public static final String KEY_ERROR_CODE = "error_code";
	public static final String KEY_TIME_STAMP = "time_stamp";
    public static final String KEY_LAST_UPDATE = "last_update";
	/**
	 * Same string as EVENT_LOAD_START, just as KEY_PARSE_START equals EVENT_PARSE_START.
	 */
	public static final String KEY_LOAD_START = "load_start";
	public static final String KEY_PARSE_START = "parse_start";
	public static final String KEY_PLAY_START = "play_start";
	public static final String KEY_PLAYBACK_END = "playback_end";
	public static final String KEY_REAL_PLAY_URL = "real_play_url";
	/**
	 * Holds the same string as KEY_STUCK_DURATION, so both write the same JSON key.
	 */
	protected static final String KEY_DURATION = "duration";
	public static final String KEY_PROGRAM_DURATION = "program_duration";
	public static final String KEY_PROGRAM_ID = "program_id";
	public static final String KEY_PROGRAM_URL = "program_url";
	public static final String KEY_DEFINITION = "definition";
	public static final String KEY_REGION = "region";
	public static final String KEY_DEVICEID = "device_id";

	public static final String KEY_ISP = "isp";
	public static final String KEY_MODEL = "model";

	protected static final String KEY_AREA = "area";
	protected static final String KEY_LOCAL_PROVINCE = "province";
	protected static final String KEY_LOCAL_CITY = "city";
	
	//dimension
	protected static final String KEY_STUCK_INFO = "stuck_info";
	public static final String KEY_URL_INFO = "url_info";

	public static final String EVENT_SESSION_START = "event_session_start";
	protected static final String EVENT_SESSION_END = "event_session_end";
	protected static final String EVENT_LOAD_START = "load_start";
	
	public static final String EVENT_SET_PLAY_URL = "set_play_url";
	public static final String EVENT_CHANGE_SOURCE = "source_change";
	public static final String EVENT_CHANGE_DECODER = "decoder_change";
	public static final String EVENT_PREPARED = "prepared";
    public static final String EVENT_STUCK_START = "stuck_start";
	public static final String EVENT_PAUSE = "pause";
	public static final String EVENT_CONTINUE = "continue";
	public static final String EVENT_MUSIC_FAV_CLICK = "like";

	public static final String EVENT_PLAY_ERROR = "play_error";

	protected static final String EVENT_LOAD_END = "load_end";
	
	protected static final String KEY_LOAD_DURATION = "load_duration";
	protected static final String KEY_LOAD_RESULT = "load_result";
	
	protected static final String EVENT_PARSER_START_PARSE = "parser_start_parse";
	protected static final String EVENT_PARSER_END_PARSE = "parser_end_parse";
	protected static final String EVENT_PARSE_START = "parse_start";
	protected static final String EVENT_PARSE_END = "parse_end";
	
	protected static final String KEY_PARSER_NAME = "parser_name";
	protected static final String KEY_PARSER_LIST = "parser_list";

	protected static final String KEY_PARSER_MODE = "parser_mode";
	
	protected static final String KEY_PARSE_DURATION = "parse_duration";
	protected static final String KEY_PARSE_RESULT = "parse_result";

	protected static final String KEY_DECODER = "decoder";
    protected static final String KEY_PLAYBACK_DURATION = "playback_duration";
    protected static final String KEY_PLAYBACK_START = "playback_start";

    protected static final String KEY_STUCK_START = "start";
	protected static final String KEY_STUCK_DURATION = "duration";

    public static final String EVENT_SESSION_LIVE = "session_live";
    public static final String KEY_JIANPIN = "jianpin";
    public static final String KEY_QUANPIN = "quanpin";

    public static final String SESSION_VIDEO_URL_PARSE = "video_url_parse";
    public static final String SESSION_VIDEO_PLAY = "video_play";
    public static final String SESSION_TV_PLAY = "tv_play";
    public static final String SESSION_WELCOME = "welcome";
    public static final String SESSION_SEARCH = "search";
    public static final String SESSION_PREVUE = "prevue";
    public static final String SESSION_VIDEO_UPDATE = "video_update";
    public static final String SESSION_HOT_TV_PUSH = "hot_tv_push";
    public static final String SESSION_RECOMMEND = "recommend";
    public static final String SESSION_STARTUP_SET = "startup_set";
    public static final String SESSION_MESSAGE = "message";
    public static final String SESSION_TV_RECOMMEND_PLAY = "tv_recommend_play";
    public static final String SESSION_MUSIC = "music";
    public static final String SESSION_EYE_PROTECT = "eye_protect";
    public static final String SESSION_AD_COUNT = "ad_count";

    public static final int ERROR_CODE_NORMAL = 0;
    public static final int RESULT_CODE_ERROR = 501;

    public abstract void onSessionEvent(Map<String, Object> event);
    public abstract String record2String();
    public abstract boolean isValid();
    public abstract String getId();
    public abstract int getState();
    
    /**
     * Builds a new formatter on each call, so no formatter instance is shared between callers. The
     * default time zone and locale apply, so time 0 gives 1970-01-01 00:00:00 only where the zone
     * is UTC.
     */
    public static String formatDate(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(time);
		return formatter.format(date);
	}

	/**
	 * Null and "" count as empty; a string of spaces does not.
	 */
	public static boolean isEmptyString(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * The same reference, including both null, is equal. An empty value equals only another empty
	 * one, so null matches "". Otherwise the comparison ignores case, and a non-empty value
	 * against null gives false.
	 */
	public static boolean isEqualsString(String one, String other) {
		if (one == other) {
			return true;
		} else if (isEmptyString(one)) {
			return isEmptyString(other);
		}
		return one.equalsIgnoreCase(other);
	}
	
	/**
	 * The key is removed whenever it is present, even if its value is not a String, in which case
	 * "" is returned; the map must allow removal.
	 */
	public static String removeStringFromMap(String key, Map<String, Object> data) {
		String value = "";
		if (!isEmptyString(key) && data != null && data.containsKey(key)) {
			Object object = data.remove(key);
			if (object instanceof String) {
				value = (String)object;
			}
		}
		return value;
	}

	/**
	 * Same lookup as removeStringFromMap but leaves the entry in place, so addFieldToRecord still
	 * copies it.
	 */
	public static String optStringFromMap(String key, Map<String, Object> data) {
		String value = "";
		if (!isEmptyString(key) && data != null && data.containsKey(key)) {
			Object object = data.get(key);
			if (object instanceof String) {
				value = (String)object;
			}
		}
		return value;
	}

	/**
	 * Only an exact Long is returned. An Integer value yields -1 but is still removed, and -1 is
	 * also what a missing key gives.
	 */
	public static Long removeLongFromMap(String key, Map<String, Object> data) {
		Long value = -1l;
		if (!isEmptyString(key) && data != null && data.containsKey(key)) {
			Object object = data.remove(key);
			if (object instanceof Long) {
				value = (Long)object;
			}
		}
		return value;
	}

	public static Long optLongFromMap(String key, Map<String, Object> data) {
		Long value = -1l;
		if (!isEmptyString(key) && data != null && data.containsKey(key)) {
			Object object = data.get(key);
			if (object instanceof Long) {
				value = (Long)object;
			}
		}
		return value;
	}

	/**
	 * Same rules for Integer: a Long stored under the key is removed but reported as -1.
	 */
	public static Integer removeIntegerFromMap(String key, Map<String, Object> data) {
		Integer value = -1;
		if (!isEmptyString(key) && data != null && data.containsKey(key)) {
			Object object = data.remove(key);
			if (object instanceof Integer) {
				value = (Integer)object;
			}
		}
		return value;
	}

	public static Integer optIntegerFromMap(String key, Map<String, Object> data) {
		Integer value = -1;
		if (!isEmptyString(key) && data != null && data.containsKey(key)) {
			Object object = data.get(key);
			if (object instanceof Integer) {
				value = (Integer)object;
			}
		}
		return value;
	}

	/**
	 * Joins the values with '|' and no trailing separator, e.g. [1, 3, 7] gives "1|3|7" and an
	 * empty list gives ""; a null list throws NullPointerException.
	 */
	protected String decoderList2String(List<Integer> decoderList) {
		StringBuilder decoders = new StringBuilder();
		if (!decoderList.isEmpty()) {
			int count = decoderList.size();
			int last = count - 1;
			for (int i = 0; i < count; i++) {
				if (i != last) {
					decoders.append(decoderList.get(i)).append('|');
				} else {
					decoders.append(decoderList.get(i));
				}
			}
		}
		return decoders.toString();
	}

	/**
	 * Copies every entry and overwrites keys already in the record, and a null value removes that
	 * key from the JSON. An exception, such as a NaN double or a null map, is caught, and the
	 * entries after it are not copied.
	 */
	protected void addFieldToRecord(JSONObject record, Map<String, Object> data) {
		try {
			Set<String> keys = data.keySet();
			for (String key : keys) {
				record.put(key, data.get(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
