package com.zalderia.ezj.utils.photo;

import android.os.Environment;

/**
 * Storage paths for the avatar photo files.
 */
public class OSUtils {
	/** Absolute path of the external storage (SD card) root, without a trailing slash. */
	public static String getSdCardDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
