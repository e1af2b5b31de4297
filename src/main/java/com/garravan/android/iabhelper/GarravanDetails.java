/*
 * Holds an integer ID, a SKU and an item type, read back through getters. toString shows only the
 * SKU.
 */
package com.garravan.android.iabhelper;

public class GarravanDetails
{
	int m_nGarravanID;
    String m_pGarravanSku;
    String m_pGarravanItemType;

    /**
     * Defaults the item type to "inapp". The SKU and ID swap places compared with the
     * three-argument constructor.
     */
    public GarravanDetails(int pushInID, String pushinSku) {
    	this(pushinSku,pushInID,"inapp");
    }
    public GarravanDetails(String pushinSku,int pushInID, String pushinItemType)
    {
    	m_nGarravanID = pushInID;
    	m_pGarravanSku = pushinSku;
    	m_pGarravanItemType = pushinItemType;
    }

    public int getGarravanID()
    {
    	return  m_nGarravanID;
	}
    public String getGarravanSku() { return m_pGarravanSku; }
    public String getGarravanType() { return m_pGarravanItemType; }

    @Override
    public String toString()
    {
    	return "Sku:" + m_pGarravanSku;
    }
}
