// Stand-in for the OneSignal SDK's OSDeviceState: the device's notification setting, read from Android at
// each call, and whether the device is subscribed.
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;

public class OSDeviceState {
	private final Context context;

	OSDeviceState(Context context) {
		this.context = context;
	}

	public boolean areNotificationsEnabled() {
		return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
	}

	public boolean isSubscribed() {
		return areNotificationsEnabled() && OneSignal.appId != null;
	}
}
