/*
 * Wraps the billing service's binder for Unity callers. startSetup binds to the Play Store service
 * and, once connected, checks in-app and subscription support; the other calls need that
 * connection and otherwise report a remote-exception result. A purchase is split in two:
 * launchPurchaseFlow stores the request code, item type, listener and targets and starts the
 * store's screen, and handleActivityResult later matches the result to that state and reports
 * once. Inventory queries and consumes run on new threads and post their results to the main
 * looper, and purchases are kept only when their signature verifies against the given key.
 */
package com.garravan.android.iabhelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3). Every listener gets back the three
 * Unity target strings that its call was given.
 */
public class GarravanIabHelper {
	/**
	 * Codes 0 and 3 come from the billing service; the negative codes are made by this helper for
	 * failures on its own side.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	static final int API_VERSION = 3;
	static final String TAG = "GarravanIabHelper";
	/**
	 * Static, so enableDebugLogging affects every instance.
	 */
	static boolean m_bDebugLog = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(GarravanIabResult result, String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod);
	}
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(GarravanIabResult result, Inventory inventory, String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod);
	}
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(GarravanIabResult result, Purchase purchase, String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod);
	}
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, GarravanIabResult result, String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod);
	}

	Context m_Context;
	/**
	 * Used by queryInventoryAsync and consumeAsync to bring their results back to the main thread.
	 */
	Handler m_Handler = new Handler(Looper.getMainLooper());
	IInAppBillingService m_Service;
	ServiceConnection m_ServiceConn;
	boolean m_bInAppSupported = false;
	boolean m_bSubscriptionsSupported = false;

	// The purchase flow under way: its request code, item type, listener and Unity targets.
	int m_nRequestCode;
	String m_pPurchasingItemType;
	OnIabPurchaseFinishedListener m_PurchaseListener;
	String[] m_pPurchaseTargets;

	public GarravanIabHelper(Context ctx)
	{
		// The application context is kept, so the service binding is not tied to an activity.
		m_Context = ctx.getApplicationContext();
	}

	public static void enableDebugLogging(boolean enable)
	{
		m_bDebugLog = enable;
	}

	static void logDebug(String msg)
	{
		if (m_bDebugLog) Log.d(TAG, msg);
	}

	/** True once setup has found in-app billing supported, until dispose. */
	public boolean inAppServiceSupported()
	{
		return m_bInAppSupported;
	}

	public void startSetup(final OnIabSetupFinishedListener listener, final String pReturnTarget, final String pCallBackSuccessMethod, final String pCallBackFailedMethod)
	{
		// Calling setup again first unbinds any earlier connection and clears the support flag and
		// pending purchase.
		dispose();
		logDebug("Starting in-app billing setup.");
		m_ServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Calls needing the service now report IABHELPER_REMOTE_EXCEPTION until
				// onServiceConnected runs again, which also reports setup to the listener a second
				// time.
				m_Service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				m_Service = IInAppBillingService.Stub.asInterface(service);
				String packageName = m_Context.getPackageName();
				GarravanIabResult result;
				try {
					// Subscriptions are checked only after in-app billing reports OK; any other
					// in-app response is passed on as the result code, and inAppServiceSupported
					// stays false.
					int response = m_Service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new GarravanIabResult(response, "Error checking for billing v3 support.");
					} else {
						m_bSubscriptionsSupported = m_Service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
						m_bInAppSupported = true;
						result = new GarravanIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
					}
				} catch (RemoteException e) {
					result = new GarravanIabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result, pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding is refused the listener is called right away on the calling thread with
		// code 3, and no connection is kept.
		if (!m_Context.bindService(serviceIntent, m_ServiceConn, Context.BIND_AUTO_CREATE)) {
			m_ServiceConn = null;
			listener.onIabSetupFinished(new GarravanIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
		}
	}

	public void dispose()
	{
		logDebug("Disposing.");
		if (m_ServiceConn != null) {
			m_Context.unbindService(m_ServiceConn);
		}
		m_ServiceConn = null;
		m_Service = null;
		m_bInAppSupported = false;
		// Clearing the purchase listener makes a later handleActivityResult return false.
		m_PurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData, String pReturnTarget, String pCallBackSuccessMethod, String pCallBackFailedMethod)
	{
		GarravanIabResult result;
		// Asking for a subscription when setup found none fails at once with -1009, before the
		// service is called.
		if (itemType.equals(ITEM_TYPE_SUBS) && !m_bSubscriptionsSupported) {
			result = new GarravanIabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
		} else {
			try {
				// An unconnected service is reported the same way as a failed remote call.
				if (m_Service == null) throw new RemoteException("Billing service not connected.");
				Bundle buyIntentBundle = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), sku, itemType, extraData);
				int response = buyIntentBundle.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					result = new GarravanIabResult(response, "Unable to buy item");
				} else {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The flow state is stored before the store screen starts so
					// handleActivityResult can match the result; on this path the listener is not
					// called now.
					m_nRequestCode = requestCode;
					m_pPurchasingItemType = itemType;
					m_PurchaseListener = listener;
					m_pPurchaseTargets = new String[] { pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod };
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			} catch (SendIntentException e) {
				result = new GarravanIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			} catch (RemoteException e) {
				result = new GarravanIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			}
		}
		// Every failure path reaches the listener synchronously, with no purchase.
		listener.onIabPurchaseFinished(result, null, pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
	}

	/**
	 * Returns false for a result that is not the purchase flow's; otherwise reports the purchase,
	 * with its signature checked against base64PublicKey, to the purchase listener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data, String base64PublicKey)
	{
		// Another request code, or no flow waiting, leaves the result to the caller.
		if (requestCode != m_nRequestCode || m_PurchaseListener == null) return false;

		GarravanIabResult result;
		Purchase purchase = null;
		// The checks run in order: cancel gives -1005, any other non-OK result -1006, missing data
		// -1002, then the service's own RESPONSE_CODE, where a missing code counts as OK.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new GarravanIabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new GarravanIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data == null) {
			result = new GarravanIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new GarravanIabResult(response, "Problem purchasing item.");
			} else if (purchaseData == null || dataSignature == null) {
				result = new GarravanIabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
			} else {
				try {
					// The Purchase is built before the signature check, so unparseable data gives
					// -1002; a bad signature gives -1003 and drops the purchase.
					purchase = new Purchase(m_pPurchasingItemType, purchaseData, dataSignature);
					if (verifyPurchase(base64PublicKey, purchaseData, dataSignature)) {
						result = new GarravanIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} else {
						result = new GarravanIabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
						purchase = null;
					}
				} catch (JSONException e) {
					result = new GarravanIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		OnIabPurchaseFinishedListener listener = m_PurchaseListener;
		// Cleared before the callback, so a new purchase started from inside it keeps its own
		// listener and each flow reports once.
		m_PurchaseListener = null;
		listener.onIabPurchaseFinished(result, purchase, m_pPurchaseTargets[0], m_pPurchaseTargets[1], m_pPurchaseTargets[2]);
		return true;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> inappSkus, final List<String> subsSkus,
			final QueryInventoryFinishedListener listener, final String base64PublicKey,
			final String pReturnTarget, final String pCallBackSuccessMethod, final String pCallBackFailedMethod)
	{
		new Thread(new Runnable() {
			public void run()
			{
				final Inventory inventory = new Inventory();
				GarravanIabResult result;
				try {
					int response = queryItems(inventory, ITEM_TYPE_INAPP, querySkuDetails, inappSkus, base64PublicKey);
					// Subscriptions are queried only when the in-app query returned OK and setup
					// found them supported; otherwise the in-app code is the result.
					if (response == BILLING_RESPONSE_RESULT_OK && m_bSubscriptionsSupported) {
						response = queryItems(inventory, ITEM_TYPE_SUBS, querySkuDetails, subsSkus, base64PublicKey);
					}
					// The message depends only on whether the final code is OK.
					result = new GarravanIabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new GarravanIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new GarravanIabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final GarravanIabResult finalResult = result;
				m_Handler.post(new Runnable() {
					public void run()
					{
						// The inventory is passed even on failure and may hold what was read
						// before the error.
						listener.onQueryInventoryFinished(finalResult, inventory, pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
					}
				});
			}
		}).start();
	}

	/**
	 * Adds the owned purchases of one item type that verify, then the details of the listed SKUs.
	 * Returns the first bad response code, or the verification failure when a purchase was left
	 * out.
	 */
	int queryItems(Inventory inventory, String itemType, boolean querySkuDetails, List<String> skus, String base64PublicKey)
			throws RemoteException, JSONException
	{
		String packageName = m_Context.getPackageName();
		if (m_Service == null) throw new RemoteException("Billing service not connected.");
		Bundle ownedItems = m_Service.getPurchases(API_VERSION, packageName, itemType, null);
		int response = ownedItems.getInt("RESPONSE_CODE");
		// A failed owned-items query returns its code before anything is added.
		if (response != BILLING_RESPONSE_RESULT_OK) return response;

		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		boolean verificationFailed = false;
		// The data and signature lists are read by the same index, so they must be the same
		// length; a purchase that fails verification is skipped, not fatal.
		for (int i = 0; i < purchaseDataList.size(); i++) {
			if (verifyPurchase(base64PublicKey, purchaseDataList.get(i), signatureList.get(i))) {
				inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
			} else {
				logDebug("Purchase signature verification FAILED for " + purchaseDataList.get(i));
				verificationFailed = true;
			}
		}

		// Details are fetched only when asked for and the SKU list is non-empty; a failed details
		// call returns its code even when a signature already failed.
		if (querySkuDetails && skus != null && !skus.isEmpty()) {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
			Bundle skuDetails = m_Service.getSkuDetails(API_VERSION, packageName, itemType, querySkus);
			response = skuDetails.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(itemType, json));
			}
		}
		// Example: three owned purchases, one with a bad signature, and details OK add two
		// purchases and return -1003.
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener,
			final String pReturnTarget, final String pCallBackSuccessMethod, final String pCallBackFailedMethod)
	{
		new Thread(new Runnable() {
			public void run()
			{
				GarravanIabResult result;
				try {
					if (m_Service == null) throw new RemoteException("Billing service not connected.");
					// The purchase token names what to consume; the service's code becomes the
					// result code unchanged.
					int response = m_Service.consumePurchase(API_VERSION, m_Context.getPackageName(), purchase.getToken());
					result = new GarravanIabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new GarravanIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final GarravanIabResult finalResult = result;
				m_Handler.post(new Runnable() {
					public void run()
					{
						// Posted to the main looper like the inventory result.
						listener.onConsumeFinished(purchase, finalResult, pReturnTarget, pCallBackSuccessMethod, pCallBackFailedMethod);
					}
				});
			}
		}).start();
	}

	/**
	 * RSA SHA1withRSA check of signedData against the X.509 key in base64PublicKey. An empty,
	 * malformed or wrong key, or a bad signature, verifies nothing.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		try {
			// Any exception, including a key or signature that is not valid base64, lands in the
			// catch and yields false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}
}
