/*
 * Hosts a StatisticAgent under Robolectric against an HTTP server in the same process. Before each
 * test the agent's static state is reset and a server starts on a free local port. The server
 * stores each request's path and body in posts and answers with the status field, so a test
 * switches to failures by setting it. Tests write the settings file, build an agent, feed events
 * with send, and drive the agent's statistic_thread and error_record_thread with idle, then
 * inspect bodies and database rows. After each test the agent is exited, the server stopped and
 * the statics reset again.
 */
package com.alvilin.plugincenter.misc.statistic.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.alvilin.plugincenter.misc.statistic.database.Record;
import com.alvilin.plugincenter.misc.statistic.database.StatisticDBHelpler;
import com.alvilin.plugincenter.misc.statistic.database.StatisticIO;
import com.alvilin.plugincenter.misc.statistic.entity.TvPlayRecord;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the agent as the host does, with a stat server on 127.0.0.1 that records each post as
 * "path body". The agent's singletons and static caches outlive a test, so they are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {

	protected Context context;
	protected StatisticAgent agent;
	protected HttpServer server;
	protected String baseUrl;
	/**
	 * The response code sent for every following request; volatile because the server thread reads
	 * it while the test thread sets it.
	 */
	protected volatile int status = 200;
	/**
	 * Synchronized because the server thread adds to it while the test reads it; bodies also locks
	 * it while iterating.
	 */
	protected final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUpAgentHost() throws Exception {
		resetStatics();
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, so baseUrl is only known after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			posts.add(exchange.getRequestURI().getPath() + " " + body.toString("UTF-8"));
			// A length of -1 sends the response with no body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDownAgentHost() throws Exception {
		if (agent != null) {
			agent.exit();
		}
		server.stop(0);
		resetStatics();
	}

	/** The online settings in paramters.xml, online_params_type 1, pointing every URL at baseUrl. */
	protected void writeSettings(String extraJson) throws Exception {
		// extraJson is a list of JSON members without braces, such as
		// "upload_video_real_time_record":1. The three URLs are put afterwards, so they override
		// any of the same names in it.
		JSONObject stat = new JSONObject("{" + extraJson + "}");
		stat.put("upload_url", baseUrl).put("customized_upload_url", baseUrl + "/custom")
				.put("realtime_upload_url", baseUrl + "/realtime");
		writeParams("1", stat.toString());
	}

	protected void writeParams(String type, String statistics) throws Exception {
		// The file holds a JSON array of name and value objects, with the data_statistics settings
		// stored as one JSON string value.
		JSONArray params = new JSONArray().put(new JSONObject().put("name", "online_params_type").put("value", type))
				.put(new JSONObject().put("name", "data_statistics").put("value", statistics));
		try (FileWriter writer = new FileWriter(new File(context.getCacheDir(), "paramters.xml"))) {
			writer.write(params.toString());
		}
	}

	protected static Map<String, Object> event(Object... keysAndValues) {
		Map<String, Object> event = new HashMap<String, Object>();
		// Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException at the
		// last key, and a key that is not a String throws ClassCastException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			event.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return event;
	}

	/** An event of one session, with its extra fields. */
	protected static Map<String, Object> session(String id, String type, String eventType, long time,
			Object... fields) {
		// The four session keys are put after the extra fields, so they win over fields with the
		// same names.
		Map<String, Object> event = event(fields);
		event.put("session_id", id);
		event.put("session_type", type);
		event.put("event_type", eventType);
		event.put("time_stamp", time);
		return event;
	}

	protected void send(Map<String, Object>... events) {
		for (Map<String, Object> e : events) {
			agent.onSessionEvent(e);
		}
	}

	/** Moves the clock second by second, running what the agent's threads have due. */
	protected void idle(long seconds) {
		// Runs seconds + 1 rounds of idling but advances the clock only seconds times, so work due
		// at the final time also runs. For example, idle(3) drains the loopers at 0, 1, 2 and 3
		// seconds past the start.
		for (long i = 0; i <= seconds; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				String name = looper.getThread().getName();
				// Only live loopers of the agent's two named threads are drained; loopers of
				// threads that have ended are skipped.
				if (looper.getThread().isAlive()
						&& (name.equals("statistic_thread") || name.equals("error_record_thread"))) {
					shadowOf(looper).idle();
				}
			}
			if (i < seconds) {
				ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			}
		}
	}

	/** The bodies posted to a path, in order. */
	protected List<String> bodies(String path) {
		List<String> bodies = new ArrayList<String>();
		synchronized (posts) {
			for (String post : posts) {
				// The trailing space makes this an exact path match. For example, /realtime
				// matches posts to /realtime but not posts to /realtime/tvRealTimeData.
				if (post.startsWith(path + " ")) {
					bodies.add(post.substring(path.length() + 1));
				}
			}
		}
		return bodies;
	}

	protected List<Record> rows(String table) {
		return StatisticIO.getInstance(context).queryRecordsFromTable(table);
	}

	/**
	 * Goes through reflection because the fields and init methods are private. It closes and
	 * forgets the database helper, forgets the StatisticIO instance, empties the agent's two
	 * session maps, calls initNormalTaskList and initRealTimeTaskList, and empties the shared TV
	 * error list.
	 */
	private static void resetStatics() throws Exception {
		StatisticDBHelpler helper = (StatisticDBHelpler) staticField(StatisticDBHelpler.class, "sInstance").get(null);
		if (helper != null) {
			// Closed before the reference is dropped, so the old connection does not stay open.
			helper.close();
		}
		staticField(StatisticDBHelpler.class, "sInstance").set(null, null);
		staticField(StatisticIO.class, "sInstance").set(null, null);
		((Map<?, ?>) staticField(StatisticAgent.class, "sSessionList").get(null)).clear();
		((Map<?, ?>) staticField(StatisticAgent.class, "sCountSessionList").get(null)).clear();
		for (String init : new String[] { "initNormalTaskList", "initRealTimeTaskList" }) {
			Method method = StatisticAgent.class.getDeclaredMethod(init);
			method.setAccessible(true);
			method.invoke(null);
		}
		TvPlayRecord.ALVILIN_P2P_ERROR_LIST.clear();
	}

	/**
	 * Makes the named private field of the class reachable; callers pass null as the target
	 * because each field read here is static.
	 */
	private static Field staticField(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
