package com.zalderia.ezj.welcome;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the app's private preferences file, where the splash screen reads "First".
 */
public class SharedConfig {
	private SharedPreferences shared;

	public SharedConfig(Context context) {
		shared = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public SharedPreferences GetConfig() {
		return shared;
	}
}
