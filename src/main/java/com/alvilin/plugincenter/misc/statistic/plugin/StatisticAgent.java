/*
 * Collects statistics events from the app, turns them into typed records, stores them in local
 * tables through StatisticIO and uploads them over HTTP as JSON batches. onSessionEvent posts each
 * event map to one worker thread. There getRecordEntity picks or creates a record, getSessionEvent
 * decides whether it is saved, and writeRecord routes it into normal or temp tables. Uploads are
 * driven by delayed messages on the same worker: flush starts a full pass over ALL_TASK_LIST,
 * after which periodic normal and real-time passes take over, each handling one table per message.
 * Ad-count records skip the database and are posted from an in-memory map, and a second thread
 * posts the P2P error list every half hour.
 */
package com.alvilin.plugincenter.misc.statistic.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alvilin.plugincenter.misc.statistic.AbsStatisticAgent;
import com.alvilin.plugincenter.misc.statistic.LogUtil;
import com.alvilin.plugincenter.misc.statistic.database.Record;
import com.alvilin.plugincenter.misc.statistic.database.StatisticIO;
import com.alvilin.plugincenter.misc.statistic.entity.AdRecord;
import com.alvilin.plugincenter.misc.statistic.entity.ClickRecord;
import com.alvilin.plugincenter.misc.statistic.entity.CustomRecord;
import com.alvilin.plugincenter.misc.statistic.entity.RecordEntity;
import com.alvilin.plugincenter.misc.statistic.entity.TvHotPushRecord;
import com.alvilin.plugincenter.misc.statistic.entity.TvPlayRecord;
import com.alvilin.plugincenter.misc.statistic.entity.TvRecommendPlayRecord;
import com.alvilin.plugincenter.misc.statistic.entity.VideoRealTimePlayRecord;
import com.alvilin.plugincenter.misc.statistic.entity.VideoUrlParseRecord;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caches, task lists and mContext are static, so every instance shares them; the handlers,
 * intervals, URLs and counters are per instance.
 */
public class StatisticAgent extends AbsStatisticAgent {

	private static final String TAG = "StatisticAgent";

	// 上传数据默认间隔时间 ：半小时
	private static final int UPLOAD_INTERVAL = 30 * 60 * 1000;
	// 实时上传数据默认间隔时间 ：5分钟
	private static final int REALTIME_UPLOAD_INTERVAL = 5 * 60 * 1000;
	// 上传数据 ＵＲＬ
	private static final String DATA_UPLOAD_URL = "http://report.stat.example";

	// 实时上传数据 ＵＲＬ
	private static final String REALTIME_RECORD_UPLOAD_URL = "http://live-sort.example";
	// 上传客制化统计数据url
	private static final String CUSTOM_DEFINED_UPLOAD_URL = "http://customstat.example/collect";

	private static final String API_AD_CLICK = "/adsClick";
	private static final String API_CUSTOM_UPLOAD = "customUrl";
	private static final String API_TV_REALTIME = "/tvRealTimeData";
	
	// 上传url key
	private static final String UPLOAD_URL_KEY = "upload_url";
	// 实时上传url key
	private static final String REALTIME_UPLOAD_URL_KEY = "realtime_upload_url";
	// 上传间隔时间 key
	private static final String UPLOAD_INTERVAL_KEY = "upload_interval";
	// 实时上传 时间间隔key
	private static final String UPLOAD_REALTIME_INTEVERVAL_KEY = "real_time_upload_interval";
	// 上传客制化url
	private static final String CUSTOM_UPLOAD_URL_KEY = "customized_upload_url";

	// 实时上传记录，流畅度和顿帧记录
	private static final String UPLOAD_VIDEO_REALTIME_RECORD_INDEX_KEY = "upload_video_real_time_record";

	/**
	 * Message ids for the work handler must stay distinct; MSG_UPLOAD_ALVILIN_ERROR_RECORD goes to a
	 * separate handler.
	 */
	private static final int MSG_UPLOAD_AD_COUNT_RECORD_TO_SERVER = StatisticAgent.MSG_ON_SESSION + 5;
	/**
	 * Value of mUploadVideoRealRecordIndex that allows video real-time records to be uploaded. Any
	 * other value, including the default -1 and the 0 that optInt gives for a missing key, makes
	 * each pass delete that table instead.
	 */
	private static final int UPLOAD_VIDEO_REAL_TIME_RECORD = 1;

	// 获取session start 会话数据
	private static final int MSG_ON_SESSION = 28672;
	// 保存当前会话记录到数据库
	private static final int MSG_SAVE_RECORD_TO_TABLE = MSG_ON_SESSION + 1;
	// 上传记录到服务器
	private static final int MSG_UPLOAD_RECORD_TO_SERVER = MSG_ON_SESSION + 2;

	// 上传实时数据到服务器
	private static final int MSG_UPLOAD_REAL_TIME_RECORD_TO_SERVER = MSG_ON_SESSION + 3;
	// 上传所有数据到服务器（分段上传， 当记录大于10K时）
	private static final int MSG_UPLOAD_ALL_RECORD_TO_SERVER = MSG_ON_SESSION + 4;

	/**
	 * 渠道号在 AndroidManifest 的 meta-data UMENG_CHANNEL 中配置
	 */
	public static final String UMENG_CHANNEL = "distributor";
	/**
	 * Written by each constructor, so it holds the context of the most recently created agent;
	 * readAlvilinOnlineConfig, initParams and apendBaseInfo read it.
	 */
	public static Context mContext;

	// 包名
	private static final String MAIN_PROCESS_NAME = "com.alvilin.livevideo";
	/**
	 * Matched, like MAIN_PROCESS_NAME, against full running-process names by
	 * tvOrMainProcessRunning.
	 */
	private static final String LIVE_TV_PROCESS_NAME = "live.tv";
	// 数据库IO
	private StatisticIO mDBIO;
	// 渠道号
	private String mDis;
	// 缓存当前活跃会话项
	private static final HashMap<String, RecordEntity> sSessionList = new HashMap<String, RecordEntity>();
	// 缓存当前活跃会话项，暂时专门为AD_COUNT 数据而准备
	private static final HashMap<String, RecordEntity> sCountSessionList = new HashMap<String, RecordEntity>();
	// versionCode
	private String mVersionCode;

	// 实时上传任务列表
	private static final LinkedHashMap<String, Boolean> REALTIME_TASK_LIST;
	// 所有任务列表
	private static final LinkedHashMap<String, Boolean> ALL_TASK_LIST;
	/**
	 * Flags per table for the periodic normal pass, where false means the table still needs a try
	 * in this cycle. It lacks the two real-time tables, which REALTIME_TASK_LIST covers. Insertion
	 * order decides the order in which tables are tried.
	 */
	private static final LinkedHashMap<String, Boolean> NORMAL_TASK_LIST = new LinkedHashMap<String, Boolean>();

	/**
	 * Maps each table name to the API path that getFullUrl turns into an upload URL.
	 */
	private static final HashMap<String, String> API_MAP;
	
