/*
 * Starts MainActivity fully under Robolectric and then calls the DeviceBridge and AndroidBilling
 * plugins through the web view's plugin manager. Each call wraps its argument text in brackets to
 * make the JSONArray, and a Callback records what the plugin sends back. Work posted to the UI
 * thread, including delayed work, runs only when idle advances the main looper. Purchase tests use
 * either the BillingService stub, which refuses every purchase, or PaidStore, which owns each
 * bought item until it is consumed.
 */
package com.dn.games.battlecry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import billing.BillingService;

import com.dn.cordova.plugins.AndroidBilling.AndroidBilling;
import com.dn.cordova.plugins.DeviceBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity and drives each plugin as Cordova's bridge does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit builds a new test object per test, so each test gets a fresh activity, and its
	 * onCreate reassigns the static fields.
	 */
	MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	/**
	 * Keeps what a plugin sends to the page.
	 */
	static class Callback extends CallbackContext {
		ArrayList<PluginResult> results = new ArrayList<PluginResult>();

		Callback() {
			super("page", DeviceBridge.webView);
		}

		/**
		 * Overridden so results are kept in the list and not sent to the web view.
		 */
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}

		JSONObject last() throws Exception {
			// Parses the newest result's message, so it needs at least one result whose message is
			// a JSON object.
			return new JSONObject(results.get(results.size() - 1).getMessage());
		}
	}

	/**
	 * The store for a user who pays: a purchase is owned, signed by its token, until it is consumed.
	 */
	static class PaidStore extends BillingService {
		Map<String, String> owned = new HashMap<String, String>();

		public int purchase(String itemType, String sku, String developerPayload) {
			// The key is the signed-data text and the value is "t" plus the sku. For example, sku
			// gems with payload p1 gives the value tgems. Buying the same sku with the same
			// payload again overwrites the entry.
			owned.put("{productId:" + sku + ",developerPayload:" + developerPayload + ",purchaseToken:t" + sku + "}", "t" + sku);
			return RESULT_OK;
		}

		public Map<String, String> getPurchases() {
			return owned;
		}

		public void consume(String purchaseToken) {
			// Removing through the values view drops one map entry that holds this token.
			owned.values().remove(purchaseToken);
		}
	}

	Callback execute(String plugin, String action, Object args) throws Exception {
		Callback callback = new Callback();
		// The text is placed inside brackets: "" gives an empty array and "{call:showToast}" gives
		// a one-object array. A JSONObject argument contributes its JSON text.
		DeviceBridge.webView.getPluginManager().getPlugin(plugin).execute(action, new JSONArray("[" + args + "]"), callback);
		return callback;
	}

	Callback invokeNative(Object args) throws Exception {
		return execute("DeviceBridge", "invokeNative", args);
	}

	Callback invoke(Object args) throws Exception {
		return execute("AndroidBilling", "invoke", args);
	}

	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startSetsStaticsAndCreatesBothPlugins() {
		assertSame(activity, MainActivity.instance);
		assertSame(activity, AndroidBilling.activity);
		// Reads PluginManager's private map directly, because getPlugin would create a missing
		// plugin; this shows that startup itself created both.
		Map<String, ?> plugins = ReflectionHelpers.getField(DeviceBridge.webView.getPluginManager(), "pluginMap");
		assertTrue(plugins.get("DeviceBridge") instanceof DeviceBridge);
		assertTrue(plugins.get("AndroidBilling") instanceof AndroidBilling);
	}

	@Test
	public void nativeReachesThePage() throws Exception {
		Callback bridge = execute("DeviceBridge", "createBridge", "");
		assertEquals("createBridge_callback", bridge.last().get("action"));
		DeviceBridge.callJS_cordova(new JSONObject("{score:7}"));
		assertEquals(7, bridge.last().get("score"));
		// Index 0 is the createBridge reply and index 1 is the callJS_cordova message. Keeping the
		// callback open is what lets later messages reach the page.
		assertTrue(bridge.results.get(1).getKeepCallback());
		DeviceBridge.callJS(new JSONObject("{score:8}"));
		// callJS reaches the page by loading a javascript: URL, not through the callback.
		assertTrue(shadowOf((WebView) DeviceBridge.webView.getView()).getLastLoadedUrl().matches("javascript:.*DeviceBridge_callJS\\(\\{\"score\":8\\}\\).*"));
	}

	@Test
	public void showToastLongAndShort() throws Exception {
		invokeNative("{call:showToast,msg:won,duration:long}");
		idle(500);
		// 1 is Toast.LENGTH_LONG and 0 is LENGTH_SHORT; "brief" shows that any value other than
		// long gives a short toast.
		assertEquals(1, ShadowToast.getLatestToast().getDuration());
		invokeNative("{call:showToast,msg:lost,duration:brief}");
		idle(500);
		assertEquals(0, ShadowToast.getLatestToast().getDuration());
		assertEquals("lost", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getUIDKeyIsStable() throws Exception {
		Object uid = invokeNative("{call:getUIDKey}").last().get("UID");
		assertEquals(uid, invokeNative("{call:getUIDKey}").last().get("UID"));
	}

	@Test
	public void intentsCarryTheirData() throws Exception {
		invokeNative("{call:composeEmail,to:'a@b.c',subject:Hi}");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("a@b.c", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("text/plain", intent.getType());
		invokeNative("{call:gotoMarket,package_name:a.b}");
		assertEquals("market://details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());
		invokeNative("{call:gotoNetworkSettings}");
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void cancelAllNotificationsClearsThem() throws Exception {
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		notifications.notify(1, new Notification());
		invokeNative("{call:cancelAllNotifications}");
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void missingKeyAnswersError() throws Exception {
		PluginResult result = invokeNative("{call:showToast}").results.get(0);
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		// A missing key comes back as an ERROR result carrying the JSON-quoted exception text, not
		// as a thrown exception.
		assertEquals("\"No value for msg\"", result.getMessage());
	}

	@Test
	public void tabsSelectShowAndReachThePage() throws Exception {
		Callback bridge = execute("DeviceBridge", "createBridge", "");
		invokeNative("{call:selectTab,tab_index:2}");
		// Selecting 2 and then 1 leaves only tab 1 selected. The click on index 3 below needs
		// R.array.tabs to have at least four titles.
		invokeNative("{call:selectTab,tab_index:1}");
		assertTrue(activity.tabs.getChildAt(1).isSelected());
		assertFalse(activity.tabs.getChildAt(2).isSelected());
		activity.tabs.getChildAt(3).performClick();
		assertFalse(activity.tabs.getChildAt(1).isSelected());
		// A click sends the same message as onClick builds, with tab_index set to the clicked
		// index.
		assertEquals("{\"action\":\"selectTab\",\"tab_index\":3}", bridge.last().toString());
		invokeNative("{call:showTabs,show:true}");
		assertEquals(View.VISIBLE, activity.tabs.getVisibility());
		invokeNative("{call:showTabs,show:false}");
		assertEquals(View.GONE, activity.tabs.getVisibility());
	}

	@Test
	public void setBackgroundShowsTheFileBehindThePage() throws Exception {
		File file = new File(activity.getCacheDir(), "background.png");
		// A 5 by 7 image, so a height of 7 identifies the window background as this file.
		Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
		invokeNative(new JSONObject().put("call", "setBackground").put("path", file));
		assertEquals(7, activity.getWindow().getDecorView().getBackground().getIntrinsicHeight());
		// 0 is Color.TRANSPARENT.
		assertEquals(0, shadowOf((WebView) DeviceBridge.webView.getView()).getBackgroundColor());
	}

	@Test
	public void splashHidesByItself() throws Exception {
		invokeNative("{call:showSplash}");
		assertEquals(View.VISIBLE, activity.splash.getVisibility());
		// 3000 ms reaches the delayed hide exactly.
		idle(3000);
		assertEquals(View.GONE, activity.splash.getVisibility());
	}

	@Test
	public void unpaidPurchaseAnswersTheStoresResultCode() throws Exception {
		// The init callback is the one that receives every later billing event, starting with
		// onInit.
		Callback events = execute("AndroidBilling", "init", "");
		assertEquals("onInit", events.last().get("event"));
		invoke("{call:purchase,itemType:inapp,itemSku:gems,itemPayload:p}");
		idle(500);
		assertEquals("onErrorResponse", events.last().get("event"));
		assertEquals(BillingService.RESULT_USER_CANCELED, events.last().get("resultCode"));
		// With itemSku missing, the error is answered at once on the invoke's own callback.
		assertEquals(PluginResult.Status.ERROR.ordinal(), invoke("{call:purchase,itemType:inapp,itemPayload:p}").results.get(0).getStatus());
	}

	@Test
	public void paidPurchaseIsReportedUntilConfirmed() throws Exception {
		// Replaced after onCreate; this works because initPurchase reads the field on each call.
		activity.billing = new PaidStore();
		Callback events = execute("AndroidBilling", "init", "");
		invoke("{call:purchase,itemType:inapp,itemSku:gems,itemPayload:p1}");
		idle(500);
		assertEquals("onPurchaseStateChanged", events.last().get("event"));
		Object signedData = events.last().get("signedData");
		assertEquals("{productId:gems,developerPayload:p1,purchaseToken:tgems}", signedData);
		invoke("{call:checkPendingPurchases}");
		invoke("{call:getPurchaseInfo,notifyId:n}");
		idle(500);
		// The four events are onInit, the report after the purchase, the one from
		// checkPendingPurchases and the one from getPurchaseInfo.
		assertEquals(4, events.results.size());
		assertEquals(signedData, events.last().get("signedData"));
		// Built with JSONObject so that signedData travels as a quoted string. consume then gets
		// tgems and removes the only owned entry.
		invoke(new JSONObject().put("call", "confirmPurchase").put("notifyIds", new JSONArray()).put("signedData", signedData).put("signature", ""));
		invoke("{call:checkPendingPurchases}");
		idle(500);
		// Nothing is owned any more, so checkPendingPurchases adds no event and the count stays at
		// 4.
		assertEquals(4, events.results.size());
	}
}
