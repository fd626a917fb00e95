package com.telteza.ayotrack.utils;

import android.content.Context;

/** Keeps string settings, one preferences file per name; an unset key reads as "". */
public class Spreferences {

	public static void saveString(Context context, String file, String key, String value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public static String loadString(Context context, String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}
}
