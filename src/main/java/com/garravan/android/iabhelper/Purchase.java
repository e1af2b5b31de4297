/*
 * Keeps one purchase as the billing service reports it, storing the type, JSON and signature as
 * given and reading the SKU and token out of the JSON once, in the constructor.
 */
package com.garravan.android.iabhelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and the signature over that JSON.
 */
public class Purchase {
	String m_pItemType;
	String m_pOriginalJson;
	String m_pSignature;
	String m_pSku;
	String m_pToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		m_pItemType = itemType;
		m_pOriginalJson = jsonPurchaseInfo;
		m_pSignature = signature;
		// Malformed JSON makes the constructor throw JSONException, but JSON lacking productId or
		// purchaseToken still succeeds, because optString gives an empty string for a missing key.
		JSONObject o = new JSONObject(m_pOriginalJson);
		m_pSku = o.optString("productId");
		m_pToken = o.optString("purchaseToken");
	}
	public String getItemType() { return m_pItemType; }
	public String getSku() { return m_pSku; }
	public String getToken() { return m_pToken; }
	public String getOriginalJson() { return m_pOriginalJson; }
	public String getSignature() { return m_pSignature; }

	@Override
	public String toString()
	{
		return "PurchaseInfo(type:" + m_pItemType + "):" + m_pOriginalJson;
	}
}
