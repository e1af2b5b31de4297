/*
 * Tests GarravanIabHelper's purchase-signature check, its setup against a bound billing service,
 * and how it routes activity results by request code. Each test makes a fresh RSA pair; sign gives
 * the Base64 SHA1withRSA signature that verifyPurchase checks against the Base64 public key.
 * setUpHelper binds a PlayStoreStandIn in place of the Play Store service, starts setup and drives
 * the main looper until the setup listener fills reported[0]. Listeners store their results in the
 * one-element arrays, which the test then reads.
 */
package com.garravan.android.iabhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStoreStandIn;
import com.galnenia.testsupport.RobolectricTestBase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarravanIabHelperTest {
	static final String PURCHASE = "{\"productId\":\"sku_a\",\"purchaseToken\":\"token-a\"}";

	private KeyPair keys;
	private String publicKey;
	private GarravanIabResult[] reported = new GarravanIabResult[1];
	private Purchase[] purchased = new Purchase[1];

	@Before
	public void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		// NO_WRAP keeps the key on one line with no line breaks.
		publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		// getBytes uses the default charset; PURCHASE is plain ASCII, so the signed bytes match
		// those the helper checks.
		signature.update(data.getBytes());
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	private GarravanIabHelper setUpHelper(PlayStoreStandIn store) {
		// Robolectric hands this store as the binder to any bindService call naming the Play
		// Store's billing component.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		GarravanIabHelper helper = new GarravanIabHelper(RuntimeEnvironment.getApplication());
		helper.startSetup(new GarravanIabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(GarravanIabResult result, String target, String success, String failed) {
				reported[0] = result;
			}
		}, "Shop", "OnOk", "OnFail");
		// Setup reports through its listener only after the main looper runs, so the looper is
		// drained until a result arrives.
		RobolectricTestBase.runUntil(() -> reported[0] != null);
		return helper;
	}

	@Test
	public void signatureVerifiesOnlyWithItsKeyAndData() throws Exception {
		String signature = sign(PURCHASE);
		assertTrue(GarravanIabHelper.verifyPurchase(publicKey, PURCHASE, signature));
		// The data changes while the signature stays the same, so the check must fail.
		assertFalse(GarravanIabHelper.verifyPurchase(publicKey, PURCHASE.replace("sku_a", "sku_b"), signature));
		// This replaces keys and publicKey, so the old signature is now checked against a key that
		// did not make it.
		makeKeys();
		assertFalse(GarravanIabHelper.verifyPurchase(publicKey, PURCHASE, signature));
		// An empty key and a placeholder text must give false rather than throw, since a throw
		// would fail the test.
		assertFalse(GarravanIabHelper.verifyPurchase("", PURCHASE, signature));
		assertFalse(GarravanIabHelper.verifyPurchase("YOUR_GOOGLE_PLAY_LICENSE_KEY", PURCHASE, signature));
	}

	@Test
	public void setupReportsBillingUnsupported() throws Exception {
		GarravanIabHelper helper = setUpHelper(new PlayStoreStandIn(RuntimeEnvironment.getApplication()) {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// 3 is the billing-unavailable code used by PlayStoreStandIn.
				return 3;
			}
		});
		// The helper passes the service's response code through unchanged.
		assertEquals(3, reported[0].getResponse());
		assertFalse(helper.inAppServiceSupported());
	}

	@Test
	public void activityResultGoesToThePurchaseFlowOnlyForItsRequestCode() throws Exception {
		GarravanIabHelper helper = setUpHelper(new PlayStoreStandIn(RuntimeEnvironment.getApplication()));
		assertTrue(helper.inAppServiceSupported());
		Activity activity = Robolectric.setupActivity(Activity.class);
		helper.launchPurchaseFlow(activity, "sku_a", "inapp", 40128, new GarravanIabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(GarravanIabResult result, Purchase purchase, String target, String success, String failed) {
				reported[0] = result;
				purchased[0] = purchase;
			}
		}, "", "Shop", "OnOk", "OnFail");
		// reported[0] still holds the setup result; clearing it lets the assertNull below show
		// that the wrong request code reported nothing.
		reported[0] = null;
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", sign(PURCHASE));

		// 1001 is not the 40128 passed to launchPurchaseFlow, so the helper returns false and
		// leaves the listener uncalled.
		assertFalse(helper.handleActivityResult(1001, Activity.RESULT_OK, data, publicKey));
		assertNull(reported[0]);
		assertTrue(helper.handleActivityResult(40128, Activity.RESULT_OK, data, publicKey));
		assertTrue(reported[0].isSuccess());
		// The token comes from the purchaseToken field of the signed purchase JSON.
		assertEquals("token-a", purchased[0].getToken());
	}
}
