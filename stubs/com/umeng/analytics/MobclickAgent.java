/*
 * Stand-in for the outside analytics SDK (Maven Central serves it only in versions without online
 * parameters). Nothing is collected or sent. The online parameters' server is replaced by the JSON
 * object in files/online_config.json, which whoever runs the app writes.
 */
package com.umeng.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class MobclickAgent {
	private static final String CONFIG_FILE = "online_config.json";
	private static final String PREFS = "umeng_online_config";

	private static UmengOnlineConfigureListener listener;

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void setOnlineConfigureListener(UmengOnlineConfigureListener l) {
		listener = l;
	}

	/**
	 * Like the SDK's fetch, the result arrives later on the main thread; it is kept for
	 * getConfigParams and handed to the listener.
	 */
	public static void updateOnlineConfig(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject obj;
				try {
					File file = new File(context.getFilesDir(), CONFIG_FILE);
					obj = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
				} catch (IOException | JSONException e) {
					return;
				}
				prefs(context).edit().putString(CONFIG_FILE, obj.toString()).commit();
				if (listener != null) {
					listener.onDataReceived(obj);
				}
			}
		});
	}

	public static String getConfigParams(Context context, String key) {
		try {
			return new JSONObject(prefs(context).getString(CONFIG_FILE, "{}")).optString(key);
		} catch (JSONException e) {
			return "";
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
