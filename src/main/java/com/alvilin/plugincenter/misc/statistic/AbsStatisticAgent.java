package com.alvilin.plugincenter.misc.statistic;

import android.content.Context;

import java.util.Map;

/**
 * The statistics agent as the host app holds it: the host passes it session events, asks it to
 * upload with flush() and stops it with exit().
 */
public abstract class AbsStatisticAgent {

	public AbsStatisticAgent(Context context) {
	}

	public abstract void onSessionEvent(Map<String, Object> event);

	public abstract void flush();

	public abstract void exit();
}
