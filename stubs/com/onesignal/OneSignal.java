// Stand-in for the OneSignal SDK's OneSignal class, which the registry here does not serve: only the members
// that SellaVia calls. Tags are kept per device in the app's private storage instead of on the push service.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class OneSignal {
	private static Context context;
	static String appId;

	public interface OSGetTagsHandler {
		void tagsAvailable(JSONObject tags);
	}

	public static void initWithContext(Context context) {
		OneSignal.context = context.getApplicationContext();
	}

	public static void setAppId(String appId) {
		OneSignal.appId = appId;
	}

	public static OSDeviceState getDeviceState() {
		return new OSDeviceState(context);
	}

	public static void sendTag(String key, String value) {
		tags().edit().putString(key, value).apply();
	}

	// The answer comes later on the main thread, as the service's would after its round trip.
	public static void getTags(final OSGetTagsHandler handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.tagsAvailable(new JSONObject(tags().getAll()));
			}
		});
	}

	private static SharedPreferences tags() {
		return context.getSharedPreferences("onesignal_tags", Context.MODE_PRIVATE);
	}
}