	/**
	 * 工作handler
	 */
	private Handler mWorkHandler;
	/**
	 * 用来处理振龙的错误统计Handler
	 */
	private Handler mAlvilinErrorHandler;
	/**
	 * 上传间隔
	 */
	private int mUploadInterval = UPLOAD_INTERVAL;
	/**
	 * 实时上传间隔
	 */
	private int mRealTimeInterval = REALTIME_UPLOAD_INTERVAL;
	/**
	 * Set from config by initParams; only UPLOAD_VIDEO_REAL_TIME_RECORD lets the videorealtimedata
	 * table be uploaded.
	 */
	private int mUploadVideoRealRecordIndex = -1;
	/**
	 * 服务器地址
	 */
	private String mUploadUrl = DATA_UPLOAD_URL;
	private String mUploadUrlCustomized = CUSTOM_DEFINED_UPLOAD_URL;
	private String mRealTimeUploadUrl = REALTIME_RECORD_UPLOAD_URL;
	/**
	 * 广告记录上传重试次数
	 */
	private int mRetryTime = 0;
	/**
	 * Failure count shared by tryUploadAllRecordToServer and tryUploadRealTimeData; reaching 2
	 * drops the current real-time table.
	 */
	private int mRealTimeFailedTime = 0;
	/**
	 * Set when deleting uploaded rows returned a negative count. While true, uploadRecordToServer
	 * deletes the next batch's ids without posting them and stores the new delete result.
	 */
	private boolean mDeleteRecordFail = false;
	/**
	 * Set by initParams when the local config selects ALVILIN_PARAMS as the source of the
	 * data_statistics JSON.
	 */
	private boolean mUseAlvilinOnlineParams = false;
	/**
	 * Name and value pairs parsed from the cached config file; replaced whenever
	 * readAlvilinOnlineConfig parses a non-empty array.
	 */
	private HashMap<String, String> mAlvilinOnlineParams = new HashMap<String, String>();
	private static final int ALVILIN_PARAMS = 1;
	private static final int UMENG_PARAMS = 0;
	private static final String UMENG_KEY = "data_statistics";


	/**
	 * Limit in JSON characters for one upload batch: 10 * 1024 = 10240.
	 */
	private static final int SIZE_10_K = 10 * 1024;
	static {
		// NORMAL_TASK_LIST is built at its declaration. The other two lists are final fields, so
		// they must be created here before their init methods fill them.
		initNormalTaskList();
		ALL_TASK_LIST = new LinkedHashMap<String, Boolean>();
		initAllTaskList();
		REALTIME_TASK_LIST = new LinkedHashMap<String, Boolean>();
		initRealTimeTaskList();

		API_MAP = new HashMap<String, String>();
		// Keys are table names. tvrealtimedata maps to API_TV_REALTIME, so it goes to the
		// real-time host. customdata maps to API_CUSTOM_UPLOAD, which getFullUrl replaces with the
		// whole customized URL.
		API_MAP.put("customdata", "customUrl");
		API_MAP.put("tvplaydata", "/saveStuckOfLiveTv");
		API_MAP.put("videostuckdata", "/saveStuckOfLiveVideo");
		API_MAP.put("videoparsedata", "/urlParse");
		API_MAP.put("videoplaydata", "/videoPlay");
		API_MAP.put("tvrealtimedata", "/tvRealTimeData");
		API_MAP.put("videorealtimedata", "/videoRealTimeData");
		API_MAP.put("clickdata", "/videoSomeBgData");
	}

