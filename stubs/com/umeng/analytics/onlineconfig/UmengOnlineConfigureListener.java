/*
 * Stand-in for the outside analytics SDK's online-parameter callback (Maven Central serves the SDK
 * only in versions without it).
 */
package com.umeng.analytics.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
	void onDataReceived(JSONObject obj);
}
