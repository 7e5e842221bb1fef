/*
 * Stores the URL and download id of the last completed download in a private SharedPreferences
 * file so that a later update can reuse the APK. getDownInfo returns a two-element array {url,
 * id}, each entry null when nothing has been saved. The id is kept as a string, and its reader
 * parses it.
 */
package com.dormerel.adultzero.update;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUpdate {
	private static final String SAVE_DOWN_INFO = "down_info";
	private static final String SAVE_DOWN_INFO_URL_VALUE = "down_info_url_value";
	private static final String SAVE_DOWN_INFO_ID_VALUE = "down_info_id_value";

	public static String[] getDownInfo(final Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences(SAVE_DOWN_INFO,
				Context.MODE_PRIVATE);
		String url = sp.getString(SAVE_DOWN_INFO_URL_VALUE, null);
		String id = sp.getString(SAVE_DOWN_INFO_ID_VALUE, null);
		return new String[] { url, id };
	}

	/**
	 * 
	 * @param mContext
	 * @param url
	 *            下载地址
	 * @param id
	 *            下载ID
	 */
	public static void saveDownInfo(final Context mContext,
			final String url, final String id) {
		SharedPreferences sp = mContext.getSharedPreferences(SAVE_DOWN_INFO,
				Context.MODE_PRIVATE);
		// commit writes synchronously, so both values are stored before the receiver goes on to
		// open the file.
		sp.edit().putString(SAVE_DOWN_INFO_URL_VALUE, url)
				.putString(SAVE_DOWN_INFO_ID_VALUE, id).commit();
	}

}
