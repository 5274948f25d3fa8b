/*
 * Sets up the Cordova page and puts this activity and its web view in static fields, so the
 * plugins can reach them. It then layers a hidden tab bar at the bottom and a hidden full-screen
 * splash over the page. The static tab and background methods go through instance and post their
 * work to the UI thread, so they may be called from any thread, but only after onCreate has run. A
 * tab click recolours the bar and sends a selectTab message to the page through DeviceBridge. For
 * billing, a RESULT_OK purchase is followed by reporting every owned purchase to AndroidBilling.
 * confirmPurchase consumes a purchase by its token, so it is no longer reported.
 */
package com.dn.games.battlecry;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import billing.BillingService;

import com.dn.cordova.plugins.AndroidBilling.AndroidBilling;
import com.dn.cordova.plugins.DeviceBridge;

import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the app: hosts the page and the plugins, and does the native work they hand it (tab bar,
 * background, splash and billing).
 */
public class MainActivity extends CordovaActivity {
	/**
	 * Assigned in onCreate; every static method below dereferences it, so it must be set before
	 * any of them is called.
	 */
	static public MainActivity instance;
	/**
	 * Read on each billing call, so a store assigned after onCreate is used from the next purchase
	 * on.
	 */
	public BillingService billing = new BillingService();
	public LinearLayout tabs;
	public ImageView splash;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		AndroidBilling.activity = this;
		loadUrl(launchUrl);
		// appView is created when loadUrl first sets up the web view, so this assignment has to
		// follow loadUrl.
		DeviceBridge.webView = appView;

		tabs = new LinearLayout(this);
		tabs.setVisibility(View.GONE);
		String[] titles = getResources().getStringArray(R.array.tabs);
		for(int i=0; i<titles.length; i++) {
			// A final copy of the loop index, so each listener keeps its own tab number.
			final int tabIndex = i;
			Button tab = new Button(this);
			tab.setText(titles[i]);
			tab.setTextColor(Color.WHITE);
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectTab(tabIndex);
					JSONObject json = new JSONObject();
					try {
						json.put("action", "selectTab");
						json.put("tab_index", tabIndex);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					DeviceBridge.callJS_cordova(json);
				}
			});
			// A width of 0 with weight 1 gives every button an equal share of the bar's width.
			tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Colours every button before the bar is first shown, with tab 0 selected.
		selectTab(0);
		addContentView(tabs, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		splash = new ImageView(this);
		splash.setImageResource(R.drawable.splash);
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		splash.setVisibility(View.GONE);
		// The splash is added last, so it draws above both the page and the tab bar.
		addContentView(splash, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The selected tab is green, the others grey.
	 */
	static public void selectTab(final int tabIndex) {
		instance.runOnUiThread(new Runnable() {
			public void run() {
				// An index outside the range of buttons selects none of them; for example, 5 with
				// four tabs leaves all four grey.
				for(int i=0; i<instance.tabs.getChildCount(); i++) {
					View tab = instance.tabs.getChildAt(i);
					tab.setSelected(i == tabIndex);
					tab.setBackgroundColor(i == tabIndex ? 0xFF2E7D32 : 0xFF424242);
				}
			}
		});
	}

	static public void showTabs(final boolean show) {
		instance.runOnUiThread(new Runnable() {
			public void run() {
				instance.tabs.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Shows the image file behind the page, which lets it show through.
	 */
	static public void setBackground(final String path) {
		instance.runOnUiThread(new Runnable() {
			public void run() {
				// Drawable.createFromPath gives null when the file can't be decoded, which leaves
				// the window with no background.
				instance.getWindow().setBackgroundDrawable(Drawable.createFromPath(path));
				// Without a transparent web view, its own background would hide the window's
				// image.
				instance.appView.getView().setBackgroundColor(Color.TRANSPARENT);
			}
		});
	}

	/**
	 * Covers the page with the splash, which hides by itself 3 s later.
	 */
	public void showSplash() {
		runOnUiThread(new Runnable() {
			public void run() {
				splash.setVisibility(View.VISIBLE);
				// Each call posts its own hide. Showing at 0 s and again at 2 s hides the splash
				// at 3 s, by the first call's timer.
				splash.postDelayed(new Runnable() {
					public void run() {
						splash.setVisibility(View.GONE);
					}
				}, 3000);
			}
		});
	}

	public void initPurchase(String itemType, String itemSku, String developerPayload) {
		int resultCode = billing.purchase(itemType, itemSku, developerPayload);
		// Any code other than RESULT_OK goes to the page as an error with the sku and the store's
		// code.
		if(resultCode == BillingService.RESULT_OK) {
			checkPendingPurchases();
		} else {
			AndroidBilling.errorResponse_purchase("purchase of " + itemSku + " failed", resultCode);
		}
	}

	/**
	 * Reports each purchase the store holds, until confirmPurchase consumes it.
	 */
	public void checkPendingPurchases() {
		// Each key is a purchase's signed JSON and each value its signature. Every call reports
		// all of them again, so the page can see one purchase more than once.
		for(Map.Entry<String, String> purchase : billing.getPurchases().entrySet()) {
			AndroidBilling.purchaseStateChanged(purchase.getKey(), purchase.getValue());
		}
	}

	public void confirmPurchase(String signedData, String signature) {
		try {
			// The token is read from the purchaseToken field of the signed JSON. If that JSON is
			// malformed or lacks the field, the exception is printed and nothing is consumed.
			billing.consume(new JSONObject(signedData).getString("purchaseToken"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
