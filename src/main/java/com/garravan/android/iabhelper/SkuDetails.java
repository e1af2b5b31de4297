/*
 * Parses one product JSON string into fields at construction and keeps the raw text for getJSON
 * and toString. Malformed JSON makes the constructor throw JSONException, and missing keys become
 * empty strings through optString.
 */
package com.garravan.android.iabhelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String m_pItemType;
    String m_pSku;
    /**
     * The type read from the JSON and returned by getType. It is separate from m_pItemType, which
     * the caller passes in and which has no getter.
     */
    String m_pType;
    String m_pPrice;
    String m_pTitle;
    String m_pDescription;
    String m_pJson;
    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
    	// Defaults the item type to "inapp".
    	this("inapp",jsonSkuDetails);
    }
    public SkuDetails(String itemType,String jsonSkuDetails) throws JSONException
    {
    	m_pItemType = itemType;
    	m_pJson = jsonSkuDetails;
    	JSONObject o = new JSONObject(m_pJson);
    	m_pSku = o.optString("productId");
    	m_pType =o.optString("type");
    	m_pPrice =o.optString("price");
    	m_pTitle =o.optString("title");
    	m_pDescription =o.optString("description");
    }
    public String getSku() 	{return m_pSku;}
    public String getType()	{return m_pType;}
    public String getPrice(){return m_pPrice;}
    public String getTitle(){return m_pTitle;}
    public String getDescription()	{return m_pDescription;}
    public String getJSON()	{return m_pJson;}
    
	@Override
	public String toString()
	{
		return "SkuDetails:" + m_pJson;
	}
}
