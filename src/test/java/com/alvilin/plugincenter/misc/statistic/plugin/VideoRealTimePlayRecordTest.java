/*
 * Plays one video_play session with two stucks and a pause, then checks which endpoints receive
 * the play record, the stuck records and the real-time record. The upload_video_real_time_record
 * setting decides whether the real-time record is sent.
 */
package com.alvilin.plugincenter.misc.statistic.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class VideoRealTimePlayRecordTest extends AgentTestBase {

	private static Map<String, Object> video(String type, long time, Object... fields) {
		return session("v1", "video_play", type, time, fields);
	}

	/**
	 * The agent is built here, so each test writes its settings before calling this.
	 */
	private void playOneVideo() {
		agent = new StatisticAgent(context);
		agent.flush();
		send(video("event_session_start", 1000L, "program_id", "movie"),
				video("stuck_start", 2000L), video("continue", 4000L),
				video("stuck_start", 5000L), video("continue", 6000L),
				video("pause", 7000L), video("continue", 9000L),
				video("event_session_end", 11000L, "program_duration", 5400, "playback_end", 10000));
		idle(1);
		agent.flush();
		idle(300);
	}

	@Test
	public void sessionPostsPlayRecordStuckAndRealTimeRecord() throws Exception {
		writeSettings("\"upload_video_real_time_record\":1");
		playOneVideo();
		JSONObject play = new JSONArray(bodies("/videoPlay").get(0)).getJSONObject(0);
		// The session spans 10000 and the pause from 7000 to 9000 removes 2000; stuck time is not
		// subtracted.
		assertEquals(8000L, play.getLong("duration"));
		assertEquals(5400, play.getInt("program_duration"));
		// The play record has no stuck_info; stucks are posted separately, each tagged with the
		// session's program_id.
		assertFalse(play.has("stuck_info"));
		JSONArray stucks = new JSONArray(bodies("/saveStuckOfLiveVideo").get(0));
		assertEquals(1, stucks.length());
		assertEquals("movie", stucks.getJSONObject(0).getString("program_id"));
		assertEquals(2000L, stucks.getJSONObject(0).getLong("duration"));
		String realTime = bodies("/videoRealTimeData").get(0);
		// Only the real-time record carries the stuck list inline.
		assertTrue(realTime, realTime.contains("stuck_info"));
		assertTrue(rows("videoplaydatatemp").isEmpty() && rows("videostuckdatatemp").isEmpty());
	}

	@Test
	public void realTimeRecordIsDroppedUnlessTheSettingIsOne() throws Exception {
		writeSettings("\"upload_video_real_time_record\":0");
		playOneVideo();
		// With the setting at 0, nothing is posted or stored for real time, yet the play record
		// still goes out once.
		assertTrue(bodies("/videoRealTimeData").isEmpty());
		assertTrue(rows("videorealtimedata").isEmpty());
		assertEquals(1, bodies("/videoPlay").size());
	}
}
