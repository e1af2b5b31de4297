/*
 * Bridges a Unity game to in-app billing through a helper object, reporting every outcome back to
 * the game with UnitySendMessage. The game first registers product ids by item type in m_SoldMap.
 * It then calls requestProduct, which sets up the helper and queries the inventory, and the result
 * is kept in m_GooglePlayInventory for the lookup methods to read. Purchase, consume and restore
 * calls run asynchronously and answer through listener fields, which receive the caller's target
 * object and method names passed through the helper. A callback is sent only when both the target
 * name and the method name are non-empty.
 */
package com.garravan.unityplugin;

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

/**
 * Shared state is the helper, created in onCreate and disposed in onDestroy, and the last
 * inventory, which each successful query replaces and each failed query sets to null.
 */
public class ElDorad extends UnityPlayerActivity
{
	private static final String TAG = "ElDorad";

	/**
	 * Request code given to launchPurchaseFlow; every activity result is offered to the helper in
	 * onActivityResult, which decides whether it belongs to the purchase flow.
	 */
	static final int REQUEST_RID = 40128;

	static final boolean TRYDEBUG = false;

	//Ask for Google Play
	GarravanIabHelper m_IabHelper = null;
	//use for storage Inventory from Google Play 
	Inventory m_GooglePlayInventory = null;

