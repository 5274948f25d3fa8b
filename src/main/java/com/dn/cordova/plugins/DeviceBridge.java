/*
 * Lets JavaScript drive native Android UI and system actions through Cordova, and lets native code
 * push data back to JavaScript. The "createBridge" action stores a callback context that stays
 * open, and callJS_cordova later sends on it. The "invokeNative" action reads a "call" name from
 * the first argument, then either calls static MainActivity helpers or starts system intents.
 * Every execute sends exactly one result. When a branch produces nothing, that result is a plain
 * OK. callJS goes around Cordova and runs script directly in the static webView, so that field
 * must be assigned before it is used.
 */
package com.dn.cordova.plugins;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.dn.games.battlecry.MainActivity;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBridge extends CordovaPlugin {
	static public DeviceBridge instance;
	public static Method webviewResize;
	public static CordovaWebView webView;
	public Handler handler = new Handler();
 	public CallbackContext _callbackContext;
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		instance = this;
		
		// Stays null unless a branch has a payload or a JSON error occurs. The null check near the
		// end then falls back to a plain OK.
		PluginResult pluginResult = null;
		if(action.equals("createBridge")) {
			_callbackContext = callbackContext;
			JSONObject json = new JSONObject();
			try {
				json.put("action", "createBridge_callback");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pluginResult = new PluginResult(PluginResult.Status.OK, json);
			// Keeping this result open lets callJS_cordova send more results on the same callback
			// later.
			pluginResult.setKeepCallback(true);
		} else if(action.equals("invokeNative")) {
			try {
				JSONObject params = (JSONObject) args.get(0); 
				String call = (String) params.get("call");
				if(call.equals("selectTab")) {
					Integer tabIndex = (Integer) params.get("tab_index");
					MainActivity.selectTab(tabIndex);
				} else if(call.equals("setBackground")) {
					String path = (String)params.get("path");
					MainActivity.setBackground(path);
				} else if(call.equals("showTabs")) {
					Boolean show = (Boolean)params.get("show");
					MainActivity.showTabs(show);
				} else if(call.equals("showToast")) {
					String msg = (String)params.get("msg");
					String duration = (String)params.get("duration");
					showToast(msg, duration);
				} else if(call.equals("showSplash")) {
					MainActivity.instance.showSplash();
				} else if(call.equals("getUIDKey")) {
					JSONObject json = new JSONObject();
					try {
						// Only this call returns data, as {"UID": key}.
						json.put("UID", DeviceBridgeHelper.getUIDKey(MainActivity.instance));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pluginResult = new PluginResult(PluginResult.Status.OK, json);
				} else if(call.equals("composeEmail")) {
					String to = (String)params.get("to");
					String subject = (String)params.get("subject");
			        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});
			        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			        emailIntent.setType("text/plain");
			        
			        // NO_HISTORY keeps the mail app off the back stack once the user leaves it.
			        // CLEAR_WHEN_TASK_RESET drops it when the task is reset.
			        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			        MainActivity.instance.startActivity(emailIntent);
				} else if(call.equals("gotoMarket")) {
					String package_name = (String)params.get("package_name");
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + package_name));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					MainActivity.instance.startActivity(intent);
				} else if(call.equals("gotoNetworkSettings")) {
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					MainActivity.instance.startActivity(intent);
				} else if(call.equals("cancelAllNotifications")) {
					NotificationManager notificationManager = (NotificationManager) MainActivity.instance.getSystemService(MainActivity.NOTIFICATION_SERVICE);
					// The manager is null-checked before cancelAll is called.
					if (notificationManager != null) {
						notificationManager.cancelAll();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());				
			}
		}
		if(pluginResult == null) {
			pluginResult = new PluginResult(PluginResult.Status.OK);			
		}
		callbackContext.sendPluginResult(pluginResult);
		return true;
	}
	
	/**
	 * Shows the toast 500 ms later on the handler's thread. A duration of exactly "long" gives
	 * LENGTH_LONG, and any other string gives LENGTH_SHORT.
	 */
	public void showToast(final String msg, final String duration) {
		handler.postDelayed(new Runnable() {
			    public void run() {
					if(duration.equals("long")) {
						Toast.makeText(MainActivity.instance, msg, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MainActivity.instance, msg, Toast.LENGTH_SHORT).show();
					}			    	
			    }
		}, 500);
	}

	/**
	 * Sends data on the context saved by "createBridge" and keeps it open for more results. That
	 * action must have run first.
	 */
	static public void callJS_cordova(JSONObject data) {
		if(instance != null) {
			PluginResult r = new PluginResult(PluginResult.Status.OK, data);
			r.setKeepCallback(true);
			instance._callbackContext.sendPluginResult(r);
		}
	}
	
	static public void callJS(JSONObject data) {
		if(instance != null) {
			// Embeds the JSON text as a script literal, so {"a":1} runs
			// window.DeviceBridge_callJS({"a":1}). The typeof check skips the call when the page
			// defines no such function.
			webView.loadUrl("javascript:if(typeof(window.DeviceBridge_callJS)=='function'){window.DeviceBridge_callJS("+data.toString()+");}");
		}
	}	
}
