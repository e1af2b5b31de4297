/*
 * Keeps two SKU-keyed maps, one of SkuDetails and one of Purchase, so a listing and its ownership
 * are looked up separately. Adding an entry with a SKU that is already present replaces the old
 * entry, so each SKU has at most one of each. The list getters return new lists, but the elements
 * in them are shared.
 */
package com.garravan.android.iabhelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> m_SkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> m_PurchaseMap = new HashMap<String, Purchase>();

    /**
     * The constructor is package-private, so only code in this package creates inventories.
     */
    Inventory()
    {
    }
    public SkuDetails getSkuDetails(String sku)
    {
    	return m_SkuMap.get(sku);
    }
    public boolean hasDetails(String sku){return m_SkuMap.containsKey(sku);}

    public void addSkuDetails(SkuDetails d)
    {
    	m_SkuMap.put(d.getSku(), d);
    }
    public Purchase getPurchase(String sku)
    {
    	return m_PurchaseMap.get(sku);
    }
    public boolean hasPurchase(String sku)
    {
    	return m_PurchaseMap.containsKey(sku);
    }
    public void addPurchase(Purchase p)
    {
    	m_PurchaseMap.put(p.getSku(), p);
    }
    public void erasePurchase(String sku)
    {
    	if(m_PurchaseMap.containsKey(sku)) {	m_PurchaseMap.remove(sku);	}
    }
    public void erasePurchase()
    {
    	m_PurchaseMap.clear();
    }
    List<String> getAllOwnedSkus()
    {
    	return new ArrayList<String>(m_PurchaseMap.keySet());
    }
    List<String> getAllOwnedSkus(String itemType)
    {
    	List<String> result = new ArrayList<String>();
    	for(Purchase p:m_PurchaseMap.values())
    	{
    		// Every stored purchase needs a non-null item type, or this line throws
    		// NullPointerException.
    		if( p.getItemType().equals(itemType))
    		{ result.add(p.getSku());    		}
    	}
    	return result;
    }
    public List<Purchase> getAllPurchases()
    {
    	return new ArrayList<Purchase>(m_PurchaseMap.values());
    }
	public Purchase getFirstPurchases()
	{
		// HashMap has no defined order, so this returns an arbitrary purchase, or null when the
		// map is empty.
		Iterator<Map.Entry<String, Purchase>> itr = m_PurchaseMap.entrySet().iterator();
		if(itr.hasNext())
		{
			Map.Entry<String, Purchase> kv = itr.next();
			return kv.getValue();
		}
		return null;
	}

	/**
	 * Same lookup as getPurchase, returning null when the SKU has no purchase.
	 */
	public Purchase getPurchases(final String sku)
    {
    	return m_PurchaseMap.get(sku);
	}

    public int getPurchasesCount()
    {
    	return m_PurchaseMap.values().size();
    }

}
