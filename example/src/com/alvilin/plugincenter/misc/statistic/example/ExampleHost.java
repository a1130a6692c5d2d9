package com.alvilin.plugincenter.misc.statistic.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvilin.plugincenter.misc.statistic.plugin.StatisticAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host app's part, with Robolectric as the Android host: puts the online settings where the
 * host puts them, starts the agent, passes it the events of a file and lets the clock run through
 * the uploads. Input: -Dexample.settings (a paramters.xml) and -Dexample.events (one JSON event a
 * line).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Files.copy(Paths.get(System.getProperty("example.settings", "example/settings.json")),
				new File(context.getCacheDir(), "paramters.xml").toPath());

		StatisticAgent agent = new StatisticAgent(context);
		// In the host's main or live TV process the agent flushes as it starts, which loads the
		// settings before any event is posted; Robolectric's process is neither, so the host does it.
		agent.flush();
		int count = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("example.events", "example/events.jsonl")),
				StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				agent.onSessionEvent(toEvent(new JSONObject(line)));
				count++;
			}
		}
		System.out.println("example: passed " + count + " events, moving the clock 10 minutes");
		for (int second = 0; second <= 600; second++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				String name = looper.getThread().getName();
				if (looper.getThread().isAlive()
						&& (name.equals("statistic_thread") || name.equals("error_record_thread"))) {
					shadowOf(looper).idle();
				}
			}
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		}
		agent.exit();
		System.out.println("example: agent stopped");
	}

	private static Map<String, Object> toEvent(JSONObject json) throws Exception {
		Map<String, Object> event = new HashMap<String, Object>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = json.get(key);
			event.put(key, "time_stamp".equals(key) ? Long.valueOf(((Number) value).longValue()) : value);
		}
		return event;
	}
}
