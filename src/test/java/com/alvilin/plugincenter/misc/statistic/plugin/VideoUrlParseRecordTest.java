/*
 * Feeds the agent a video_url_parse session with two parser runs, followed by the start of a
 * second session that never ends. It then checks the single parse record posted to /urlParse.
 * Session, parse and per-parser timings are each the difference of a matching pair of timestamps.
 */
package com.alvilin.plugincenter.misc.statistic.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class VideoUrlParseRecordTest extends AgentTestBase {

	private static final String SESSION = "video_url_parse";

	@Test
	public void endedParseIsPostedWithItsParsersInOrder() throws Exception {
		writeSettings("");
		agent = new StatisticAgent(context);
		agent.flush();
		// Session p2 is started after p1 ends but is never closed.
		send(event("session_id", "p1", "session_type", SESSION, "event_type", "event_session_start",
				"time_stamp", 1000L, "program_id", "42"),
				event("session_id", "p1", "session_type", SESSION, "event_type", "parse_start", "time_stamp", 1100L),
				event("session_id", "p1", "session_type", SESSION, "event_type", "parser_start_parse",
						"parser_name", "first", "time_stamp", 1200L),
				event("session_id", "p1", "session_type", SESSION, "event_type", "parser_end_parse",
						"parser_name", "first", "parse_result", 501, "time_stamp", 1500L),
				event("session_id", "p1", "session_type", SESSION, "event_type", "parser_start_parse",
						"parser_name", "second", "time_stamp", 1600L),
				event("session_id", "p1", "session_type", SESSION, "event_type", "parser_end_parse",
						"parser_name", "second", "parse_result", 0, "time_stamp", 2000L),
				event("session_id", "p1", "session_type", SESSION, "event_type", "parse_end", "parse_result", 0,
						"url_info", "hd", "time_stamp", 2100L),
				event("session_id", "p1", "session_type", SESSION, "event_type", "event_session_end",
						"time_stamp", 3000L),
				event("session_id", "p2", "session_type", SESSION, "event_type", "event_session_start",
						"time_stamp", 4000L));
		idle(1);
		agent.flush();
		idle(300);
		JSONArray posted = new JSONArray(bodies("/urlParse").get(0));
		// Only the ended session p1 is posted.
		assertEquals(1, posted.length());
		JSONObject parse = posted.getJSONObject(0);
		// parse_end minus parse_start gives 2100 - 1100 = 1000, and session end minus start gives
		// 3000 - 1000 = 2000.
		assertEquals(1000L, parse.getLong("parse_duration"));
		assertEquals(2000L, parse.getLong("duration"));
		assertEquals("hd", parse.getString("url_info"));
		assertEquals("42", parse.getString("program_id"));
		JSONArray parsers = parse.getJSONArray("parser_list");
		// Parsers are listed in the order they started, each with its own end-minus-start time
		// (1500 - 1200 = 300, 2000 - 1600 = 400) and its own parse_result.
		assertEquals("first", parsers.getJSONObject(0).getString("parser_name"));
		assertEquals(300L, parsers.getJSONObject(0).getLong("parse_duration"));
		assertEquals(501, parsers.getJSONObject(0).getInt("parse_result"));
		assertEquals("second", parsers.getJSONObject(1).getString("parser_name"));
		assertEquals(400L, parsers.getJSONObject(1).getLong("parse_duration"));
		// The finished parse leaves no row behind.
		assertTrue(rows("videoparsedata").isEmpty());
	}
}