	//Product ids to query, keyed by item type ("inapp" / "subs")
	Map<String, ArrayList<String> > m_SoldMap = new HashMap<String, ArrayList<String>>();
	/**
	 * Passed to the helper with every inventory query and with every activity result.
	 */
	final String m_pBase64RrecordGooglePlayCode = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Adds the id to the list for its item type, creating that list on first use; a repeated id is
	 * ignored, so pushing "a" twice under "inapp" leaves ["a"]. Queries read only the "inapp" and
	 * "subs" lists.
	 */
	public void pushGarravanDeatail(String pSku,int MallID, String pItemType)
	{
		ArrayList<String> theList = m_SoldMap.get(pItemType);
		if (theList == null)
		{
			theList = new ArrayList<String>();
			m_SoldMap.put(pItemType, theList);
		}
		if (!theList.contains(pSku))
			theList.add(pSku);
	}
	/**
	 * After clearing, m_SoldMap.get returns null for both types, so later queries receive null id
	 * lists.
	 */
	public void eraseGarravanDeatail()
	{
		m_SoldMap.clear();
	}
	/**
	 * False both before any successful query and for an id the last query returned no details for.
	 */
	public boolean hasProduct(String pSku)
	{
		return m_GooglePlayInventory != null && m_GooglePlayInventory.getSkuDetails(pSku) != null;
	}
	/**
	 * Returns the details JSON, or an empty string when there is no inventory or no details for
	 * the id.
	 */
	public String getProductDetail(String pSku)
	{
		String ret = "";
		if (m_GooglePlayInventory != null)
		{
			SkuDetails theSkuDetail = m_GooglePlayInventory.getSkuDetails(pSku);
			if (theSkuDetail != null)
				ret = theSkuDetail.getJSON();
		}
		return ret;
	}
	/**
	 * Refreshes first, then starts setup only when checkIabReadyAndInvetory finds a helper that is
	 * not yet set up. When billing is already ready with an inventory, the success method can be
	 * called twice: immediately with the "already started" message, and again from the refreshed
	 * query.
	 */
	public void requestProduct(String pReturnTarget,String pCallBackSuccessMethod,String pCallBackFailedMethod)
	{
		//refresh
		refreshAllInvetoryCheck(pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod,false);

		//Check Install google play and third party has start up 
		if (checkIabReadyAndInvetory(pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod))
		{
			Utilities.LogByDEBUG(TAG, "Setup setup.");

			m_IabHelper.startSetup(new GarravanIabHelper.OnIabSetupFinishedListener()
			{
				// These parameters shadow the outer ones and carry the names that were handed to
				// startSetup.
				public void onIabSetupFinished(GarravanIabResult result,String pReturnTarget,String pCallBackSuccessMethod,String pCallBackFailedMethod)
				{
					Utilities.LogByDEBUG(TAG, "Setup finished.");

					if (!result.isSuccess())
					{
						Utilities.LogByDEBUG(TAG, "Setup failed " + result.getMessage());

						if (pReturnTarget != null && ! pReturnTarget.isEmpty() && pCallBackFailedMethod != null && ! pCallBackFailedMethod.isEmpty() )
							UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackFailedMethod, String.valueOf(result.getResponse()));
						return;
					}
					Utilities.LogByDEBUG(TAG, "Setup successful. Querying inventory.");
					//[Request all our purchase]
					m_IabHelper.queryInventoryAsync(true, m_SoldMap.get("inapp"), m_SoldMap.get("subs"), Listener_GotInventory, m_pBase64RrecordGooglePlayCode,pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
				}
			}, pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
		}

	}
	/**
	 * With bCallBack false and billing not ready this does nothing, so requestProduct sends no
	 * "not ready" failure.
	 */
	private void refreshAllInvetoryCheck(String pReturnTarget,String pCallBackSuccessMethod,String pCallBackFailedMethod,boolean bCallBack)
	{
		if (isGooglePlayReady() || bCallBack)
			refreshAllInventory(pReturnTarget,pCallBackSuccessMethod,pCallBackFailedMethod);
	}

	/**
	 * Needs both a ready helper and an inventory from an earlier query. Stored purchases are
	 * erased before the new query, so until Listener_RestorePurchase replaces the inventory,
	 * hasPurchaseWaitFor and getNextProcessPurchase report nothing.
	 */
	public void refreshAllInventory(String pReturnTarget,String pCallBackSuccessMethod,String pCallBackFailedMethod)
	{
		if (isGooglePlayReady() && m_GooglePlayInventory != null)
		{
			Utilities.LogByDEBUG(TAG, "Setup successful. Querying inventory in Refresh.");
			m_GooglePlayInventory.erasePurchase();
			Utilities.LogByDEBUG(TAG, "Erase purchaseSuccess. Start get purchase");
			//[Request all our purchase]
			final String pResaultTargetGameObjectName = pReturnTarget;
			final String pResaultTargetSuccessMethodName = pCallBackSuccessMethod;
			final String pResaultTargetFailedMethodName = pCallBackFailedMethod;

			// The query is started from the activity's UI thread rather than the calling thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_IabHelper.queryInventoryAsync(true, m_SoldMap.get("inapp"), m_SoldMap.get("subs"), Listener_RestorePurchase, m_pBase64RrecordGooglePlayCode,pResaultTargetGameObjectName, pResaultTargetSuccessMethodName, pResaultTargetFailedMethodName);
				}
			});
		}
		else
		{
			// The failure is reported only when both the target and the failed method are given.
			if (pReturnTarget == null || pReturnTarget.isEmpty() || pCallBackFailedMethod == null || pCallBackFailedMethod.isEmpty())
				return;

			UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackFailedMethod, "GooglePlay is not ready");
		}

	}
	/**
	 * Returns true only when the helper exists, in-app service is not yet supported, and no
	 * inventory is loaded, which is the one case where setup must still run. A null helper sends
	 * the failed method an empty string, while an already started helper sends the success method
	 * its message.
	 */
	private boolean checkIabReadyAndInvetory(String pReturnTarget,String pCallBackSuccessMethod,String pCallBackFailedMethod)
	{
		String pReturnMessage = null;

		if (m_IabHelper == null)
		{
			pReturnMessage = "IabHelper is not ready.";

			Utilities.LogByDEBUG(TAG, pReturnMessage);

		}
		else if (m_IabHelper.inAppServiceSupported() || m_GooglePlayInventory != null)
		{
			pReturnMessage = "IabHelper allready start.";

			Utilities.LogByDEBUG(TAG, pReturnMessage);

			if (pReturnTarget != null && ! pReturnTarget.isEmpty() && pCallBackSuccessMethod != null && ! pCallBackSuccessMethod.isEmpty() )
				UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackSuccessMethod,pReturnMessage);

			return false;
		}
		if (pReturnMessage != null)
		{
			if (pReturnTarget != null && ! pReturnTarget.isEmpty() && pCallBackFailedMethod != null && ! pCallBackFailedMethod.isEmpty() )
				UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackFailedMethod, "");

			return false;
		}

		return true;
	}
	/**
	 * Validates the id and type, sending the failed method an empty string when either is missing.
	 * It returns true once the flow is launched; the purchase outcome arrives later through
	 * Listener_PurchaseFinished.
	 */
	public boolean tryToStartPurchaseFlow(String pSku,String pItemType,String pReturnTarget,String pCallBackSuccessMethod, String pCallBackFailedMethod)
	{
		String pReturnResault = null;

		if (pSku == null || pSku.isEmpty())
		{
			pReturnResault = "The Product ask to buy is null Or Empty.";

			Utilities.LogByDEBUG(TAG, pReturnResault);

		}
		else if (pItemType == null || pItemType.isEmpty())
		{
			pReturnResault = "The Product type ask to buy is null Or Empty.";

			Utilities.LogByDEBUG(TAG, pReturnResault);
		}
		
		if (pReturnResault != null)
		{
			if (pReturnTarget != null && ! pReturnTarget.isEmpty() && pCallBackFailedMethod != null && ! pCallBackFailedMethod.isEmpty() )
				UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackFailedMethod,"");

			return false;
		}
		Utilities.LogByDEBUG(TAG, "Ask to Buy : " + pSku + " & Finish CallBack GameObject : " + pReturnTarget + " & Failed CallBack Method : " + pCallBackFailedMethod + " & Success CallBack Method : " + pCallBackSuccessMethod);

		// The empty string is the extra payload handed to the helper with this purchase.
		m_IabHelper.launchPurchaseFlow(this, pSku, pItemType,REQUEST_RID, Listener_PurchaseFinished, "",pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
		
		return true;
	}
	/**
	 * Consumes a purchase the inventory already holds, so it depends on an earlier query or
	 * purchase having filled m_GooglePlayInventory.
	 */
	public void tryToConsumePurchase(String pTargetSku,String pReturnTarget,String pCallBackSuccessMethod, String pCallBackFailedMethod)
	{
		Utilities.LogByDEBUG(TAG, "tryToConsumePurchase:" + pTargetSku);

		final String pResaultTargetGameObjectName = pReturnTarget;
		final String pResaultTargetSuccessMethodName = pCallBackSuccessMethod;
		final String pResaultTargetFailedMethodName = pCallBackFailedMethod;


		// A missing inventory is treated the same as a missing purchase.
		final Purchase theProcessPurchase = m_GooglePlayInventory == null ? null : m_GooglePlayInventory.getPurchases(pTargetSku);
		if (theProcessPurchase == null)
		{
			String pReturnResault = "The Product ask to Consume is not Exist.";
			if (pResaultTargetGameObjectName != null && !pResaultTargetGameObjectName.isEmpty() && pResaultTargetFailedMethodName != null && ! pResaultTargetFailedMethodName.isEmpty() )
				UnityPlayer.UnitySendMessage(pResaultTargetGameObjectName, pResaultTargetFailedMethodName,pReturnResault);
		}
		else
		{
			// Listener_ConsumeFinished removes the purchase from the inventory only if consumption
			// succeeds.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_IabHelper.consumeAsync(	theProcessPurchase,
												Listener_ConsumeFinished,
												pResaultTargetGameObjectName, 
												pResaultTargetSuccessMethodName, 
												pResaultTargetFailedMethodName);
				}
			});
		}
	}
	/**
	 * Unlike refreshAllInventory, this checks no readiness and erases nothing before querying; the
	 * new inventory still replaces the old one in Listener_RestorePurchase.
	 */
	public void tryToRestoreVirtualPoint(String pReturnTarget,String pCallBackSuccessMethod, String pCallBackFailedMethod)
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
				m_IabHelper.queryInventoryAsync(true, m_SoldMap.get("inapp"), m_SoldMap.get("subs"), Listener_RestorePurchase, m_pBase64RrecordGooglePlayCode,pResaultTargetGameObjectName, pResaultTargetSuccessMethodName, pResaultTargetFailedMethodName);
			}
		});

		
	}
	/**
	 * Changes only the local inventory copy; nothing is sent through the helper.
	 */
	public void erasePurchaseWaitFor(String pSku)
	{
		if (m_GooglePlayInventory != null)
			m_GooglePlayInventory.erasePurchase(pSku);
	}
	
	public boolean hasPurchaseWaitFor(String pSku)
	{
		return (m_GooglePlayInventory != null && m_GooglePlayInventory.getPurchase(pSku) != null);
	}
	/**
	 * Returns the purchase's original JSON, or an empty string when there is no inventory or no
	 * purchase for the id.
	 */
	public String getProcessPurchase(String pSku)
	{
		String ret = "";
		if (m_GooglePlayInventory != null)
		{
			Purchase ProcessPurchase = m_GooglePlayInventory.getPurchases(pSku);
			if (ProcessPurchase != null)
				ret = ProcessPurchase.getOriginalJson();
		}
		return ret;
	}

	/**
	 * Uses the same lookup as getProcessPurchase but returns the purchase signature, again with an
	 * empty string when nothing is found.
	 */
	public String getProcessPurchaseSignature(String pSku)
	{
		String ret = "";
		if (m_GooglePlayInventory != null)
		{
			Purchase ProcessPurchase = m_GooglePlayInventory.getPurchases(pSku);
			if (ProcessPurchase != null)
				ret = ProcessPurchase.getSignature();
		}
		return ret;
	}
	/**
	 * Both inventory listeners send this value as their success payload, so the game receives the
	 * first pending id, or an empty string when no purchase is pending.
	 */
	public String getNextProcessPurchase()
	{
		String ret = "";
		if (m_GooglePlayInventory != null)
		{
			Purchase ProcessPurchase = m_GooglePlayInventory.getFirstPurchases();
			if (ProcessPurchase != null)
				ret = ProcessPurchase.getSku();
		}
		return ret;
	}
	/**
	 * Becomes false after onDestroy nulls the helper.
	 */
	public boolean isGooglePlayReady()
	{
		return m_IabHelper != null && m_IabHelper.inAppServiceSupported();
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data)
	{
		// The helper gets the result first; only results it does not handle reach the base
		// activity.
		Utilities.LogByDEBUG(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (! m_IabHelper.handleActivityResult(requestCode, resultCode, data,m_pBase64RrecordGooglePlayCode))
			super.onActivityResult(requestCode, resultCode, data);
		else
			Utilities.LogByDEBUG(TAG, "onActivityResult handled by IABUtil.");

	}

	/**
	 * Logging is switched off and the helper is only constructed here; setup waits until
	 * requestProduct is called.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Utilities.IsDebug(false);
		Utilities.LogByInfo(TAG, "onCreate");

		GarravanIabHelper.enableDebugLogging(false);

		// Create the helper, passing it our context
		m_IabHelper = new GarravanIabHelper(this);

		super.onCreate(savedInstanceState);
	}
	/**
	 * The field is nulled after dispose so later calls see billing as not ready.
	 */
	@Override
	public void onDestroy()
	{
		if (m_IabHelper != null)
			m_IabHelper.dispose();

		m_IabHelper = null;

		super.onDestroy();
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	GarravanIabHelper.QueryInventoryFinishedListener Listener_GotInventory = new GarravanIabHelper.QueryInventoryFinishedListener()
	{
		// On success, stores the inventory and sends the first pending id. On failure, clears the
		// inventory and sends the numeric response code. The closing log line runs in both cases.
		public void onQueryInventoryFinished(GarravanIabResult result, Inventory inventory,String pSendTagetName,String pSendTargetSuccessMethod,String pSendTargetFailedMethod)
		{
			if (!result.isFailure())
			{
				m_GooglePlayInventory = inventory;
				if (pSendTagetName != null && ! pSendTagetName.isEmpty() && pSendTargetSuccessMethod != null && ! pSendTargetSuccessMethod.isEmpty() )
					UnityPlayer.UnitySendMessage(pSendTagetName, pSendTargetSuccessMethod, getNextProcessPurchase());
			}
			else
			{
				m_GooglePlayInventory = null;
				if (pSendTagetName != null && ! pSendTagetName.isEmpty() && pSendTargetFailedMethod != null && ! pSendTargetFailedMethod.isEmpty() )
					UnityPlayer.UnitySendMessage(pSendTagetName, pSendTargetFailedMethod, String.valueOf(result.getResponse()));
			}
			Utilities.LogByDEBUG(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	// Callback for when a purchase is finished
	GarravanIabHelper.OnIabPurchaseFinishedListener Listener_PurchaseFinished = new GarravanIabHelper.OnIabPurchaseFinishedListener()
	{
		// A null purchase or a failed result sends the response code to the failed method.
		public void onIabPurchaseFinished(GarravanIabResult result, Purchase purchase,String pReturnTarget,String pCallBackSuccessMethod,String pCallBackFailedMethod)
		{
			Utilities.LogByDEBUG(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// no purchase or a failed result: report the failure
			if (purchase == null || result.isFailure())
			{
				if (pReturnTarget != null && ! pReturnTarget.isEmpty() && pCallBackFailedMethod != null && ! pCallBackFailedMethod.isEmpty() )
					UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackFailedMethod,String.valueOf(result.getResponse()));
				return;
			}

			// Assumes an earlier inventory query has filled m_GooglePlayInventory.
			m_GooglePlayInventory.addPurchase(purchase);


			// The success payload is the first stored purchase, which need not be the one just
			// bought when other purchases are still pending.
			Purchase theProcessPurchase = m_GooglePlayInventory.getFirstPurchases();
			if (pReturnTarget != null && ! pReturnTarget.isEmpty() && pCallBackSuccessMethod != null && ! pCallBackSuccessMethod.isEmpty() )
				UnityPlayer.UnitySendMessage(pReturnTarget, pCallBackSuccessMethod, theProcessPurchase.getSku());

		}
	};

	// Called when finish the consumement
	GarravanIabHelper.OnConsumeFinishedListener Listener_ConsumeFinished = new GarravanIabHelper.OnConsumeFinishedListener()
	{
		// On failure the purchase stays in the inventory, so the game can try consuming it again.
		public void onConsumeFinished(Purchase purchase, GarravanIabResult result,String pCallBackGameObjectName, String pCallBackGameObjectSuccessMethod, String pCallBackGameObjectFailedMethod)
		{
			if (result.isSuccess())
			{
				// successfully consumed, so drop it from the inventory and notify the game
				m_GooglePlayInventory.erasePurchase(purchase.getSku());
				Utilities.LogByDEBUG(TAG, "Consumption successful. Provisioning." + purchase.getSku());

				if (pCallBackGameObjectName != null && ! pCallBackGameObjectName.isEmpty() && pCallBackGameObjectSuccessMethod != null && ! pCallBackGameObjectSuccessMethod.isEmpty() )
					UnityPlayer.UnitySendMessage(pCallBackGameObjectName, pCallBackGameObjectSuccessMethod, purchase.getSku());
			}
			else
			{
				Utilities.LogByDEBUG(TAG, "Consumption Failed. Provisioning." + purchase.getSku());

				if (pCallBackGameObjectName != null && ! pCallBackGameObjectName.isEmpty() && pCallBackGameObjectFailedMethod != null && ! pCallBackGameObjectFailedMethod.isEmpty() )
					UnityPlayer.UnitySendMessage(pCallBackGameObjectName, pCallBackGameObjectFailedMethod, String.valueOf(result.getResponse()));
			}
			Utilities.LogByDEBUG(TAG, "End consumption flow.");
		}
	};
	// Called When finish get all product for restore
	GarravanIabHelper.QueryInventoryFinishedListener Listener_RestorePurchase = new GarravanIabHelper.QueryInventoryFinishedListener()
	{
		// Behaves like Listener_GotInventory but also logs the failure message; a failed restore
		// discards the previous inventory.
		public void onQueryInventoryFinished(GarravanIabResult result, Inventory inventory,String pSendTagetName,String pSendTargetSuccessMethod,String pSendTargetFailedMethod)
		{
			if (!result.isFailure())
			{
				Utilities.LogByDEBUG(TAG, "RestoreVirtualPoint successful.");
				m_GooglePlayInventory = inventory;
				if (pSendTagetName != null && ! pSendTagetName.isEmpty() && pSendTargetSuccessMethod != null && ! pSendTargetSuccessMethod.isEmpty() )
					UnityPlayer.UnitySendMessage(pSendTagetName, pSendTargetSuccessMethod, getNextProcessPurchase());
			}
			else
			{
				Utilities.LogByDEBUG(TAG, "Restore Purchase was failed Because " + result.getMessage());

				m_GooglePlayInventory = null;
				if (pSendTagetName != null && ! pSendTagetName.isEmpty() && pSendTargetFailedMethod != null && ! pSendTargetFailedMethod.isEmpty() )
					UnityPlayer.UnitySendMessage(pSendTagetName, pSendTargetFailedMethod, String.valueOf(result.getResponse()));
			}
		}
	};

}
