/*
 * Static helpers over the app's default SharedPreferences: getPrefs opens them for a context,
 * getString reads a key with a fallback, and putString writes one value with a synchronous commit
 * and returns whether it succeeded.
 */
package com.norvara.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {

	@SuppressWarnings("deprecation")
	public static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context context, String key,
			String defaultValue) {
		return getPrefs(context).getString(key, defaultValue);

	}

	public static boolean putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString(key, value);
		return editor.commit();
	}

}
