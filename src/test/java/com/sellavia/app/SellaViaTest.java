/*
 * Launches the SellaVia activity under Robolectric from its launcher intent and checks several
 * behaviours: the web view settings, the notification bell and topic menu, the topic checkboxes
 * and the tags they send, link routing, reloading on return, and back-key handling. Each test
 * starts with launch(), then clicks views by id and reads results through Robolectric shadows. Tag
 * values come back from OneSignal.getTags only after the main looper is idled, so sentTags idles
 * before it returns. Tests that launch twice rely on checkbox state surviving into the second
 * launch.
 */
package com.sellavia.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class SellaViaTest {
	/**
	 * BOXES and TAGS are parallel arrays: the checkbox at each index must send the tag name at the
	 * same index, so eachBoxSendsItsTag breaks if their order or length drifts apart.
	 */
	private static final int[] BOXES = {R.id.motogp, R.id.motodue, R.id.mototre, R.id.sbk, R.id.auto, R.id.moto,
			R.id.news, R.id.worldstanding};
	private static final String[] TAGS = {"motogp", "moto2", "moto3", "sbk", "auto", "moto", "news",
			"worldstanding"};

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Asserting the launcher target first makes a manifest that points the launcher elsewhere fail
	 * here; setup() runs create through resume and visible, and the idle then runs anything the
	 * activity posted while starting.
	 */
	private ActivityController<SellaVia> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SellaVia.class.getName(), intent.getComponent().getClassName());
		ActivityController<SellaVia> controller = Robolectric.buildActivity(SellaVia.class, intent).setup();
		shadowOf(getMainLooper()).idle();
		return controller;
	}

	/**
	 * Flips the app-wide notification setting on the NotificationManager shadow; the tests then
	 * trigger a navigation or a fresh launch so the activity reacts to it.
	 */
	private void setNotificationsEnabled(boolean enabled) {
		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(enabled);
	}

	private static boolean shown(SellaVia activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static ShadowWebView web(SellaVia activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView1));
	}

	private static boolean navigate(SellaVia activity, String url) {
		WebView view = activity.findViewById(R.id.webView1);
		// WebResourceRequest is an interface, so a dynamic proxy builds one; it returns the parsed
		// Uri whatever method is called, which only fits getUrl.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(SellaViaTest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
		// Calls the installed WebViewClient directly: true means the app took the URL away from
		// the web view, false means the web view loads it itself.
		return web(activity).getWebViewClient().shouldOverrideUrlLoading(view, request);
	}

	private static JSONObject sentTags() {
		// The one-element array lets the lambda store the result; it stays null until the idle
		// runs the posted callback.
		JSONObject[] tags = new JSONObject[1];
		OneSignal.getTags(json -> tags[0] = json);
		shadowOf(getMainLooper()).idle();
		return tags[0];
	}

	private static boolean checked(SellaVia activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	@Test
	public void startLoadsTheSiteWithoutTitleBar() {
		SellaVia activity = launch().get();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals("https://m.sellavia.com", web(activity).getLastLoadedUrl());
		WebSettings settings = ((WebView) activity.findViewById(R.id.webView1)).getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertFalse(settings.getAllowFileAccess());
		assertTrue(settings.getUseWideViewPort());
		assertTrue(settings.getLoadWithOverviewMode());
	}

	@Test
	public void notificationControlsFollowTheSetting() {
		SellaVia activity = launch().get();
		assertTrue(shown(activity, R.id.notificationbutton));
		assertTrue(shown(activity, R.id.notificationlayout));

		setNotificationsEnabled(false);
		navigate(activity, "https://m.sellavia.com/news");
		assertFalse(shown(activity, R.id.notificationbutton));
		assertFalse(shown(activity, R.id.notificationlayout));
	}

	@Test
	public void notificationsOffAtStartHideControlsAndFetchNothing() {
		// The first launch checks motogp so a saved topic exists; with notifications off, the
		// second launch must still show it unchecked.
		launch().get().findViewById(R.id.motogp).performClick();
		setNotificationsEnabled(false);

		SellaVia activity = launch().get();
		assertFalse(shown(activity, R.id.notificationbutton));
		assertFalse(shown(activity, R.id.notificationlayout));
		assertFalse(checked(activity, R.id.motogp));
	}

	@Test
	public void bellCloseButtonAndMenuAreaToggleTheMenu() {
		SellaVia activity = launch().get();
		assertFalse(shown(activity, R.id.menulayout));

		activity.findViewById(R.id.notificationbutton).performClick();
		assertTrue(shown(activity, R.id.menulayout));
		activity.findViewById(R.id.notificationbutton).performClick();
		assertFalse(shown(activity, R.id.menulayout));

		activity.findViewById(R.id.notificationbutton).performClick();
		activity.findViewById(R.id.closebutton).performClick();
		assertFalse(shown(activity, R.id.menulayout));

		// Clicking the menu layout itself toggles it too, opening it when hidden and closing it
		// when shown.
		activity.findViewById(R.id.menulayout).performClick();
		assertTrue(shown(activity, R.id.menulayout));
		activity.findViewById(R.id.menulayout).performClick();
		assertFalse(shown(activity, R.id.menulayout));
	}

	@Test
	public void eachBoxSendsItsTag() throws Exception {
		SellaVia activity = launch().get();
		// The first pass clicks all eight boxes, checking each one, and every tag must read "1";
		// the second pass unchecks them and every tag must read "0".
		for (String value : new String[] {"1", "0"}) {
			for (int box : BOXES) {
				activity.findViewById(box).performClick();
			}
			JSONObject tags = sentTags();
			for (String tag : TAGS) {
				// The tag name is the assertion message, so a failure names the box that sent the
				// wrong value.
				assertEquals(tag, value, tags.getString(tag));
			}
		}
	}

	@Test
	public void savedTopicsComeBackInTheNextRun() {
		ActivityController<SellaVia> first = launch();
		first.get().findViewById(R.id.sbk).performClick();
		first.pause().stop().destroy();

		SellaVia activity = launch().get();
		for (int box : BOXES) {
			// Only sbk was clicked, so it alone may come back checked after the relaunch.
			assertEquals(box == R.id.sbk, checked(activity, box));
		}
	}

	@Test
	public void savedZeroLeavesItsBoxUnchecked() {
		ActivityController<SellaVia> first = launch();
		first.get().findViewById(R.id.news).performClick();
		// The second click unchecks news, so a "0" is what gets saved; the relaunch must not treat
		// a saved "0" as checked.
		first.get().findViewById(R.id.news).performClick();
		first.pause().stop().destroy();

		assertFalse(checked(launch().get(), R.id.news));
	}

	@Test
	public void siteLinksStayAndOtherLinksGoToAnotherApp() {
		SellaVia activity = launch().get();
		// A site URL stays in the web view and starts no other activity.
		assertFalse(navigate(activity, "https://m.sellavia.com/motogp"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		assertTrue(navigate(activity, "https://example.org/page"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.org/page"), intent.getData());
		// Handing a foreign link to another app must not change the page loaded in the web view.
		assertEquals("https://m.sellavia.com", web(activity).getLastLoadedUrl());

		// A lookalike host and a site URL inside a query string must both count as foreign, so the
		// site check has to rest on the host, not on a prefix or substring of the URL.
		for (String foreign : new String[] {"https://m.sellavia.com.example.org/", "https://example.org/?u=https://m.sellavia.com"}) {
			assertTrue(navigate(activity, foreign));
			assertEquals(Uri.parse(foreign), shadowOf(activity).getNextStartedActivity().getData());
		}

		// With checkActivities on, starting an activity that nothing resolves throws; navigation
		// must still return true, so the activity has to absorb that failure.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(navigate(activity, "unknown-scheme:page"));
	}

	@Test
	public void comingBackReloadsThePage() {
		ActivityController<SellaVia> controller = launch();
		int reloads = web(controller.get()).getReloadInvocations();
		// A round trip from stop back to resume must trigger exactly one reload.
		controller.pause().stop().restart().start().resume();
		assertEquals(reloads + 1, web(controller.get()).getReloadInvocations());
	}

	@Test
	public void backStepsThroughHistoryThenCloses() {
		SellaVia activity = launch().get();
		// Two history entries make canGoBack true for the first back press only.
		web(activity).pushEntryToHistory("https://m.sellavia.com");
		web(activity).pushEntryToHistory("https://m.sellavia.com/news");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press steps back in web history instead of closing the activity.
		activity.dispatchKeyEvent(back);
		assertEquals(1, web(activity).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
	}
}
