/*
 * Holds one shared settings object. getInstance returns null until SetContext has run, and every
 * later SetContext replaces the instance with a new one.
 */
package net.melvivio.droidx3.standalone.data;

import android.content.Context;

/**
 * Holds the application context for the stand-alone build's settings.
 */
public class SettingController {
	private static SettingController instance = null;

	private final Context context;

	private SettingController(Context context) {
		this.context = context;
	}

	public static SettingController getInstance() {
		return instance;
	}

	public static void SetContext(Context context) {
		instance = new SettingController(context);
	}
}
