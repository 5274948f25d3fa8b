/*
 * Bridges a Cordova JavaScript billing API to purchase methods on the static MainActivity, and
 * sends billing events back to JavaScript. The "init" action stores a callback context that stays
 * open, and later native events reuse it. Those events go through purchaseStateChanged or
 * errorResponse_purchase and then _callbackEvent, which delivers them after a delay. The "invoke"
 * action reads a "call" name from the first argument and forwards it to the activity. "init" must
 * run before any event is delivered, and activity must be set before any "invoke".
 */
package com.dn.cordova.plugins.AndroidBilling;

import android.os.Handler;

import com.dn.games.battlecry.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidBilling extends CordovaPlugin {
	/**
	 * Set on every execute call, so the static event helpers reach the most recent plugin
	 * instance.
	 */
	static public AndroidBilling instance;
	static public MainActivity activity;
	private CallbackContext callbackContext;
	/**
	 * Created when the plugin is constructed, so it posts to that thread's Looper.
	 */
	private Handler handler = new Handler();
	
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		// An action other than "init" or "invoke" sends no result but still returns true.
		instance = this;

		if(action.equals("init")) {
			this.callbackContext = callbackContext;
			JSONObject json = new JSONObject();
			try {
				json.put("event", "onInit");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			PluginResult r = new PluginResult(PluginResult.Status.OK, json);
			// Keeping the callback open lets _callbackEvent send further results on this same
			// context.
			r.setKeepCallback(true);
			callbackContext.sendPluginResult(r);
		} else if(action.equals("invoke")) {
			try {
				// Missing keys or wrong types throw here or in the later get calls, and the catch
				// below turns them into an ERROR result.
				JSONObject params = (JSONObject) args.get(0); 
				String call = (String)params.get("call");
				if(call.equals("purchase")) {
					String itemType = (String)params.get("itemType");
					String itemSku = (String)params.get("itemSku");
					String developerPayload = (String)params.get("itemPayload");
					activity.initPurchase(itemType, itemSku, developerPayload);
			        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
			        callbackContext.sendPluginResult(pluginResult);
				} else if(call.equals("getPurchaseInfo")) {
					String notifyId = (String)params.get("notifyId");
					long nonce = params.optLong("nonce");
					getPurchaseInfo(notifyId, nonce);
				} else if(call.equals("checkPendingPurchases")) {
					activity.checkPendingPurchases();
				} else if(call.equals("confirmPurchase")) {
					JSONArray notifyIds = params.getJSONArray("notifyIds");
					String[] notifyIds_str = new String[notifyIds.length()];
					for(int i=0; i<notifyIds.length(); i++) {
						notifyIds_str[i] = notifyIds.getString(i);
					}
					String signature = (String)params.get("signature");
					String signedData = (String)params.get("signedData");
					confirmPurchase(notifyIds_str, signedData, signature);
				}
		        // Reached for every call name, including unknown ones, so any call without an
		        // exception ends with an OK result.
		        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
		        callbackContext.sendPluginResult(pluginResult);
			} catch(Exception e) {
				e.printStackTrace();
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
		        callbackContext.sendPluginResult(pluginResult);
			}
		}
		return true;
	}
	
	static public void callbackEvent(JSONObject data) {
		if(instance != null) {
			instance._callbackEvent(data);
		}
	}
	
	static public void callbackBillingEvent(JSONObject data) {
		if(instance != null) {
			instance._callbackEvent(data);
		}
	}

	public void getPurchaseInfo(String notifyId, long nonce) {
		// Re-checks pending purchases with the activity rather than looking up the given notifyId.
		activity.checkPendingPurchases();
	}
	
	public void confirmPurchase(String[] notifyIds,	String signedData, String signature) {
		// Only the signed data and signature are passed on.
		activity.confirmPurchase(signedData, signature);
	}

	
	/**
	 * Wraps the data in a kept-open OK result and sends it 500 ms later on the handler's thread.
	 * It uses the context stored by "init".
	 */
	public void _callbackEvent(JSONObject data) {
		final PluginResult r = new PluginResult(PluginResult.Status.OK, data);
		r.setKeepCallback(true);
		handler.postDelayed(new Runnable() {
			    public void run() {
			 		AndroidBilling.instance.callbackContext.sendPluginResult(r);
			    }
		}, 500);	
	}

	static public void purchaseStateChanged(String signedData, String signature) {
		JSONObject json = new JSONObject();
		try {
			json.put("event", "onPurchaseStateChanged");
	        json.put("signedData", signedData);
	        json.put("signature", signature);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callbackBillingEvent(json);
	}
	
	static public void errorResponse_purchase(String err, int resultCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("event", "onErrorResponse");
	        json.put("err", err);
	        json.put("resultCode", resultCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callbackBillingEvent(json);
	}
}
