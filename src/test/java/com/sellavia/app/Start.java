/*
 * Prints the page, the visibility of the bell, the notification layout and the topic menu, and
 * each topic checkbox with its state. main runs the single test through JUnitCore and exits with 0
 * on success and 1 otherwise, printing the trace of each failure.
 */
package com.sellavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android would, from its launcher intent, with Robolectric as the host, and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// runClasses honours @RunWith, so Robolectric still builds the Android environment when
		// this runs from main.
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class is read from the launcher intent rather than named here; asSubclass
		// throws if that class is not an Activity.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).create().start().resume().visible().get();
		// Idling runs work the activity posted while starting, so the printed state reflects it.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("page: " + shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
		System.out.println("bell shown: " + shown(activity.findViewById(R.id.notificationbutton)));
		System.out.println("notification layout shown: " + shown(activity.findViewById(R.id.notificationlayout)));
		ViewGroup menu = activity.findViewById(R.id.menulayout);
		System.out.println("topic menu shown: " + shown(menu));
		// Only direct children of the menu that are CheckBoxes are printed; nested or other views
		// are skipped.
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (menu.getChildAt(i) instanceof CheckBox) {
				CheckBox box = (CheckBox) menu.getChildAt(i);
				System.out.println("  [" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
			}
		}
	}

	private static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
