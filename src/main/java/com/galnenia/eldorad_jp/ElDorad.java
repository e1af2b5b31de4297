/*
 * Connects a Unity game to Google Play in-app billing through a GarravanIabHelper: the game
 * registers product ids by item type, then asks this activity to set up billing, query inventory,
 * buy, consume or restore purchases. Asynchronous results arrive through listener objects that
 * keep the latest Inventory in m_GooglePlayInventory, which the getter methods read. Each result
 * is reported with UnityPlayer.UnitySendMessage to a game object and method whose names are passed
 * in with every request. A report is sent only when both names are non-null and non-empty. The
 * helper is created in onCreate and disposed in onDestroy, and most queries need a successful
 * inventory query first.
 */
package com.galnenia.eldorad_jp;

import android.content.Intent;
import android.os.Bundle;

import com.garravan.android.iabhelper.GarravanIabHelper;
import com.garravan.android.iabhelper.GarravanIabResult;
import com.garravan.android.iabhelper.Inventory;
import com.garravan.android.iabhelper.Purchase;
import com.garravan.android.iabhelper.SkuDetails;
import com.garravan.utilities.Utilities;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ElDorad  extends UnityPlayerActivity 
{
	private static final String TAG = "ElDorad";
	//***********************************************************
	//******************   IAB PROPERTY   ***********************
	//***********************************************************
    static final boolean TRYDEBUG = false;

    /**
     * Passed to every queryInventoryAsync call and to handleActivityResult.
     */
    final String m_pBase64RrecordGooglePlayCode = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    GarravanIabHelper m_IabHelper = null;
    Inventory m_GooglePlayInventory = null;
    /**
     * Product ids grouped by item type; queries read only the "inapp" and "subs" keys, so ids
     * filed under any other type are never queried.
     */
    Map<String, ArrayList<String>> m_SoldMap = new HashMap<String, ArrayList<String>>();
    static final int REQUEST_RID = 40128;

    ///Push the Products want to query from google play
	public void pushGarravanDeatail(String pSku, int MallID, String pItemType)
	{
		ArrayList<String> theList = m_SoldMap.get(pItemType);
		if(theList == null)
		{
			theList = new ArrayList<String>();
			m_SoldMap.put(pItemType, theList);
		}

		if(!theList.contains(pSku))
		{
			theList.add(pSku);
		}
	}

	/**
	 * After clearing, m_SoldMap.get returns null for both types in later queries.
	 */
	public void eraseGarravanDeatail()
	{
		m_SoldMap.clear();
	}
 
    public boolean hasProduct(String pSku)
    {
    	// False until a query has succeeded, and again after any failed query, because the
    	// listeners set the inventory to null on failure.
    	return m_GooglePlayInventory!=null && m_GooglePlayInventory.getSkuDetails(pSku) != null;
    }

    /**
     * Returns the SkuDetails JSON, or an empty string when no inventory is loaded or the sku is
     * unknown to it.
     */
    public String getProductDetail(String pSku)
    {
        if(m_GooglePlayInventory!=null)
		{
            SkuDetails theSkuDetail = m_GooglePlayInventory.getSkuDetails(pSku);
			if(theSkuDetail!=null)
			{
				return theSkuDetail.getJSON();			
			}
		}
		
		return ""; 
    }

    /**
     * When billing is already ready, the refresh runs a re-query and checkIabReadyAndInvetory also
     * sends an immediate success, so the game can get two success messages. Setup starts only on
     * first use, when checkIabReadyAndInvetory returns true.
     */
    public void requestProduct(String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod)
    {
    	//Refreshing the memory's inventory first.
    	refreshAllInvetoryCheck(pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod, false);

    	if(checkIabReadyAndInvetory(pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod))
    	{
            Utilities.LogByDEBUG(TAG, "Setup setup.");
            // The three names passed after the listener come back as the listener's own
            // parameters, which shadow the outer ones.
            m_IabHelper.startSetup(new GarravanIabHelper.OnIabSetupFinishedListener() 
			{
                public void onIabSetupFinished(GarravanIabResult result, String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod) 
				{
                    Utilities.LogByDEBUG(TAG, "Setup finished.");

                    // The failure message carries the numeric response code as text.
                    if (!result.isSuccess()) 
					{
                        Utilities.LogByDEBUG(TAG, "Setup failed " + result.getMessage());

						if(pReturnTarget != null && !pReturnTarget.isEmpty()&&
							pCallBackFailedMethod != null && !pCallBackFailedMethod.isEmpty())
						{
							UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackFailedMethod, String.valueOf(result.getResponse()));
						}
 
                        return;
                    }
					else
					{
						// IAB is fully set up. Now, let's get an inventory of stuff we own.
                    	Utilities.LogByDEBUG(TAG, "Setup successful. Querying inventory.");

						// A successful setup chains straight into the first inventory query,
						// handled by Listener_GotInventory.
						m_IabHelper.queryInventoryAsync(true, m_SoldMap.get("inapp"), m_SoldMap.get("subs"), Listener_GotInventory, m_pBase64RrecordGooglePlayCode, pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
					}
				}
            }, pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
    	}
    }

    /**
     * bCallBack true forces the refresh even when not ready, which then reports "GooglePlay is not
     * ready"; the only caller passes false.
     */
    private void refreshAllInvetoryCheck(String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod, boolean bCallBack)
	{
		if(isGooglePlayReady() || bCallBack)
		{
        	refreshAllInventory(pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
		}
	}

    public void refreshAllInventory(String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod)
	{
		// Needs both a supported service and an inventory already loaded; the stored purchases are
		// erased before the query, whose listener then replaces the whole inventory.
		if(isGooglePlayReady() && m_GooglePlayInventory!=null)
		{
			Utilities.LogByDEBUG(TAG, "Setup successful. Querying inventory in Refresh.");
			m_GooglePlayInventory.erasePurchase();
			Utilities.LogByDEBUG(TAG, "Erase purchaseSuccess. Start get purchase");

			// Final copies let the anonymous Runnable capture the names.
			final String pResaultTargetGameObjectName = pReturnTarget;
			final String pResaultTargetSuccessMethodName = pCallBackSuccessMethod;
			final String pResaultTargetFailedMethodName = pCallBackFailedMethod;
			// The query is posted to the UI thread rather than run on the calling thread.
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					m_IabHelper.queryInventoryAsync(true, m_SoldMap.get("inapp"), m_SoldMap.get("subs"), Listener_RestorePurchase, m_pBase64RrecordGooglePlayCode, pResaultTargetGameObjectName, pResaultTargetSuccessMethodName, pResaultTargetFailedMethodName);
				}
			});
		}
		else if(pReturnTarget != null && !pReturnTarget.isEmpty() && pCallBackFailedMethod != null && !pCallBackFailedMethod.isEmpty())
		{
			UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackFailedMethod, "GooglePlay is not ready");
		}
	}

    /**
     * Three outcomes: no helper sends failure with an empty message and returns false; an
     * unsupported service with no inventory returns true silently so setup can start; anything
     * else sends success and returns false.
     */
    private boolean checkIabReadyAndInvetory(String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod)
	{
    	boolean bResault = false;    	
    
		String pReturnMessage = null;
    	//Check if helper initial.
        if(m_IabHelper == null)
		{
            pReturnMessage = "IabHelper is not ready.";
			Utilities.LogByDEBUG(TAG, pReturnMessage);
		}
    	//Check if helper was success to start or allready have inventory in memory.
        else if(!m_IabHelper.inAppServiceSupported() && m_GooglePlayInventory==null)
        {
			// pReturnMessage stays null here, so the failure block below is skipped.
			bResault = true;
        }
		else
		{
			pReturnMessage = "IabHelper allready start.";
    		Utilities.LogByDEBUG(TAG, pReturnMessage);

			if(pReturnTarget!=null && !pReturnTarget.isEmpty() && 
				pCallBackSuccessMethod != null && !pCallBackSuccessMethod.isEmpty())
			{
				UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackSuccessMethod, pReturnMessage);
			}

			return bResault;
		}

		if(pReturnMessage!=null)
		{
			if(pReturnTarget!=null && !pReturnTarget.isEmpty() && 
				pCallBackFailedMethod != null && !pCallBackFailedMethod.isEmpty())
			{
				UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackFailedMethod, "");
			}
		}

		return bResault;
	}

	/**
	 * Returning true only means the flow was launched; the outcome arrives later in
	 * Listener_PurchaseFinished. An empty sku or type sends failure with an empty message and
	 * returns false.
	 */
	public boolean tryToStartPurchaseFlow(String pSku, String pItemType, String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod)
    {
		boolean bResault = false;

		String pReturnResault = null;
        if(pSku == null || pSku.isEmpty())
        {
        	pReturnResault = "The Product ask to buy is null Or Empty.";
			Utilities.LogByDEBUG(TAG, pReturnResault);
        }
        else if(pItemType == null|| pItemType.isEmpty())
		{
			pReturnResault = "The Product type ask to buy is null Or Empty.";
			Utilities.LogByDEBUG(TAG, pReturnResault);
		}
		if(pReturnResault!=null)
		{
			if(pReturnTarget!=null && !pReturnTarget.isEmpty() &&
				pCallBackFailedMethod!=null && !pCallBackFailedMethod.isEmpty())
			{
				UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackFailedMethod, "");
			}
		}
		else
		{
			Utilities.LogByDEBUG(TAG, "Ask to Buy : "+pSku+ " & Finish CallBack GameObject : "+pReturnTarget+ " & Failed CallBack Method : "+pCallBackFailedMethod+ " & Success CallBack Method : "+pCallBackSuccessMethod);
			// REQUEST_RID marks the purchase activity so onActivityResult can hand its result back
			// to the helper; the payload argument is an empty string.
			m_IabHelper.launchPurchaseFlow(this, pSku, pItemType, REQUEST_RID, Listener_PurchaseFinished, "", pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
			bResault = true;
		}

		return bResault;
    }

	public void tryToConsumePurchase(String pTargetSku, String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod)
    { 	
		final String pResaultTargetGameObjectName = pReturnTarget;
 		final String pResaultTargetSuccessMethodName = pCallBackSuccessMethod;
		final String pResaultTargetFailedMethodName = pCallBackFailedMethod;
		// Without a loaded inventory the lookup is skipped and treated the same as a missing
		// purchase.
		final Purchase theProcessPurchase = m_GooglePlayInventory == null ? null : m_GooglePlayInventory.getPurchases(pTargetSku);
    	if(theProcessPurchase == null)// first of all,check if the product is already consume.
    	{
    		// The failure message sent to the game carries the sku, not this text.
    		String pReturnResault = "The Product ask to Consume is not Exist.";
			if(pResaultTargetGameObjectName!=null && !pResaultTargetGameObjectName.isEmpty() &&
				pResaultTargetFailedMethodName!=null && !pResaultTargetFailedMethodName.isEmpty())
			{
				UnityPlayer.UnitySendMessage(pResaultTargetGameObjectName, pResaultTargetFailedMethodName, pTargetSku);
			}
			Utilities.LogByDEBUG(TAG, pReturnResault);
    	}
    	else 
    	{
    		// Consumption is started on the UI thread, and its result goes to
    		// Listener_ConsumeFinished.
    		runOnUiThread(new Runnable() 
    		{
				@Override
				public void run() 
				{
					m_IabHelper.consumeAsync(theProcessPurchase, Listener_ConsumeFinished, pResaultTargetGameObjectName, pResaultTargetSuccessMethodName,  pResaultTargetFailedMethodName);
				}
			});
    	}
    }

	/**
	 * Unlike refreshAllInventory, it checks no readiness and erases nothing first; the inventory
	 * is replaced when Listener_RestorePurchase succeeds.
	 */
	public void tryToRestoreVirtualPoint(String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod)
    {
    	Utilities.LogByDEBUG(TAG, "Try RestoreVirtualPoint.");

		final String pResaultTargetGameObjectName = pReturnTarget;
 		final String pResaultTargetSuccessMethodName = pCallBackSuccessMethod;
		final String pResaultTargetFailedMethodName = pCallBackFailedMethod;
    	runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				m_IabHelper.queryInventoryAsync(true, m_SoldMap.get("inapp"), m_SoldMap.get("subs"), Listener_RestorePurchase, m_pBase64RrecordGooglePlayCode, pResaultTargetGameObjectName, pResaultTargetSuccessMethodName, pResaultTargetFailedMethodName);
			}
		});
    }

    /**
     * Changes only the in-memory inventory and does nothing when none is loaded; the helper is not
     * called.
     */
    public void erasePurchaseWaitFor(String pSku)
    {
    	if(m_GooglePlayInventory != null)
    	{
    		m_GooglePlayInventory.erasePurchase(pSku);
    	}
    }

    public boolean hasPurchaseWaitFor(String pSku)
    {
    	// Uses getPurchase, whereas the other lookups here use getPurchases.
    	return m_GooglePlayInventory!=null && m_GooglePlayInventory.getPurchase(pSku) != null;
    }

	/**
	 * Returns the purchase's original JSON, or an empty string when there is no inventory or no
	 * purchase for the sku.
	 */
	public String getProcessPurchase(String pSku)
	{
		if(m_GooglePlayInventory!=null)
		{
			Purchase ProcessPurchase = m_GooglePlayInventory.getPurchases(pSku);
			if(ProcessPurchase!=null)
			{
				return ProcessPurchase.getOriginalJson();			
			}
		}
		
		return ""; 
	}

	/**
	 * Same lookup as getProcessPurchase, returning the signature instead.
	 */
	public String getProcessPurchaseSignature(String pSku)
	{
		if(m_GooglePlayInventory!=null)
		{
			Purchase ProcessPurchase = m_GooglePlayInventory.getPurchases(pSku);
			if(ProcessPurchase!=null)
			{
				return ProcessPurchase.getSignature();			
			}
		}
		
		return ""; 
	}

    /**
     * The sku of the inventory's first purchase, or an empty string when none; both query
     * listeners send this as their success message.
     */
    public String getNextProcessPurchase()
    {
    	if(m_GooglePlayInventory!=null)
		{
            Purchase ProcessPurchase = m_GooglePlayInventory.getFirstPurchases();
			if(ProcessPurchase!=null)
			{
				return ProcessPurchase.getSku();			
			}
		}
		
		return ""; 
    }

	public boolean isGooglePlayReady()
	{
		// Also false after onDestroy, which sets the helper to null.
		return m_IabHelper!=null && m_IabHelper.inAppServiceSupported();
	}

	/**
	 * Handles the first query after setup. Success stores the inventory and reports the next
	 * pending sku; failure clears the inventory and reports the response code.
	 */
	GarravanIabHelper.QueryInventoryFinishedListener Listener_GotInventory = new GarravanIabHelper.QueryInventoryFinishedListener() 
	{
        public void onQueryInventoryFinished(GarravanIabResult result, Inventory inventory, String pSendTagetName, String pSendTargetSuccessMethod, String pSendTargetFailedMethod) 
		{
            Utilities.LogByDEBUG(TAG, "Query inventory finished.");

            if (!result.isFailure()) 
			{
                Utilities.LogByDEBUG(TAG, "Query inventory was successful.");
				m_GooglePlayInventory = inventory;

                if(pSendTagetName != null && !pSendTagetName.isEmpty()&& 
					pSendTargetSuccessMethod != null && !pSendTargetSuccessMethod.isEmpty())
                {
					UnityPlayer.UnitySendMessage(pSendTagetName, pSendTargetSuccessMethod, getNextProcessPurchase());
                }
            }
			else
			{
                Utilities.LogByDEBUG(TAG, "Query inventory was failed Because " + result.getMessage());
				// With the inventory null, hasProduct and hasPurchaseWaitFor return false and the
				// getters return empty strings until a later query succeeds.
				m_GooglePlayInventory=null;

                if(pSendTagetName != null && !pSendTagetName.isEmpty()&& 
					pSendTargetFailedMethod != null && !pSendTargetFailedMethod.isEmpty())
                {
					UnityPlayer.UnitySendMessage(pSendTagetName, pSendTargetFailedMethod, String.valueOf(result.getResponse()));
                }
            }
            Utilities.LogByDEBUG(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

	/**
	 * Handles re-queries from refreshAllInventory and tryToRestoreVirtualPoint, with the same
	 * outcomes as Listener_GotInventory.
	 */
	GarravanIabHelper.QueryInventoryFinishedListener Listener_RestorePurchase = new GarravanIabHelper.QueryInventoryFinishedListener() 
	{
		public void onQueryInventoryFinished(GarravanIabResult result, Inventory inventory, String pSendTagetName, String pSendTargetSuccessMethod, String pSendTargetFailedMethod)
		{
			if (!result.isFailure()) 
			{
				Utilities.LogByDEBUG(TAG, "RestoreVirtualPoint successful.");
				m_GooglePlayInventory = inventory;

				if(pSendTagetName != null && !pSendTagetName.isEmpty()&& 
					pSendTargetSuccessMethod != null && !pSendTargetSuccessMethod.isEmpty())
				{
					UnityPlayer.UnitySendMessage(pSendTagetName, pSendTargetSuccessMethod, getNextProcessPurchase());
				}
			}
			else
			{
				Utilities.LogByDEBUG(TAG, "Restore Purchase was failed Because " + result.getMessage());
				m_GooglePlayInventory=null;

				if(pSendTagetName != null && !pSendTagetName.isEmpty() && 
					pSendTargetFailedMethod != null && !pSendTargetFailedMethod.isEmpty())
				{
					UnityPlayer.UnitySendMessage(pSendTagetName, pSendTargetFailedMethod, String.valueOf(result.getResponse()));
				}
			}
		}
	};

    /**
     * A null purchase counts as failure even when the result reports success.
     */
    GarravanIabHelper.OnIabPurchaseFinishedListener Listener_PurchaseFinished = new GarravanIabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(GarravanIabResult result, Purchase purchase, String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod) 
        {
            Utilities.LogByDEBUG(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (purchase == null || result.isFailure()) 
            {
                if(pReturnTarget != null && !pReturnTarget.isEmpty()&& 
                	pCallBackFailedMethod != null && !pCallBackFailedMethod.isEmpty())
                {
                 	UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackFailedMethod, String.valueOf(result.getResponse()));
                }
            }
			else
			{
                // update the global inventory for both product.
                m_GooglePlayInventory.addPurchase(purchase);
                // The success message carries the sku from getFirstPurchases, which is not
                // necessarily purchase.getSku() when other purchases are already held.
                Purchase theProcessPurchase = m_GooglePlayInventory.getFirstPurchases();

                if(pReturnTarget != null && !pReturnTarget.isEmpty()&& 
                	pCallBackSuccessMethod != null && !pCallBackSuccessMethod.isEmpty())
                {
                	UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackSuccessMethod, theProcessPurchase.getSku());
                }
            }
        }
    };

	/**
	 * On success the sku is removed from the inventory before the game is told, so
	 * hasPurchaseWaitFor is already false when the message arrives.
	 */
	GarravanIabHelper.OnConsumeFinishedListener Listener_ConsumeFinished = new GarravanIabHelper.OnConsumeFinishedListener() 
    {
        public void onConsumeFinished(Purchase purchase, GarravanIabResult result, String pCallBackGameObjectName, String pCallBackGameObjectSuccessMethod, String pCallBackGameObjectFailedMethod) 
        {
            Utilities.LogByDEBUG(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) 
            {
				m_GooglePlayInventory.erasePurchase(purchase.getSku());

                // successfully consumed, so we apply the effects of the item in our
                Utilities.LogByDEBUG(TAG, "Consumption successful. Provisioning." + purchase.getSku());

				if(pCallBackGameObjectName != null && !pCallBackGameObjectName.isEmpty()&& 
					pCallBackGameObjectSuccessMethod != null && !pCallBackGameObjectSuccessMethod.isEmpty())
                {
                	UnityPlayer.UnitySendMessage(pCallBackGameObjectName, pCallBackGameObjectSuccessMethod, purchase.getSku());
                }
            }
			else
			{
                // Failure sends the response code, not the sku.
                Utilities.LogByDEBUG(TAG, "Consumption Failed. Provisioning." + purchase.getSku());

				if(pCallBackGameObjectName != null && !pCallBackGameObjectName.isEmpty()&& 
					pCallBackGameObjectFailedMethod != null && !pCallBackGameObjectFailedMethod.isEmpty())
                {
                	UnityPlayer.UnitySendMessage(pCallBackGameObjectName, pCallBackGameObjectFailedMethod, String.valueOf(result.getResponse()));
                }
            }
            Utilities.LogByDEBUG(TAG, "End consumption flow.");
        }
    };

	/**
	 * The helper sees every activity result first; only results it does not handle reach the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Utilities.LogByDEBUG(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);

		// Pass on the activity result to the helper for handling
		if (!m_IabHelper.handleActivityResult(requestCode, resultCode, data, m_pBase64RrecordGooglePlayCode)) 
		{
		    // not handled, so handle it ourselves (here's where you'd
		    // perform any handling of activity results not related to in-app
		    // billing...
		    super.onActivityResult(requestCode, resultCode, data);
		}
		else 
		{
		    Utilities.LogByDEBUG(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
        // Sets the utilities' debug flag from TRYDEBUG before anything is logged.
        Utilities.IsDebug(TRYDEBUG);

		Utilities.LogByInfo(TAG, "onCreate");

		// debug logging stays off for a production application.
		GarravanIabHelper.enableDebugLogging(false);
		// Created before super.onCreate. Methods that use m_IabHelper without a null check depend
		// on this having run.
		m_IabHelper = new GarravanIabHelper(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		if (m_IabHelper!= null)
		{
			// Dispose runs before the field is cleared, so later checks see no helper and report
			// "IabHelper is not ready."
			m_IabHelper.dispose();
		}

		m_IabHelper = null;
		super.onDestroy();
	}
}
