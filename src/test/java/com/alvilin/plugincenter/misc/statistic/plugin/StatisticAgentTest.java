/*
 * Checks StatisticAgent end to end against the local server. It covers moving rows out of tempdata
 * when the agent starts in the live TV process, and routing custom and hot_tv_push records. It
 * also covers the order and delete rules of a flush over every table, the size limit of one post,
 * where the online settings come from, that exit cancels uploads, and opening older or newer
 * databases. Where a test needs stored data, rows are written directly with StatisticIO before the
 * agent is built.
 */
package com.alvilin.plugincenter.misc.statistic.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvilin.plugincenter.misc.statistic.database.Record;
import com.alvilin.plugincenter.misc.statistic.database.StatisticIO;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StatisticAgentTest extends AgentTestBase {

	/**
	 * Listed in the same order as the paths the flush test expects, so table i is paired with the
	 * i-th path there.
	 */
	private static final String[] ALL_TABLES = { "customdata", "tvplaydata", "videostuckdata", "videoparsedata",
			"videoplaydata", "tvrealtimedata", "videorealtimedata", "clickdata" };

	@Test
	public void startMovesTempRowsIntoNormalTablesThenPostsThem() throws Exception {
		writeSettings("");
		agent = new StatisticAgent(context);
		// No flush, and only a start event, so the session stays open and is stored in tempdata.
		send(event("session_id", "r1", "session_type", "tv_recommend_play", "event_type", "event_session_start",
				"time_stamp", 1000L, "channel", "CCTV-5"));
		idle(1);
		assertEquals("r1", rows("tempdata").get(0).mId);
		agent.exit();

		// In the host's live TV process the agent flushes as it starts.
		ActivityManager.RunningAppProcessInfo liveTv = new ActivityManager.RunningAppProcessInfo();
		// The shadow ActivityManager reports this single running process to the next agent.
		liveTv.processName = "live.tv";
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Arrays.asList(liveTv));
		agent = new StatisticAgent(context);
		// Checked with no idle, so the move from tempdata to clickdata has to be done by the time
		// the constructor returns.
		assertTrue(rows("tempdata").isEmpty());
		assertTrue(rows("clickdata").toString(), idsOf("clickdata").contains("r1"));
		idle(300);
		// After the clock runs, the moved row is posted as a click record and then deleted.
		assertTrue(String.join("", bodies("/videoSomeBgData")).contains("CCTV-5"));
		assertTrue(rows("clickdata").isEmpty());
	}

	@Test
	public void customEventAndHotPushGoToCustomizedUrlWhileOpenSessionWaits() throws Exception {
		writeSettings("");
		agent = new StatisticAgent(context);
		agent.flush();
		// The first event has no session_type or time stamp, only stat_id and name, and still
		// reaches the customized URL.
		send(event("session_id", "c1", "stat_id", "s1", "name", "menu"),
				event("session_id", "h1", "session_type", "hot_tv_push", "event_type", "event_session_start",
						"time_stamp", 1000L, "channel", "hot"),
				event("session_id", "h1", "session_type", "hot_tv_push", "event_type", "pause", "time_stamp", 3000L),
				event("session_id", "h1", "session_type", "hot_tv_push", "event_type", "continue", "time_stamp", 5000L),
				event("session_id", "h1", "session_type", "hot_tv_push", "event_type", "event_session_end",
						"time_stamp", 11000L),
				event("session_id", "h2", "session_type", "hot_tv_push", "event_type", "event_session_start",
						"time_stamp", 12000L));
		// The events are handled first, then the flush uploads whatever ended sessions and custom
		// events are stored.
		idle(1);
		agent.flush();
		idle(300);
		List<String> custom = bodies("/custom");
		assertEquals(1, custom.size());
		JSONArray posted = new JSONArray(custom.get(0));
		assertEquals(2, posted.length());
		String all = posted.toString();
		assertTrue(all, all.contains("\"stat_id\":\"s1\"") && all.contains("\"name\":\"menu\""));
		// The two records are not relied on to keep the order they were sent in, so the hot record
		// is picked by its channel field.
		JSONObject hot = posted.getJSONObject(0).has("channel") ? posted.getJSONObject(0) : posted.getJSONObject(1);
		// The hot_tv_push record gets a fixed stat_id, not one taken from its events.
		assertEquals("55b748fca310bd8c1300519e", hot.getString("stat_id"));
		// The end at 11000 less the start at 1000 is 10000. Less the 2000 paused between 3000 and
		// 5000, that leaves 8000.
		assertEquals(8000, hot.getLong("duration"));
		// h2 only started, so it waits in tempdatacustom instead of being posted.
		assertEquals(Arrays.asList("h2"), idsOf("tempdatacustom"));
	}

	@Test
	public void flushPostsEveryTableInOrderAndDeletesRowsOnlyAfter200() throws Exception {
		// Adds upload_video_real_time_record 1 to the settings besides the three URLs.
		writeSettings("\"upload_video_real_time_record\":1");
		StatisticIO io = StatisticIO.getInstance(context);
		for (String table : ALL_TABLES) {
			// One row per table, each naming its own table in its content.
			io.addOrUpdateRecord(table, new Record(
					"id-" + table, "{\"table\":\"" + table + "\"}"));
		}
		agent = new StatisticAgent(context);
		agent.flush();
		idle(300);
		List<String> expected = Arrays.asList("/custom", "/saveStuckOfLiveTv", "/saveStuckOfLiveVideo", "/urlParse",
				"/videoPlay", "/realtime/tvRealTimeData", "/videoRealTimeData", "/videoSomeBgData");
		List<String> paths = new ArrayList<String>();
		// Copied first because the server thread may still be adding to posts.
		for (String post : new ArrayList<String>(posts)) {
			paths.add(post.substring(0, post.indexOf(' ')));
		}
		// Each table is posted once, in this fixed order, and its rows are gone once the server
		// answers 200.
		assertEquals(expected, paths);
		for (String table : ALL_TABLES) {
			assertTrue(table, rows(table).isEmpty());
		}

		// With the server stopped, every following post fails to connect.
		server.stop(0);
		for (String table : ALL_TABLES) {
			io.addOrUpdateRecord(table, new Record("again", "{}"));
		}
		agent.flush();
		idle(300);
		// Rows of normal tables survive a failed post and wait for the next flush: customdata and
		// clickdata still hold their one row.
		assertEquals(1, rows("customdata").size());
		assertEquals(1, rows("clickdata").size());
		// Real-time rows are dropped after two failed posts.
		assertTrue(rows("tvrealtimedata").isEmpty());
	}

	@Test
	public void postsStayUnderTenKilobytes() throws Exception {
		writeSettings("");
		StatisticIO io = StatisticIO.getInstance(context);
		// 30 rows of about 1 KB each make about 30 KB in all, which has to be split across several
		// posts.
		char[] text = new char[1000];
		Arrays.fill(text, 'x');
		for (int i = 0; i < 30; i++) {
			io.addOrUpdateRecord("clickdata", new Record("k" + i,
					new JSONObject().put("text", new String(text)).toString()));
		}
		agent = new StatisticAgent(context);
		agent.flush();
		// A longer run than the other tests, leaving time for the several posts the split needs.
		idle(400);
		int count = 0;
		for (String body : bodies("/videoSomeBgData")) {
			// Each post stays below 10 KB, and together they carry all 30 records, with none left
			// in the table.
			assertTrue(body.length() < 10 * 1024);
			count += new JSONArray(body).length();
		}
		assertEquals(30, count);
		assertTrue(rows("clickdata").isEmpty());
	}

	@Test
	public void onlineSettingsComeFromParamsFileOrUmeng() throws Exception {
		// With online_params_type 1 the data_statistics settings are read from paramters.xml.
		writeParams("1", "{\"upload_url\":\"" + baseUrl + "/alvilin\"}");
		agent = new StatisticAgent(context);
		agent.flush();
		send(event("session_id", "k1", "session_type", "search", "keyword", "news", "time_stamp", 1000L));
		idle(300);
		assertEquals(1, bodies("/alvilin/videoSomeBgData").size());
		// A name whose value is not a number, like data_statistics, gives back the default. So
		// does a missing name.
		assertEquals(1, agent.getAlvilinConfigParams("online_params_type", 0));
		assertEquals(7, agent.getAlvilinConfigParams("data_statistics", 7));
		assertEquals("none", agent.getAlvilinConfigParams("missing", "none"));

		// With online_params_type 0 the settings come from Umeng's shared preferences instead. The
		// next flush loads them, so later posts go to /umeng.
		writeParams("0", "{}");
		context.getSharedPreferences(MobclickAgent.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("data_statistics", "{\"upload_url\":\"" + baseUrl + "/umeng\"}").commit();
		agent.flush();
		send(event("session_id", "k2", "session_type", "search", "keyword", "sport", "time_stamp", 2000L));
		idle(300);
		assertEquals(1, bodies("/umeng/videoSomeBgData").size());
		assertTrue(bodies("/umeng/videoSomeBgData").get(0).contains("sport"));
	}

	@Test
	public void exitStopsEveryPendingUpload() throws Exception {
		writeSettings("");
		agent = new StatisticAgent(context);
		agent.flush();
		send(event("session_id", "k1", "session_type", "search", "time_stamp", 1000L));
		// Exit comes right after the event, before any idle, so nothing has run on the agent's
		// threads yet.
		agent.exit();
		// Even 2000 seconds later no request reaches the server.
		idle(2000);
		assertTrue(posts.isEmpty());
	}

	@Test
	public void versionOneDatabaseIsUpgradedKeepingItsRows() throws Exception {
		// Builds a version 1 database by hand, with six tables and one row in tvplaydata.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("statistic.db"), null);
		for (String table : new String[] { "videoparsedata", "videoplaydata", "videostuckdata", "videorealtimedata",
				"tvplaydata", "tvrealtimedata" }) {
			db.execSQL("CREATE TABLE " + table + "(id TEXT PRIMARY KEY, content TEXT)");
		}
		db.execSQL("INSERT INTO tvplaydata VALUES ('old', '{}')");
		db.setVersion(1);
		db.close();

		// Opening it runs the upgrade. The upgrade keeps the old row and brings the table count to
		// 13, leaving out Android's metadata table and SQLite's sequence table.
		agent = new StatisticAgent(context);
		assertEquals(Arrays.asList("old"), idsOf("tvplaydata"));
		Cursor cursor = SQLiteDatabase.openDatabase(context.getDatabasePath("statistic.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY).rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table'"
						+ " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
		cursor.moveToFirst();
		assertEquals(13, cursor.getInt(0));
	}

	@Test
	public void newerDatabaseIsOpenedKeepingItsRows() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("statistic.db"), null);
		db.execSQL("CREATE TABLE customdata(id TEXT PRIMARY KEY, content TEXT)");
		db.execSQL("INSERT INTO customdata VALUES ('kept', '{}')");
		// Marked version 9; the agent still opens this database without dropping customdata or its
		// row.
		db.setVersion(9);
		db.close();

		agent = new StatisticAgent(context);
		assertEquals(Arrays.asList("kept"), idsOf("customdata"));
	}

	/**
	 * Ids of a table's rows in query order.
	 */
	private List<String> idsOf(String table) {
		List<String> ids = new ArrayList<String>();
		for (Record r : rows(table)) {
			ids.add(r.mId);
		}
		return ids;
	}
}
