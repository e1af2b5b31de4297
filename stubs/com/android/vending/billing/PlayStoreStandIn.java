/*
 * Stand-in for Google Play's billing service, for runs and tests on this machine. Billing is
 * supported for "inapp" and "subs"; SKU details come from catalogue.json beside this file. It owns
 * no purchase unless a test's own call to addOwnedPurchase gives it one, so it answers unpaid, and
 * its buy screen is never paid: the purchase comes back cancelled.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
	static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	// Owned purchases by token: item type, purchase JSON, signature.
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public PlayStoreStandIn(Context context) throws JSONException {
		this.context = context;
		InputStream in = PlayStoreStandIn.class.getResourceAsStream("catalogue.json");
		JSONArray products = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			catalogue.put(product.getString("productId"), product);
		}
	}

	/** For tests: the store now owns this purchase, whose JSON holds its purchaseToken. */
	public synchronized void addOwnedPurchase(String type, String purchaseJson, String signature) throws JSONException {
		owned.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[] { type, purchaseJson, signature });
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = catalogue.get(sku);
			if (product != null && type.equals(product.optString("type"))) details.add(product.toString());
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		JSONObject product = catalogue.get(sku);
		if (product == null || !type.equals(product.optString("type"))) return response(ITEM_UNAVAILABLE);
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		Bundle bundle = response(OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			if (!purchase[0].equals(type)) continue;
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
