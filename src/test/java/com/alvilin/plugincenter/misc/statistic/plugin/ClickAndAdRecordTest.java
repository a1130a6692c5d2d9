/*
 * Checks end to end, through the local server, how one-shot records are posted. Click-type events
 * and an ended tv_recommend_play session reach /videoSomeBgData after a flush. ad_count sessions
 * reach /adsClick without one, and a failing ad post is tried again a limited number of times.
 */
package com.alvilin.plugincenter.misc.statistic.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ClickAndAdRecordTest extends AgentTestBase {

	@Test
	public void clickEventIsPostedWithItsFieldsAndMusicUnlikeIsDropped() throws Exception {
		// Each test flushes once right after building the agent, so the settings file is loaded
		// before any event arrives.
		writeSettings("");
		agent = new StatisticAgent(context);
		agent.flush();
		// Only the search event shows up in the single posted array, so the music event with state
		// 0 is dropped.
		send(event("session_id", "m1", "session_type", "music", "event", "like", "state", 0, "time_stamp", 1000L),
				event("session_id", "s1", "session_type", "search", "event", "query", "keyword", "news",
						"device_id", "dev", "time_stamp", 2000L));
		// idle(1) lets the worker thread handle the events before the second flush picks them up.
		// The following idle(300) moves the clock so the uploads run.
		idle(1);
		agent.flush();
		idle(300);
		JSONArray posted = new JSONArray(bodies("/videoSomeBgData").get(0));
		assertEquals(1, posted.length());
		JSONObject click = posted.getJSONObject(0);
		assertEquals("search", click.getString("type"));
		assertEquals(2000L, click.getLong("date_time"));
		assertEquals("news", click.getString("keyword"));
		assertEquals("query", click.getString("event"));
		// session_id and time_stamp become the record's id and date_time, so neither reaches the
		// server.
		assertTrue(!click.has("session_id") && !click.has("time_stamp"));
	}

	@Test
	public void tvRecommendPlayPostsPlayRecordAndModuleClick() throws Exception {
		writeSettings("");
		agent = new StatisticAgent(context);
		agent.flush();
		send(event("session_id", "r1", "session_type", "tv_recommend_play", "event_type", "event_session_start",
				"time_stamp", 1000L, "device_id", "dev", "channel", "CCTV-5"),
				event("session_id", "r1", "session_type", "tv_recommend_play", "event_type", "event_session_end",
						"time_stamp", 9000L));
		idle(1);
		agent.flush();
		idle(300);
		String posted = new JSONArray(bodies("/videoSomeBgData").get(0)).toString();
		// The session's record carries event module_click and its start fields. Its duration of
		// 8000 is the end at 9000 less the start at 1000.
		assertTrue(posted, posted.contains("\"event\":\"module_click\"") && posted.contains("\"device_id\":\"dev\""));
		assertTrue(posted, posted.contains("\"channel\":\"CCTV-5\"") && posted.contains("\"duration\":8000"));
		// Once ended and posted, the session leaves no row in tempdata.
		assertTrue(rows("tempdata").isEmpty());
	}

	@Test
	public void adSessionsArePostedAtOnceWithBaseInfo() throws Exception {
		writeSettings("");
		agent = new StatisticAgent(context);
		agent.flush();
		send(event("session_id", "a1", "session_type", "ad_count", "event_type", "event_session_start", "ad_id", "A1",
				"time_stamp", 1000L),
				event("session_id", "a2", "session_type", "ad_count", "event_type", "event_session_start",
						"ad_id", "A2", "time_stamp", 2000L));
		idle(1);
		// No second flush here: both ad sessions are posted within the first second.
		String posted = String.join("", bodies("/adsClick"));
		assertTrue(posted, posted.contains("\"A1\"") && posted.contains("\"A2\""));
		// Each posted ad carries base info such as versionCode and the device model from Build.
		assertTrue(posted, posted.contains("\"versionCode\"") && posted.contains("\"model\":\"" + Build.MODEL + "\""));
	}

	@Test
	public void failedAdPostIsTriedThreeTimesThreeSecondsApart() throws Exception {
		writeSettings("");
		// Every request from here on is answered with 500.
		status = 500;
		agent = new StatisticAgent(context);
		agent.flush();
		send(event("session_id", "a1", "session_type", "ad_count", "event_type", "event_session_start",
				"time_stamp", 1000L));
		// The first try falls within the first two seconds and the second three seconds later. The
		// count then stays at three however long the clock runs.
		idle(2);
		assertEquals(1, bodies("/adsClick").size());
		idle(3);
		assertEquals(2, bodies("/adsClick").size());
		idle(30);
		List<String> tries = bodies("/adsClick");
		assertEquals(3, tries.size());
	}
}
