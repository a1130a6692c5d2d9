package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK, which no registry here serves. The SDK keeps its online
 * parameters on the device; this stand-in reads them from the app's SharedPreferences file
 * "umeng_online_params", where a host or a test puts them.
 */
public class MobclickAgent {

	public static final String PREFS_NAME = "umeng_online_params";

	public static String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}
}
