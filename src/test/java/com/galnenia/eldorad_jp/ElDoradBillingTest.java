/*
 * Runs the same billing tests against both ElDorad activities, calling their public methods by
 * name through reflection. A store object answers binds to the Play Store billing component.
 * Setup, queries, purchases and consumes go through it, and results are read from the
 * UnitySendMessage log. The expected text for a consume with no purchase comes in as the second
 * parameter.
 */
package com.galnenia.eldorad_jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;
import com.galnenia.testsupport.RobolectricTestBase;
import com.garravan.android.iabhelper.Inventory;
import com.garravan.android.iabhelper.Purchase;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The billing calls of both ElDorad copies, against the Play Store stand-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ElDoradBillingTest extends RobolectricTestBase {
	/**
	 * Holds just the two keys Purchase reads, and the tests pair it with different signatures.
	 */
	static final String PURCHASE = "{\"productId\":\"sku_a\",\"purchaseToken\":\"token-a\"}";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> copies() {
		// On a failed consume, the first copy reports the SKU itself and the second reports a
		// fixed sentence.
		return Arrays.asList(new Object[][] {
				{ ElDorad.class, "sku_a" },
				{ com.garravan.unityplugin.ElDorad.class, "The Product ask to Consume is not Exist." } });
	}

	private final Class<? extends Activity> activityClass;
	private final String consumeMissingMessage;
	private PlayStoreStandIn store;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public ElDoradBillingTest(Class<? extends Activity> activityClass, String consumeMissingMessage) {
		this.activityClass = activityClass;
		this.consumeMissingMessage = consumeMissingMessage;
	}

	@Before
	public void startActivity() throws Exception {
		store = new PlayStoreStandIn(RuntimeEnvironment.getApplication());
		// Any bindService to this component reaches the store object, so billing calls never leave
		// the test.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		controller = Robolectric.buildActivity(activityClass).setup();
		activity = controller.get();
	}

	/**
	 * Matches by name and argument count only, taking the first public method found. Results come
	 * back boxed, so they compare against true and false.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method method : activityClass.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) return method.invoke(activity, args);
		}
		throw new NoSuchMethodException(name);
	}

	private void setUpBilling() throws Exception {
		// Three SKUs are pushed: an in-app one, a subscription, and one the store doesn't know,
		// which the query then leaves out.
		call("pushGarravanDeatail", "sku_a", 1, "inapp");
		call("pushGarravanDeatail", "sku_month", 2, "subs");
		call("pushGarravanDeatail", "unknown", 3, "inapp");
		call("requestProduct", "Shop", "OnReady", "OnNotReady");
		awaitMessage("Shop OnReady ");
	}

	private Purchase pendingPurchase() throws Exception {
		// Puts a purchase straight into the activity's inventory, so it is waiting locally while
		// the store doesn't own it.
		Purchase purchase = new Purchase("inapp", PURCHASE, "signature");
		((Inventory) ReflectionHelpers.getField(activity, "m_GooglePlayInventory")).addPurchase(purchase);
		return purchase;
	}

	@Test
	public void activityStartsAsUnitysCurrentActivity() {
		assertEquals(activity, UnityPlayer.currentActivity);
	}

	@Test
	public void requestProductSetsUpAndQueriesPushedSkus() throws Exception {
		assertEquals(false, call("isGooglePlayReady"));
		setUpBilling();
		assertEquals(true, call("isGooglePlayReady"));
		assertEquals(true, call("hasProduct", "sku_a"));
		assertEquals(true, call("hasProduct", "sku_month"));
		assertTrue(((String) call("getProductDetail", "sku_a")).contains("\"title\":\"Gold 100\""));
		assertEquals(false, call("hasProduct", "unknown"));
		assertEquals("", call("getProductDetail", "unknown"));

		call("requestProduct", "Shop", "OnAgain", "OnNotReady");
		// A second requestProduct while the helper is running answers at once with an
		// already-started text, then reports OnAgain again after the query.
		assertTrue(unityMessages().contains("UnitySendMessage Shop OnAgain IabHelper allready start.\n"));
		awaitMessage("Shop OnAgain ");
	}

	@Test
	public void erasedDetailsLeaveTheNextQuery() throws Exception {
		setUpBilling();
		call("eraseGarravanDeatail");
		call("refreshAllInventory", "Shop", "OnRefreshed", "OnNotReady");
		awaitMessage("Shop OnRefreshed ");
		assertEquals(false, call("hasProduct", "sku_a"));
	}

	@Test
	public void refreshBeforeInventoryIsNotReadyAndRestoreReportsNextPurchase() throws Exception {
		call("refreshAllInventory", "Shop", "OnOk", "OnNotReady");
		// Before setup, refresh fails with a text message while restore sends -1001 to its failure
		// target.
		assertTrue(unityMessages().contains("UnitySendMessage Shop OnNotReady GooglePlay is not ready\n"));
		call("tryToRestoreVirtualPoint", "Shop", "OnRestored", "OnNotConnected");
		awaitMessage("Shop OnNotConnected -1001");
		setUpBilling();
		call("tryToRestoreVirtualPoint", "Shop", "OnRestored", "OnFail");
		awaitMessage("Shop OnRestored ");
	}

	@Test
	public void unverifiedOwnedPurchaseFailsTheQuery() throws Exception {
		store.addOwnedPurchase("inapp", PURCHASE, "not-a-signature");
		call("requestProduct", "Shop", "OnReady", "OnNotReady");
		// An owned purchase whose signature can't be verified fails the startup query with -1003,
		// and no product is loaded.
		awaitMessage("Shop OnNotReady -1003");
		assertEquals(false, call("hasProduct", "sku_a"));
	}

	@Test
	public void purchaseFlowStartsBuyIntentAndReportsCancel() throws Exception {
		call("tryToStartPurchaseFlow", "sku_a", "inapp", "Shop", "OnBought", "OnNotConnected");
		assertTrue(unityMessages().contains("UnitySendMessage Shop OnNotConnected -1001\n"));
		setUpBilling();
		// An empty SKU is refused with false and an empty failure message before any buy intent
		// starts.
		assertEquals(false, call("tryToStartPurchaseFlow", "", "inapp", "Shop", "OnBought", "OnBuyFailed"));
		assertTrue(unityMessages().contains("UnitySendMessage Shop OnBuyFailed \n"));

		assertEquals(true, call("tryToStartPurchaseFlow", "sku_a", "inapp", "Shop", "OnBought", "OnBuyFailed"));
		// The buy intent uses request code 40128, and a cancelled result for that code is reported
		// as -1005.
		assertEquals(40128, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		shadowOf(activity).callOnActivityResult(40128, Activity.RESULT_CANCELED, null);
		assertTrue(unityMessages().contains("UnitySendMessage Shop OnBuyFailed -1005\n"));
	}

	@Test
	public void purchaseWithSignatureNotFromTheKeyFailsVerification() throws Exception {
		setUpBilling();
		call("tryToStartPurchaseFlow", "sku_a", "inapp", "Shop", "OnBought", "OnBuyFailed");
		// Response 0 carrying a signature not made by the app's key fails verification with -1003,
		// so nothing waits for processing.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		shadowOf(activity).callOnActivityResult(40128, Activity.RESULT_OK, data);
		assertTrue(unityMessages().contains("UnitySendMessage Shop OnBuyFailed -1003\n"));
		assertEquals(false, call("hasPurchaseWaitFor", "sku_a"));
	}

	@Test
	public void consumeSendsMissingSkuOrConsumesThroughTheStore() throws Exception {
		call("tryToConsumePurchase", "sku_a", "Shop", "OnConsumed", "OnNoInventory");
		// Without setup, and again after setup with no purchase for sku_a, the consume reports
		// this copy's missing-purchase message.
		assertTrue(unityMessages().contains("UnitySendMessage Shop OnNoInventory " + consumeMissingMessage + "\n"));
		setUpBilling();
		call("tryToConsumePurchase", "sku_a", "Shop", "OnConsumed", "OnConsumeFailed");
		assertTrue(unityMessages().contains("UnitySendMessage Shop OnConsumeFailed " + consumeMissingMessage + "\n"));

		pendingPurchase();
		call("tryToConsumePurchase", "sku_a", "Shop", "OnConsumed", "OnConsumeFailed");
		// A purchase known only locally makes the store refuse the consume with 8, and the
		// purchase stays waiting.
		awaitMessage("Shop OnConsumeFailed 8");
		assertEquals(true, call("hasPurchaseWaitFor", "sku_a"));

		// Once the store owns the same purchase, the consume succeeds, reports the SKU and removes
		// it from the waiting purchases.
		store.addOwnedPurchase("inapp", PURCHASE, "signature");
		call("tryToConsumePurchase", "sku_a", "Shop", "OnConsumed", "OnConsumeFailed");
		awaitMessage("Shop OnConsumed sku_a");
		assertEquals(false, call("hasPurchaseWaitFor", "sku_a"));
	}

	@Test
	public void pendingPurchaseGetters() throws Exception {
		setUpBilling();
		// With nothing waiting the next purchase is empty. After one is added, its JSON, signature
		// and SKU are readable until it is erased.
		assertEquals("", call("getNextProcessPurchase"));
		pendingPurchase();
		assertEquals(true, call("hasPurchaseWaitFor", "sku_a"));
		assertEquals(PURCHASE, call("getProcessPurchase", "sku_a"));
		assertEquals("signature", call("getProcessPurchaseSignature", "sku_a"));
		assertEquals("sku_a", call("getNextProcessPurchase"));
		call("erasePurchaseWaitFor", "sku_a");
		assertEquals(false, call("hasPurchaseWaitFor", "sku_a"));
		assertEquals("", call("getProcessPurchase", "sku_a"));
	}

	@Test
	public void destroyDisposesTheHelper() throws Exception {
		setUpBilling();
		// Destroying the activity ends billing readiness, and the service connection shows up as
		// unbound.
		controller.destroy();
		assertEquals(false, call("isGooglePlayReady"));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
	}
}