	/**
	 * Order of setup: read the version code and channel, promote leftover temp rows through
	 * checkTempData, then start uploads with flush only if one of the two watched processes is
	 * running.
	 */
	public StatisticAgent(Context ctxt) {
		super(ctxt);
		mContext = ctxt;
		mDBIO = StatisticIO.getInstance(ctxt);

		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			// If this lookup fails, mVersionCode stays null and ad events carry a null
			// versionCode.
			mVersionCode = String.valueOf(pi.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			PackageManager pm = mContext.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest has no meta-data. The resulting exception is
			// caught and mDis stays null, and apendBaseInfo then puts that null into ad events.
			mDis = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 检查分table数据
		checkTempData();

		// 振龙或主程序在运行时才上传
		if (tvOrMainProcessRunning(ctxt)) {
			flush();
		}
	}

	// 将各临时表中的数据移入对应的正式表，并清空临时表
	private void checkTempData() {
		try {
			LogUtil.i(TAG, "checkTempData map len:" + TEMP_TABLE_MAP.length);
			// TEMP_TABLE_MAP is an instance field, initialized before the constructor body calls
			// this method. Each temp table's rows are added or updated into its paired normal
			// table and the temp table is then emptied, so a record left unfinished in an earlier
			// run is uploaded as it stood. One try covers the whole loop, so an exception skips
			// the remaining tables.
			for (int i = 0; i < TEMP_TABLE_MAP.length; i++) {
				List<Record> list = mDBIO.queryRecordsFromTable(TEMP_TABLE_MAP[i][0]);
				if (list != null && !list.isEmpty()) {
					for (Record r : list) {
						mDBIO.addOrUpdateRecord(TEMP_TABLE_MAP[i][1], r);

					}
				}
				mDBIO.deleteAllRecordFromTable(TEMP_TABLE_MAP[i][0]);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** 检测振龙或主程序进程是否在运行 */
	private boolean tvOrMainProcessRunning(Context c) {
		try {
			ActivityManager manger = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
			// Returns true at the first process whose name equals either watched name; a null list
			// or any exception ends in false.
			List<ActivityManager.RunningAppProcessInfo> lis = manger.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo info : lis) {
				Log.i(TAG, "process name : " + info.processName + "   processor id :" + info.pid);
				if (RecordEntity.isEqualsString(info.processName, LIVE_TV_PROCESS_NAME)
						|| RecordEntity.isEqualsString(info.processName, MAIN_PROCESS_NAME)) {
					return true;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onSessionEvent(Map<String, Object> event) {
		// Only posts the event. All parsing, caching and saving happen on the worker thread, so
		// the static session maps are touched from that one thread.
		getHandler().obtainMessage(MSG_ON_SESSION, event).sendToTarget();
	}

	/*
	 * 处理拨放视频数据的会话时间，看是否需要做记录： map数据包含，session_id, 若是拨放数据 session_type字段
	 * 若是拨放数据 有event_type字段 至此拨放数据有两个字段 用于区分所需记录的统计数据
	 * */

	private void getSessionEvent(Map<String, Object> event) {

		// 返回需要缓存的RecordEntity
		RecordEntity record = getRecordEntity(event);
		LogUtil.i(TAG, "session event ---  : " + event + "  record : " + record);
		if (record != null) {

			// 添加统计项，及每项新加字段
			record.onSessionEvent(event);

			// A parse record is saved only once ended and when valid. A tv play record is saved at
			// every event, and writeRecord decides which tables get it.
			if (record instanceof VideoUrlParseRecord) {
				if (record.getState() == RecordEntity.STATE_END && record.isValid()) {
					handleSaveRecordMessage(record);
				}
			} else if (record instanceof VideoRealTimePlayRecord) {
				// 实际是一系统过程，播发中的流畅度和顿帧记录
				if (record.isValid()) {
					handleSaveRecordMessage(record);
				}
			} else if (record instanceof TvPlayRecord) {
				handleSaveRecordMessage(record);
			} else if (record instanceof AdRecord) {
				if (record.isValid()) {
					// A valid ad record is not written to a table; it stays in sCountSessionList.
					// The retry count is reset and an upload is posted at once, replacing any ad
					// upload message still pending.
					mRetryTime = 0;
					handleUploadMessage(MSG_UPLOAD_AD_COUNT_RECORD_TO_SERVER, 0);
				}
			} else if (record instanceof ClickRecord) {
				if (record.isValid())
					handleSaveRecordMessage(record);
			} else if (record instanceof TvRecommendPlayRecord || record instanceof TvHotPushRecord) {
				// Saved at every event with no validity check; writeRecord chooses the table by
				// the record's state.
				handleSaveRecordMessage(record);
			} else if (record instanceof CustomRecord) {
				if (record.isValid())
					handleSaveRecordMessage(record);
			}
		}

	}

	private boolean isClickEvent(String sessionType) {

		// Sessions of these types become ClickRecord objects whatever their event_type, because
		// getRecordEntity tests this first.
		return "search".equals(sessionType) || "recommend".equals(sessionType)
				|| "startup_set".equals(sessionType) || "music".equals(sessionType)
				|| "message".equals(sessionType) || "prevue".equals(sessionType)
				|| "welcome".equals(sessionType) || "video_update".equals(sessionType);
	}

	/**
	 * Chooses in a fixed order: click session types, then a non-empty stat_id (CustomRecord), then
	 * events without event_type, then session start or continuation. Records built for click,
	 * custom and event-less hot push events are new each time and never cached, so their content
	 * comes from that one event only. Returns null when the event should be ignored.
	 */
	private RecordEntity getRecordEntity(Map<String, Object> event) {
		RecordEntity record = null;
		String sessionType = RecordEntity.optStringFromMap("session_type", event);
		String eventType = RecordEntity.optStringFromMap("event_type", event);
		String statId = RecordEntity.optStringFromMap("stat_id", event);
		if (isClickEvent(sessionType)) {
			if ("music".equals(sessionType)) {
				String clickEvent = RecordEntity.optStringFromMap("event", event);
				if ("like".equals(clickEvent)) {
					// A music like event with state 0 creates no record, so nothing is saved for
					// it.
					int like = RecordEntity.optIntegerFromMap("state", event);
					if (like == 0) {
						LogUtil.i(TAG, "not like no need upload : " + event);
					} else {
						record = new ClickRecord();
					}
				} else {
					record = new ClickRecord();
				}

			} else {
				record = new ClickRecord();
			}
		} else if (!TextUtils.isEmpty(statId)) {
			record = new CustomRecord();
		} else if (TextUtils.isEmpty(eventType)) {
			// Without event_type, only hot_tv_push yields a record; any other session type returns
			// null.
			if ("hot_tv_push".equals(sessionType)) {
				// 没有事件 OSD 热推直播频道信息
				record = new TvHotPushRecord();
			}
		} else {// 私有会话数据处理
			if ("event_session_start".equals(eventType)) {
				if ("video_url_parse".equals(sessionType)) {
					record = new VideoUrlParseRecord();
				} else if ("tv_play".equals(sessionType)) {
					record = new TvPlayRecord();
				} else if ("video_play".equals(sessionType)) {
					record = new VideoRealTimePlayRecord();
				} else if ("ad_count".equals(sessionType)) {
					record = new AdRecord();
					// Adds version, channel, model and region fields to the caller's map before
					// onSessionEvent reads it, so they end up in the ad record.
					apendBaseInfo(event);
				} else if ("tv_recommend_play".equals(sessionType)) {
					record = new TvRecommendPlayRecord();
					// Also saves a separate ClickRecord that marks the start.
					sendTvRecommendEvent(event);
				} else if ("hot_tv_push".equals(sessionType)) {
					record = new TvHotPushRecord();
				}
				if (record != null) {
					// 将取到的Record类型对象缓存到列表
					// AD_COUNT 数据按 session_id 缓存，其余按 sessionType 缓存
					if (record instanceof AdRecord) {
						// Ad records are keyed by session_id so several ad sessions can be open at
						// once. Other types keep one cached record per session type, and a new
						// start replaces the previous one.
						sCountSessionList.put(RecordEntity.optStringFromMap("session_id", event), record);
					} else {
						sSessionList.put(sessionType, record);
					}
				}
			} else {
				if (!"ad_count".equalsIgnoreCase(sessionType)) {
					record = sSessionList.get(sessionType);
				} else {
					record = sCountSessionList.get(RecordEntity.optStringFromMap(
							"session_id", event));
				}
				String sessionId = RecordEntity.optStringFromMap("session_id", event);
				// Ignores the event when its session_id differs from the cached record's id, for
				// example a late event from a session that a newer start has replaced.
				if (record != null && !RecordEntity.isEqualsString(sessionId, record.getId())) {
					record = null;
					LogUtil.i(TAG, "invalid session event : " + sessionId);
				}

			}

		}

		return record;
	}

	// 发个热推的点击统计
	private void sendTvRecommendEvent(Map<String, Object> event) {
		HashMap<String, Object> record = new HashMap<String, Object>();
		// The id uses the current time in milliseconds, so each recommend start gets a distinct
		// session_id.
		record.put("session_id", "tv_recommend_" + System.currentTimeMillis());
		record.put("session_type", "tv_recommend_play");
		record.put("event", "module_click");
		record.put("device_id", RecordEntity.optStringFromMap("device_id", event));
		record.put("time_stamp", RecordEntity.optLongFromMap("time_stamp", event));
		RecordEntity entity = new ClickRecord();
		// The synthetic map is fed through onSessionEvent and saved like any click, through a
		// message to the worker.
		entity.onSessionEvent(record);
		handleSaveRecordMessage(entity);

	}

	@Override
	public void flush() {

		// Setting every ALL_TASK_LIST flag back to false makes the full pass revisit all eight
		// tables. initParams reloads intervals and URLs before the first upload uses them.
		initAllTaskList();
		initParams();
		// 上传全部数据，并定时上传振龙错误记录
		handleUploadMessage(MSG_UPLOAD_ALL_RECORD_TO_SERVER, 0);
		// The error upload runs on its own thread, first after 10 s and then every half hour from
		// uploadAlvilinErrorToserver.
		handleUploadAlvilinErrorRecord(MSG_UPLOAD_ALVILIN_ERROR_RECORD, 10 * 1000);

	}

	@Override
	public void exit() {
		// Pending messages are dropped before the looper quits. The main looper is left running
		// because quitting it is not allowed. Once mWorkHandler is null, the next getHandler call
		// starts a fresh thread.
		if (mWorkHandler != null) {
			// 取消所有消息
			mWorkHandler.removeCallbacksAndMessages(null);

			Looper l = mWorkHandler.getLooper();
			if (l != Looper.getMainLooper()) {
				l.quit();
			}
			mWorkHandler = null;
		}

		// 取消所有消息
		if (mAlvilinErrorHandler != null) {
			mAlvilinErrorHandler.removeCallbacksAndMessages(null);
			mAlvilinErrorHandler.getLooper().quit();
			mAlvilinErrorHandler = null;
		}
	}

	private void handleSaveRecordMessage(RecordEntity entity) {
		// Saving goes through the queue even when already on the worker thread, so the write runs
		// after the current message finishes.
		getHandler().obtainMessage(MSG_SAVE_RECORD_TO_TABLE, entity).sendToTarget();
	}

	private void handleUploadMessage(int msg, long delay) {
		// Removing first leaves at most one pending message per id, so repeated calls only move
		// the deadline: two ad events 1 s apart produce one upload.
		getHandler().removeMessages(msg);
		getHandler().sendEmptyMessageDelayed(msg, delay);
		LogUtil.i(TAG, "handle message " + getMessage(msg) + " delay " + delay);
	}

	private Handler getHandler() {
		// Created lazily on first use. Every case below runs in order on this one thread, so no
		// two of them run at once.
		if (mWorkHandler == null) {

			HandlerThread t = new HandlerThread("statistic_thread");
			t.start();
			mWorkHandler = new Handler(t.getLooper()) {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {

					case MSG_ON_SESSION:
						// The type checks guard the casts, so a message with the wrong payload is
						// ignored.
						if (msg.obj instanceof Map<?, ?>) {
							@SuppressWarnings("unchecked")
							Map<String, Object> event = (Map<String, Object>) msg.obj;
							getSessionEvent(event);
						}
						break;

					case MSG_SAVE_RECORD_TO_TABLE:
						if (msg.obj instanceof RecordEntity) {
							writeRecord((RecordEntity) msg.obj);
						}
						break;

					case MSG_UPLOAD_AD_COUNT_RECORD_TO_SERVER:
						uploadAdCountRecord();
						break;

					case MSG_UPLOAD_RECORD_TO_SERVER:
						// 上传默认记录
						tryUploadDefaultData();
						break;

					case MSG_UPLOAD_REAL_TIME_RECORD_TO_SERVER:
						// 上传实时记录
						tryUploadRealTimeData();
						break;

					case MSG_UPLOAD_ALL_RECORD_TO_SERVER:
						// 尝试上传全部数据记录到服务器
						tryUploadAllRecordToServer();
						break;

					}

				}

			};
		}
		return mWorkHandler;
	}

	/**
	 * 将待保存记录按类型保存到数据库：拨放解析数据、直播网络拨放、视频网络拨放、
	 * 拨放过程中顿帧记录、点击的请求等
	 */
	private void writeRecord(RecordEntity record) {
		// STATE_END is the state that moves a record from its temp table into its normal table.
		// Other states keep updating the temp copy, which checkTempData promotes on the next
		// start.
		if (record instanceof VideoUrlParseRecord) {
			// Only ended, valid parse records are sent here, so they go straight to the normal
			// table.
			mDBIO.addOrUpdateRecord("videoparsedata", record);
		} else if (record instanceof TvPlayRecord) {
			// The real-time row is written whenever isRealTimeRecordValid holds, whatever isValid
			// and the state say.
			if (((TvPlayRecord) record).isRealTimeRecordValid()) {
				mDBIO.addOrUpdateRecord("tvrealtimedata", record);
			}

			if (record.isValid()) {
				if (record.getState() == RecordEntity.STATE_END) {
					// 当前这条记录已经结束，将它存着normal table中，直接清掉temp table中数据
					mDBIO.addOrUpdateRecord("tvplaydata", record);
					mDBIO.deleteRecord(record.getId(), "tvplaydatatemp");
				} else {
					mDBIO.addOrUpdateRecord("tvplaydatatemp", record);
				}
			}
		} else if (record instanceof VideoRealTimePlayRecord) {

			// Written on every event; whether it is uploaded depends on
			// mUploadVideoRealRecordIndex.
			mDBIO.addOrUpdateRecord("videorealtimedata", record);

			// The play record and the stuck entries follow the parent's state: an ended parent
			// moves them to normal tables, and other states refresh their temp rows.
			RecordEntity playRecord = ((VideoRealTimePlayRecord) record).getPlayRecordEntity();
			if (playRecord != null && playRecord.isValid()) {
				// 上报播放记录
				if (record.getState() == RecordEntity.STATE_END) {
					mDBIO.addOrUpdateRecord("videoplaydata", playRecord);
					mDBIO.deleteRecord(playRecord.getId(), "videoplaydatatemp");
				} else {
					mDBIO.addOrUpdateRecord("videoplaydatatemp", playRecord);
				}
			}
			ArrayList<RecordEntity> list = ((VideoRealTimePlayRecord) record).getStuckList();
			// getStuckList is used without a null check, so it must return a list.
			if (!list.isEmpty()) {
				for (RecordEntity r : list) {
					if (r.isValid()) {
						if (record.getState() == RecordEntity.STATE_END) {
							mDBIO.addOrUpdateRecord("videostuckdata", r);
							mDBIO.deleteRecord(r.getId(), "videostuckdatatemp");
						} else {
							mDBIO.addOrUpdateRecord("videostuckdatatemp", r);
						}
					}
				}
			}

		} else if (record instanceof ClickRecord) {
			// 点击的请求:不直接上传，集中上传
			mDBIO.addOrUpdateRecord("clickdata", record);
		} else if (record instanceof TvRecommendPlayRecord) {
			// An ended recommend play is stored in clickdata and shares the click upload API.
			if (record.getState() == RecordEntity.STATE_END) {
				// 当前这条记录已经结束，将它存着normal table中，直接清掉temp table中数据
				mDBIO.deleteRecord(record.getId(), "tempdata");
				mDBIO.addOrUpdateRecord("clickdata", record);
			} else {
				mDBIO.addOrUpdateRecord("tempdata", record);
			}
		} else if (record instanceof TvHotPushRecord || record instanceof CustomRecord) {
			// STATE_LIVE and STATE_TEMP only update the temp table. STATE_END removes the temp copy
			// and writes the normal table. Any other state writes the normal table without touching
			// the temp one.
			switch (record.getState()) {
			case RecordEntity.STATE_LIVE:
			case RecordEntity.STATE_TEMP:
				mDBIO.addOrUpdateRecord("tempdatacustom", record);
				// 直接返回，不写入正式表
				return;

			case RecordEntity.STATE_END:
				mDBIO.deleteRecord(record.getId(), "tempdatacustom");
				break;

			default:
				break;
			}// switch
			mDBIO.addOrUpdateRecord("customdata", record);
		}
	}

	/** 临时表与正式表的对应关系 */
	private final String[][] TEMP_TABLE_MAP = {
			{ "tempdata", "clickdata" }, { "tempdatacustom", "customdata" },
			{ "tvplaydatatemp", "tvplaydata" }, { "videoplaydatatemp", "videoplaydata" },
			{ "videostuckdatatemp", "videostuckdata" } };

	/**
	 * Sets each table to false. It serves both for the first fill and to start a new normal cycle,
	 * because put replaces existing flags without changing the order.
	 */
	private static void initNormalTaskList() {
		NORMAL_TASK_LIST.put("customdata", false);
		NORMAL_TASK_LIST.put("tvplaydata", false);
		NORMAL_TASK_LIST.put("videostuckdata", false);
		NORMAL_TASK_LIST.put("videoparsedata", false);
		NORMAL_TASK_LIST.put("videoplaydata", false);
		NORMAL_TASK_LIST.put("clickdata", false);

	}

	/**
	 * Called from the static block and from flush, and resets every table to not uploaded.
	 */
	private static void initAllTaskList() {
		ALL_TASK_LIST.put("customdata", false);
		ALL_TASK_LIST.put("tvplaydata", false);
		ALL_TASK_LIST.put("videostuckdata", false);
		ALL_TASK_LIST.put("videoparsedata", false);
		ALL_TASK_LIST.put("videoplaydata", false);
		ALL_TASK_LIST.put("tvrealtimedata", false);
		ALL_TASK_LIST.put("videorealtimedata", false);
		ALL_TASK_LIST.put("clickdata", false);
	}

	private static void initRealTimeTaskList() {
		REALTIME_TASK_LIST.put("tvrealtimedata", false);
		REALTIME_TASK_LIST.put("videorealtimedata", false);
	}

	/**
	 * Returns true at the first table still flagged false; an empty map gives false.
	 */
	private boolean hasUnUploadedTask(HashMap<String, Boolean> tasks) {
		for (String key : tasks.keySet()) {
			LogUtil.i(TAG,
					"hasUnUploadedTask >>>>  key : " + key + "  value :"
							+ tasks.get(key));
			if (!tasks.get(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds one JSON array from the rows in list order, posts it and on success deletes exactly
	 * the posted ids. Returns true only when a batch was sent or deleted. Rows whose content fails
	 * to parse are skipped and, not being in ids, stay in the table.
	 */
	private boolean uploadRecordToServer(List<Record> data, String tableName, String url) {
		int len = data.size();

		JSONArray array = new JSONArray();
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			try {
				Record record = data.get(i);
				JSONObject json = new JSONObject(record.mContent);

				if ("tvplaydata".equals(tableName)) {
					String realUrl = json.optString("real_play_url");
					if (!RecordEntity.isEmptyString(realUrl)) {
						// Only the uploaded copy carries real_play_url passed through
						// getDecodeUrl; the stored row keeps its original value.
						json.put("real_play_url", getDecodeUrl(realUrl));
					}
				}

				// Batches are capped near 10 KB of JSON: the loop stops at the first record that
				// would push the array to SIZE_10_K or more, and later records wait for the next
				// pass. A first record that alone reaches the cap is sent on its own.
				if (array.length() > 0
						&& array.toString().length() + json.toString().length() >= SIZE_10_K) {
					// Example: with the array at 9000 characters, a 1500-character record gives
					// 10500 >= 10240 and stops the loop, while a 1000-character record gives 10000
					// and is added.
					LogUtil.i(TAG, "content length longer than 10k >>>>>> " + i);
					break;
				} else {
					ids.add(record.mId);
					array.put(json);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An empty array (no rows parsed) returns false, which the callers treat as an upload
		// failure.
		if (array.length() > 0) {
			String content = array.toString();
			LogUtil.i(TAG, "upload " + tableName + " to url :" + url);
			LogUtil.i(TAG, tableName + " content " + content);
			if (mDeleteRecordFail) {
				Log.d(TAG, "try to delete table:" + tableName);
				mDeleteRecordFail = mDBIO.deleteRecords(ids, tableName) < 0;
				Log.d(TAG, "delete table result:" + mDeleteRecordFail);
				return true;
			} else if (postStringToServer(url, content)) {
				Log.d(TAG, "upload " + tableName + " success and clear cache");
				// The flag keeps a negative delete count for the next call; true is returned even
				// if this delete failed.
				mDeleteRecordFail = mDBIO.deleteRecords(ids, tableName) < 0;
				return true;
			}
		}
		return false;
	}

	private void removeUploadTasks() {
		// Called at the start of each full pass so the periodic passes do not run in between; they
		// are posted again when the full pass ends.
		getHandler().removeMessages(MSG_UPLOAD_REAL_TIME_RECORD_TO_SERVER);
		getHandler().removeMessages(MSG_UPLOAD_RECORD_TO_SERVER);
	}

	private String getTaskFromAllTaskList() {
		for (String key : ALL_TASK_LIST.keySet()) {
			if (!ALL_TASK_LIST.get(key)) {
				return key;
			}
		}
		return "";
	}

	/**
	 * Handles one table per message: the first table still false in ALL_TASK_LIST is tried, then
	 * the pass posts itself again after 10 to 30 s until every table is done.
	 */
	private void tryUploadAllRecordToServer() {
		// 从ALL_TASK_LIST 中找到第一个未上传的条目
		removeUploadTasks();
		String task = getTaskFromAllTaskList();
		if (!RecordEntity.isEmptyString(task)) {
			if ("videorealtimedata".equals(task)
					&& mUploadVideoRealRecordIndex != UPLOAD_VIDEO_REAL_TIME_RECORD) {
				// 不上传视频顿帧数据
				LogUtil.i(TAG, "mUploadVideoRealRecordIndex === " + mUploadVideoRealRecordIndex
						+ "  do not upload video real time record ===== ");
				mDBIO.deleteAllRecordFromTable("videorealtimedata");
				// Marking the table done here makes the check below skip its upload.
				ALL_TASK_LIST.put(task, true);
			}

			if (!ALL_TASK_LIST.get(task)) {
				// 上传数据
				List<Record> data = mDBIO.queryRecordsFromTable(task);
				if (!data.isEmpty()) {
					// A failure on a non-real-time table marks it done at once so the pass moves
					// on; its rows stay in the table for a later pass.
					if (!uploadRecordToServer(data, task, getFullUrl(API_MAP.get(task)))) {
						if ("tvrealtimedata".equals(task)
								|| "videorealtimedata".equals(task)) {
							mRealTimeFailedTime++;
							// After two failed real-time uploads, the table's rows are dropped and
							// the table counts as done. The counter is shared with
							// tryUploadRealTimeData and goes back to 0 so the next table starts fresh.
							if (mRealTimeFailedTime >= 2) {
								mRealTimeFailedTime = 0;
								refreshRealTimeRecord(data, task);
								mDBIO.deleteAllRecordFromTable(task);
								ALL_TASK_LIST.put(task, true);
							}
						} else {
							// 重试失败，跳过，尝试上传后面的条目
							ALL_TASK_LIST.put(task, true);
						}
					} else {
						mRealTimeFailedTime = 0;
						refreshRealTimeRecord(data, task);
						// A capped batch leaves rows behind, so the flag stays false and the same
						// table is tried again on the next message until it is empty.
						if (mDBIO.queryRecordsFromTable(task).isEmpty()) {
							// 表示已经上传成功，改变本地存储中的状态
							LogUtil.i(TAG, "tryUploadAllRecordToServer " + task
									+ " to server success >>>>>> ");
							ALL_TASK_LIST.put(task, true);
						}
					}
				} else {
					// 表格中数据为空，当前table 不需要再上传
					ALL_TASK_LIST.put(task, true);
				}
			}
		}

		// The full pass ends by posting the ad records and handing off to the two periodic loops.
		// ALL_TASK_LIST stays all true until the next flush.
		if (hasUnUploadedTask(ALL_TASK_LIST)) {
			// 进入随机上传任务
			handleUploadMessage(MSG_UPLOAD_ALL_RECORD_TO_SERVER, getRandomLoopDuration());
		} else {
			uploadAdCountRecord();
			// 全部完成后，重新设置为默认定时工作表格：
			handleUploadMessage(MSG_UPLOAD_RECORD_TO_SERVER, mUploadInterval);
			// 上传实时播放数据
			handleUploadMessage(MSG_UPLOAD_REAL_TIME_RECORD_TO_SERVER, mRealTimeInterval);
		}
	}

	private String getTaskFromNormalTaskList() {
		for (String key : NORMAL_TASK_LIST.keySet()) {
			if (!NORMAL_TASK_LIST.get(key)) {
				return key;
			}
		}
		return "";
	}

	/**
	 * Handles one table per message like the full pass, but over NORMAL_TASK_LIST. A failed table
	 * is skipped for the rest of the cycle. Once all tables are done, the flags reset and the next
	 * cycle waits mUploadInterval, 30 min by default.
	 */
	private void tryUploadDefaultData() {
		String task = getTaskFromNormalTaskList();
		if (!RecordEntity.isEmptyString(task)) {

			List<Record> data = mDBIO.queryRecordsFromTable(task);
			if (!data.isEmpty()) {
				if (!uploadRecordToServer(data, task, getFullUrl(API_MAP.get(task)))) {
					NORMAL_TASK_LIST.put(task, true);
				} else {
					if (mDBIO.queryRecordsFromTable(task).isEmpty()) {
						// 表示已经上传成功，改变本地存储中的状态
						NORMAL_TASK_LIST.put(task, true);
					}

				}
			} else {
				// 表格中数据为空，当前table 不需要再上传
				NORMAL_TASK_LIST.put(task, true);
			}

		}

		if (hasUnUploadedTask(NORMAL_TASK_LIST)) {
			handleUploadMessage(MSG_UPLOAD_RECORD_TO_SERVER, getRandomLoopDuration());
		} else {
			initNormalTaskList();
			// 重置定时任务
			handleUploadMessage(MSG_UPLOAD_RECORD_TO_SERVER, mUploadInterval);
		}

	}

	private String getTaskFromRealTimeList() {
		for (String key : REALTIME_TASK_LIST.keySet()) {
			if (!REALTIME_TASK_LIST.get(key)) {
				return key;
			}
		}
		return "";
	}

	/**
	 * Handles REALTIME_TASK_LIST like the other passes. A failing table gets one more try: the
	 * first failure posts again after 10 to 30 s, and the second drops all its rows and marks it
	 * done. When both tables are done, the flags and the failure count reset and the next run
	 * waits mRealTimeInterval.
	 */
	private void tryUploadRealTimeData() {
		String taskName = getTaskFromRealTimeList();
		if (!RecordEntity.isEmptyString(taskName)) {
			if ("videorealtimedata".equals(taskName)
					&& mUploadVideoRealRecordIndex != UPLOAD_VIDEO_REAL_TIME_RECORD) {
				// 不上传视频顿帧数据
				LogUtil.i(TAG, "mUploadVideoRealRecordIndex === " + mUploadVideoRealRecordIndex
						+ "  do not upload video real time record ===== ");
				// Rows are deleted rather than kept, so the table does not grow while these
				// uploads are off.
				mDBIO.deleteAllRecordFromTable("videorealtimedata");
				REALTIME_TASK_LIST.put(taskName, true);
			}

			if (!REALTIME_TASK_LIST.get(taskName)) {
				// 尝试上传当前选项
				List<Record> data = mDBIO.queryRecordsFromTable(taskName);
				if (!data.isEmpty()) {
					if (!uploadRecordToServer(data, taskName, getFullUrl(API_MAP.get(taskName)))) {
						mRealTimeFailedTime++;
						if (mRealTimeFailedTime >= 2) {
							mRealTimeFailedTime = 0;
							// 重试失败，跳过，尝试上传后面的条目
							REALTIME_TASK_LIST.put(taskName, true);
							refreshRealTimeRecord(data, taskName);
							mDBIO.deleteAllRecordFromTable(taskName);
						}
					} else {
						mRealTimeFailedTime = 0;
						// 将实时记录刷新，删除已上传数据
						refreshRealTimeRecord(data, taskName);

						if (mDBIO.queryRecordsFromTable(taskName).isEmpty()) {
							// 表示已经上传成功，改变本地存储中的状态
							REALTIME_TASK_LIST.put(taskName, true);
							LogUtil.i(TAG, "tryUploadRealTimeData " + taskName
									+ " to server success >>>>>> ");
						}

					}
				} else {
					// 表格中数据为空，当前table 不需要再上传
					REALTIME_TASK_LIST.put(taskName, true);
				}

			}
		}

		if (hasUnUploadedTask(REALTIME_TASK_LIST)) {
			handleUploadMessage(MSG_UPLOAD_REAL_TIME_RECORD_TO_SERVER, getRandomLoopDuration());
		} else {
			initRealTimeTaskList();
			mRealTimeFailedTime = 0;
			// 重置定时任务
			handleUploadMessage(MSG_UPLOAD_REAL_TIME_RECORD_TO_SERVER, mRealTimeInterval);
		}
	}

	/***
	 * 若当前直播会话的记录在已上传数据中，刷新该会话的实时记录
	 * 
	 * @param data
	 * @param tableName
	 */
	private void refreshRealTimeRecord(List<Record> data, String tableName) {
		// Only tvrealtimedata is handled. If the cached tv_play record's id is among the rows just
		// sent or dropped, refreshRecord is called on it once; other tables do nothing.
		if (RecordEntity.isEqualsString(tableName, "tvrealtimedata")) {
			RecordEntity e = sSessionList.get("tv_play");
			if (e != null) {
				for (Record r : data) {
					if (RecordEntity.isEqualsString(r.mId, e.getId())) {
						((TvPlayRecord) e).refreshRecord();
						LogUtil.i(TAG, "refresh record >>>>> ");
						break;
					}
				}
			}
		}

	}

	/**
	 * Example: "/urlParse" gives mUploadUrl + "/urlParse", and "/tvRealTimeData" gives
	 * mRealTimeUploadUrl + "/tvRealTimeData". "customUrl", in any case, returns
	 * mUploadUrlCustomized alone. Paths outside API_MAP, such as "/adsClick" and "/p2p", use
	 * mUploadUrl.
	 */
	private String getFullUrl(String api) {
		if (API_CUSTOM_UPLOAD.equalsIgnoreCase(api)) {
			return mUploadUrlCustomized;
		} else if (API_TV_REALTIME.equals(api)) {
			return mRealTimeUploadUrl + api;
		} else {
			return mUploadUrl + api;
		}
	}

	/**
	 * Returns defValue only when the key is absent, because readAlvilinOnlineConfig never stores
	 * empty values.
	 */
	public String getAlvilinConfigParams(String key, String defValue) {
		String value = mAlvilinOnlineParams.get(key);
		if (value == null) {
			value = defValue;
		}
		return value;
	}

	/**
	 * A missing key, or a value that Integer.parseInt rejects, yields defValue; "1" gives 1.
	 */
	public int getAlvilinConfigParams(String key, int defValue) {
		String value = mAlvilinOnlineParams.get(key);
		int result = defValue;
		if (value != null) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The cache file holds a JSON array of objects with name and value fields. The map is cleared
	 * only after the array parses, so a missing, empty or unparsable file keeps the previous
	 * parameters.
	 */
	private void readAlvilinOnlineConfig() {
		// 获取json字符串
		File alvilinParam = new File(mContext.getCacheDir() + "/paramters.xml");
		try {
			if (alvilinParam.exists()) {
				String onlineConfig = getStringFromInputStream(new FileInputStream(alvilinParam));
				if (!RecordEntity.isEmptyString(onlineConfig)) {
					JSONArray arr = new JSONArray(onlineConfig);
					mAlvilinOnlineParams.clear();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject item = arr.optJSONObject(i);
						String name = item.optString("name");
						String value = item.optString("value");
						if (!RecordEntity.isEmptyString(name)
								&& !RecordEntity.isEmptyString(value)) {
							mAlvilinOnlineParams.put(name, value);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The local parameter online_params_type chooses where the data_statistics JSON comes from: 1
	 * (ALVILIN_PARAMS) uses the local map, and anything else uses MobclickAgent. In that JSON,
	 * positive intervals (milliseconds, used as handler delays) and non-empty URLs replace the
	 * current values; missing or non-positive ones keep them.
	 */
	private void initParams() {
		readAlvilinOnlineConfig();
		// 由振龙配置表决定参数来源，默认使用友盟在线参数
		int type = getAlvilinConfigParams("online_params_type", UMENG_PARAMS);
		mUseAlvilinOnlineParams = (type == ALVILIN_PARAMS);
		String json;
		if (mUseAlvilinOnlineParams) {
			json = getAlvilinConfigParams(UMENG_KEY, "");
		} else {
			json = getUmengConfigParams(mContext, UMENG_KEY, null);
		}

		LogUtil.i(TAG, "config json :" + json);
		if (!RecordEntity.isEmptyString(json)) {
			try {
				JSONObject obj = new JSONObject(json);

				// 获取上传数据间隔时间
				int uploadInterVal = obj.optInt(UPLOAD_INTERVAL_KEY);
				LogUtil.i(TAG, "upload interval --- " + uploadInterVal);
				if (uploadInterVal > 0) {
					mUploadInterval = uploadInterVal;
				}

				// 获取当前上传 url 地址
				String url = obj.optString(UPLOAD_URL_KEY);
				LogUtil.i(TAG, "upload url --- " + url);
				if (!RecordEntity.isEmptyString(url)) {
					mUploadUrl = url;
				}

				// 获取当前上传 customised url 地址
				url = obj.optString(CUSTOM_UPLOAD_URL_KEY);
				LogUtil.i(TAG, "customized upload url --- " + url);
				if (!RecordEntity.isEmptyString(url)) {
					mUploadUrlCustomized = url;
				}

				// 获取当前实时上传 url 地址
				url = obj.optString(REALTIME_UPLOAD_URL_KEY);
				LogUtil.i(TAG, "realtime upload url --- " + url);
				if (!RecordEntity.isEmptyString(url)) {
					mRealTimeUploadUrl = url;
				}
				// 获取当前实时上传 间隔时间
				int realtimeUploadInterval = obj.optInt(UPLOAD_REALTIME_INTEVERVAL_KEY);
				LogUtil.i(TAG, "real time upload interval --- " + realtimeUploadInterval);

				if (realtimeUploadInterval > 0) {
					mRealTimeInterval = realtimeUploadInterval;
				}

				// 是否上传视频实时记录
				mUploadVideoRealRecordIndex = obj.optInt(UPLOAD_VIDEO_REALTIME_RECORD_INDEX_KEY);
				LogUtil.i(TAG, "mUploadVideoRealRecordIndex  --- " + mUploadVideoRealRecordIndex);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String getUmengConfigParams(Context context, String key, String defaultValue) {
		String value = MobclickAgent.getConfigParams(context, key);
		// Both null and "" fall back to defaultValue.
		if (value == null || "".equals(value)) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Turns the decoded bytes into a String with the platform default charset.
	 */
	private String getDecodeUrl(String orignUrl) {
		try {
			// If decoding fails, the original string is returned unchanged.
			orignUrl = new String(Base64.decode(orignUrl.getBytes(), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orignUrl;
	}

	/**
	 * Posts every valid cached ad record in one array and, on success, removes only those session
	 * ids, so invalid records stay cached. On failure it retries after 3 s while mRetryTime stays
	 * below 3: from 0, the first two failures retry, and the third stops until a new valid ad
	 * event resets the count.
	 */
	private void uploadAdCountRecord() {
		if (!sCountSessionList.isEmpty()) {
			JSONArray array = new JSONArray();
			List<String> ids = new ArrayList<String>();
			for (String key : sCountSessionList.keySet()) {
				try {
					RecordEntity r = sCountSessionList.get(key);
					if (r.isValid()) {
						ids.add(key);
						// record2String must yield JSON object text; a record that fails to parse
						// is skipped and stays cached.
						array.put(new JSONObject(r.record2String()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String content = array.toString();

			LogUtil.i(TAG, " content " + content);
			if (array.length() > 0) {
				if (postStringToServer(getFullUrl(API_AD_CLICK), content)) {
					LogUtil.i(TAG, "upload ad record data to " + getFullUrl(API_AD_CLICK)
							+ " success and clear cache");
					for (String key : ids) {
						sCountSessionList.remove(key);
					}
				} else {
					mRetryTime++;
					if (mRetryTime < 3) {
						handleUploadMessage(MSG_UPLOAD_AD_COUNT_RECORD_TO_SERVER, 3000);
					} else {
						LogUtil.i(TAG, "upload ad record failed -- ");
					}
				}
			}

		} else {
			LogUtil.i(TAG, "ad record is empty do nothing ---- ");
		}
	}

	private int getRandomLoopDuration() {
		// nextInt(3) gives 0 to 2, so the delay is 10, 20 or 30 seconds; for example, 0 gives 10 *
		// 1 * 1000 = 10000 ms.
		int time = 10 * (new Random().nextInt(3) + 1);
		return time * 1000;
	}

	/**
	 * Used only for log text; MSG_ON_SESSION is not listed and falls to MSG_UNKNOWN.
	 */
	private String getMessage(int msg) {
		String name;
		switch (msg) {
		case MSG_SAVE_RECORD_TO_TABLE:
			name = "MSG_SAVE_RECORD_TO_TABLE";
			break;
		case MSG_UPLOAD_AD_COUNT_RECORD_TO_SERVER:
			name = "MSG_UPLOAD_AD_COUNT_RECORD_TO_SERVER";
			break;
		case MSG_UPLOAD_RECORD_TO_SERVER:
			name = "MSG_UPLOAD_RECORD_TO_SERVER";
			break;
		case MSG_UPLOAD_REAL_TIME_RECORD_TO_SERVER:
			name = "MSG_UPLOAD_REAL_TIME_RECORD_TO_SERVER";
			break;
		case MSG_UPLOAD_ALL_RECORD_TO_SERVER:
			name = "MSG_UPLOAD_ALL_RECORD_TO_SERVER";
			break;
		case MSG_UPLOAD_ALVILIN_ERROR_RECORD:
			name = "MSG_UPLOAD_ALVILIN_ERROR_RECORD";
			break;
		default:
			name = "MSG_UNKNOWN";
			break;
		}
		return name;
	}

	// 把振龙P2P错误记录上报服务器，并清空记录
	private static final int MSG_UPLOAD_ALVILIN_ERROR_RECORD = 32769;

	/**
	 * Creates the error thread on first use. Removing before sending keeps one pending message, as
	 * handleUploadMessage does for the worker.
	 */
	private void handleUploadAlvilinErrorRecord(int msg, long delay) {
		if (mAlvilinErrorHandler == null) {
			HandlerThread t = new HandlerThread("error_record_thread");
			t.start();
			mAlvilinErrorHandler = new Handler(t.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_UPLOAD_ALVILIN_ERROR_RECORD:
						uploadAlvilinErrorToserver();
						break;

					default:
						break;
					}

				}

			};
		}
		mAlvilinErrorHandler.removeMessages(msg);
		mAlvilinErrorHandler.sendEmptyMessageDelayed(msg, delay);
		LogUtil.i(TAG, "handle message  " + getMessage(msg) + "  delay :" + delay);
	}

	/**
	 * Runs on the error thread. The list is cleared only after a 200 reply, and the next run is
	 * scheduled whatever the outcome, so the cycle repeats every 30 min until exit removes it.
	 */
	private void uploadAlvilinErrorToserver() {
		if (!TvPlayRecord.ALVILIN_P2P_ERROR_LIST.isEmpty()) {
			JSONArray array = new JSONArray();
			for (JSONObject o : TvPlayRecord.ALVILIN_P2P_ERROR_LIST) {
				try {
					array.put(o);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (array.length() > 0) {
				String content = array.toString();
				String url = getFullUrl("/p2p");
				LogUtil.i(TAG, "upload alvilin p2p error record  to url :" + url);
				LogUtil.i(TAG, "alvilin p2p error record content " + content);
				if (postStringToServer(url, content)) {
					TvPlayRecord.ALVILIN_P2P_ERROR_LIST.clear();
					LogUtil.i(TAG, "uoload alvilin p2p error record success error list size : "
							+ TvPlayRecord.ALVILIN_P2P_ERROR_LIST.size());
				}
			}
		}

		// 半个小时后再上传一次
		handleUploadAlvilinErrorRecord(MSG_UPLOAD_ALVILIN_ERROR_RECORD, 30 * 60 * 1000);
	}

	/**
	 * versionCode, distributor and model are always put, even when null. province, city and isp
	 * are put only when the system setting is non-empty, and province falls back from
	 * key_local_region to local_region.
	 */
	private void apendBaseInfo(Map<String, Object> event) {
		if (event != null) {
			event.put("versionCode", mVersionCode);
			event.put("distributor", mDis);
			event.put("model", Build.MODEL);

			String province = Settings.System.getString(mContext.getContentResolver(),
					"key_local_region");
			if (RecordEntity.isEmptyString(province)) {
				province = Settings.System.getString(mContext.getContentResolver(), "local_region");
			}
			if (!RecordEntity.isEmptyString(province)) {
				event.put("province", province);
			}

			String city = Settings.System.getString(mContext.getContentResolver(), "local_city");
			if (!RecordEntity.isEmptyString(city)) {
				event.put("city", city);
			}
			String isp = Settings.System.getString(mContext.getContentResolver(), "local_isp");
			if (!RecordEntity.isEmptyString(isp)) {
				event.put("isp", isp);
			}

		}

	}

	/**
	 * Joins the lines without their line breaks, decoded with the platform default charset;
	 * available() only sizes the builder. Closes both streams and returns an empty string on any
	 * error.
	 */
	private static String getStringFromInputStream(InputStream in) {
		BufferedReader br = null;
		try {
			StringBuilder sb = new StringBuilder(in.available());
			br = new BufferedReader(new InputStreamReader(in));
			String temp = null;
			while ((temp = br.readLine()) != null) {
				sb.append(temp);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeIO(in);
			closeIO(br);
		}
		return "";
	}

	/**
	 * Each call builds its own client and shuts its connection manager down in finally, so nothing
	 * is pooled between posts. Only status 200 counts as success; any other status, or any thrown
	 * error, returns false.
	 */
	private static boolean postStringToServer(String url, String content) {
		HttpClient httpClient = createHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			LogUtil.i(TAG, "live tv url - " + httpPost.getURI());

			StringEntity strEntity = new StringEntity(content, "UTF-8");
			strEntity.setContentType("application/json");
			httpPost.setEntity(strEntity);
			HttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == 200) {
				return true;
			} else {
				// Consumes the body of a non-200 response before the manager shuts down.
				response.getEntity().consumeContent();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		Log.v(TAG, "post string to server failed");
		return false;
	}

	/** create params for HttpClient */
	private static HttpParams createHttpParams() {
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// Connecting and reading each time out after 5000 ms, so a stalled server holds the
		// calling thread for a bounded wait in each phase.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		return params;
	}

	/**
	 * create an HttpClient which supports the http protocol only.
	 */
	private static DefaultHttpClient createHttpClient() {
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		SocketFactory sf = PlainSocketFactory.getSocketFactory();
		// Only http on port 80 is registered, so a configured https URL fails in execute and
		// postStringToServer returns false.
		supportedSchemes.register(new Scheme("http", sf, 80));

		final HttpParams httpParams = createHttpParams();
		// Redirects are followed automatically.
		HttpClientParams.setRedirecting(httpParams, true);

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
		return new DefaultHttpClient(ccm, httpParams);
	}

	/**
	 * Errors on close are printed and ignored so the caller's second close still runs.
	 */
	private static void closeIO(Closeable io) {
		if (io != null) {
			try {
				io.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
