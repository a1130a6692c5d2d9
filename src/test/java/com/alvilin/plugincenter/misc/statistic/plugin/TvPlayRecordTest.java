/*
 * Drives the statistic agent with timed tv_play events from one session and checks what it posts
 * and what it leaves in tvplaydatatemp. One test ends the session and expects a decoded play
 * record plus a separate error record. The other leaves the session open and expects real-time
 * posts.
 */
package com.alvilin.plugincenter.misc.statistic.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TvPlayRecordTest extends AgentTestBase {

	/**
	 * Every event here belongs to session t1 of type tv_play.
	 */
	private static Map<String, Object> tv(String type, long time, Object... fields) {
		return session("t1", "tv_play", type, time, fields);
	}

	@Test
	public void endedSessionIsPostedDecodedWithStucksAndItsErrorToP2p() throws Exception {
		writeSettings("");
		agent = new StatisticAgent(context);
		agent.flush();
		// The URL is sent Base64-encoded, and the assertions expect the posted record to hold it
		// decoded.
		String url = android.util.Base64.encodeToString("http://live/1.m3u8".getBytes(), 0);
		send(tv("event_session_start", 1000L, "program_id", "cctv1", "device_id", "dev"),
				tv("set_play_url", 1100L, "real_play_url", url),
				tv("decoder_change", 1150L, "decoder", 1), tv("decoder_change", 1160L, "decoder", 3),
				tv("prepared", 1500L),
				tv("stuck_start", 2000L), tv("stuck_start", 3000L), tv("session_live", 4000L),
				tv("stuck_start", 5000L), tv("session_live", 6000L),
				tv("pause", 7000L), tv("pause", 8000L), tv("continue", 10000L),
				tv("play_error", 10500L, "error_code", 7, "real_play_url", url),
				tv("event_session_end", 11000L));
		idle(1);
		agent.flush();
		idle(300);
		JSONObject play = new JSONArray(bodies("/saveStuckOfLiveTv").get(0)).getJSONObject(0);
		assertEquals("http://live/1.m3u8", play.getString("real_play_url"));
		// Time from session start to prepared: 1500 - 1000 = 500.
		assertEquals(500L, play.getLong("play_start"));
		// Both decoder changes are kept in order, joined by a bar.
		assertEquals("1|3", play.getString("decoder"));
		// The session spans 11000 - 1000 = 10000; the pause from 7000 to the continue at 10000
		// removes 3000, and the repeated pause at 8000 changes nothing.
		assertEquals(7000L, play.getLong("duration"));
		JSONArray stucks = play.getJSONArray("stuck_info");
		assertEquals(1, stucks.length());
		// The stuck opens at 2000, the repeat at 3000 does not restart it, and session_live at
		// 4000 closes it.
		assertEquals(2000L, stucks.getJSONObject(0).getLong("start"));
		assertEquals(2000L, stucks.getJSONObject(0).getLong("duration"));

		JSONObject error = new JSONArray(bodies("/p2p").get(0)).getJSONObject(0);
		assertEquals("cctv1", error.getString("program_id"));
		assertEquals("dev", error.getString("device_id"));
		assertEquals(7, error.getInt("error_code"));
		assertEquals(10500L, error.getLong("time_stamp"));
		assertTrue(rows("tvplaydatatemp").isEmpty());
	}

	@Test
	public void openSessionIsPostedInRealTimeAndThenMarkedUpdated() throws Exception {
		writeSettings("\"real_time_upload_interval\":60000");
		agent = new StatisticAgent(context);
		agent.flush();
		send(tv("event_session_start", 1000L, "program_id", "cctv1"));
		idle(300);
		String first = bodies("/realtime/tvRealTimeData").get(0);
		assertFalse(first, first.contains("last_update"));
		send(tv("session_live", 61000L));
		idle(120);
		String next = bodies("/realtime/tvRealTimeData").get(1);
		// The session_live at 61000 is one 60000 interval after the start.
		assertTrue(next, next.contains("last_update") && next.contains("\"duration\":60000"));
		assertEquals(1, rows("tvplaydatatemp").size());
	}
}
