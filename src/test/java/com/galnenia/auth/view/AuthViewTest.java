/*
 * Presses through the account menu with UnityHost helpers that read the showing dialog as text,
 * type into numbered fields and click labelled buttons. Results are checked on screen, in Unity
 * messages and on SERVER records. Each test gets a fresh ElDorad activity with the Auth target and
 * both site URLs set, so opened pages can be compared by URL.
 */
package com.galnenia.auth.view;

import static com.galnenia.example.UnityHost.click;
import static com.galnenia.example.UnityHost.screen;
import static com.galnenia.example.UnityHost.showingDialog;
import static com.galnenia.example.UnityHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.galnenia.GalneniaAuthPlugin.GalneniaAuthForUnity;
import com.galnenia.auth.util.AuthUtil;
import com.galnenia.eldorad_jp.ElDorad;
import com.galnenia.overwriteunityactivity.OverwriteUnityActivity;
import com.galnenia.server.GalneniaServerStandIn.Account;
import com.galnenia.testsupport.RobolectricTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The account menu and its dialogs, pressed as a person would, against the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthViewTest extends RobolectricTestBase {
	private final GalneniaAuthForUnity auth = new GalneniaAuthForUnity();

	@Before
	public void initialize() {
		initialize(Robolectric.setupActivity(ElDorad.class));
	}

	/**
	 * Shared by the setup and the browser test, so any activity gets the same target, locale,
	 * server and site URLs.
	 */
	private void initialize(Activity activity) {
		auth.setCallbackTargetObjectName("Auth");
		auth.Initialize(activity, "en", URL, "art");
		auth.SetContactSiteUrl("http://127.0.0.1/contact");
		auth.SetOfficialSiteUrl("http://127.0.0.1/official");
	}

	/**
	 * Server answers come back after the click, so this keeps running until the dialog text holds
	 * the expected line.
	 */
	private void awaitScreen(String text) {
		runUntil(() -> screen().contains(text));
	}

	private Account accountOnServer(String mail) throws Exception {
		// Builds an account already registered from android directly on the server, skipping the
		// dialogs, so taken-mail and login cases start from known data.
		Account account = SERVER.account(new JSONObject(AuthUtil.httpGet(URL + "createAccount")).getString("galnenia_id"));
		account.mail = mail;
		account.password = "secret123";
		account.platforms.put("android", true);
		return account;
	}

	/**
	 * Fields 1 to 3 take the mail, password and repeat. The menu is reopened on every call, so
	 * this works after an earlier dialog was dismissed.
	 */
	private void openRegister(String mail, String password, String again) {
		auth.ShowMenu();
		click("Sign up");
		type(1, mail);
		type(2, password);
		type(3, again);
		click("Register");
	}

	@Test
	public void menuShowsItsButtonsAndClosingReports() {
		auth.ShowMenu();
		assertEquals("[Sign up]\n[Website]\n[Log in]\n[Close]\n", screen());
		click("Close");
		awaitMessage("Auth OnCloseMenu ");
		assertNull(showingDialog());

		auth.ShowMenu();
		click("Sign up");
		auth.forceCloseMenu();
		// Close and forceCloseMenu both report OnCloseMenu. A log holding it twice splits into
		// three pieces, giving 2, which proves the forced close reported while a sub-dialog was
		// open.
		assertEquals(2, unityMessages().split("OnCloseMenu").length - 1);
		assertNull(showingDialog());
	}

	@Test
	public void registerChecksPasswordsThenReportsEachServerResult() throws Exception {
		auth.Login();
		awaitMessage("Auth OnAuthFinish SUCCESS");
		Account account = SERVER.account(GalneniaAuthForUnity.getGalneniaID());

		openRegister("menu@example.com", "secret123", "secret124");
		// Mismatched passwords are caught on the device: the error shows at once and the server's
		// mail stays null.
		assertTrue(screen().startsWith("The passwords do not match."));
		click("OK");
		assertNull(account.mail);

		accountOnServer("taken@example.com");
		openRegister("taken@example.com", "secret123", "secret123");
		awaitScreen("This mail address is already registered.");
		click("OK");

		openRegister("menu@example.com", "secret123", "secret123");
		awaitScreen("Registered. A confirmation mail has been sent.");
		// Only a success stores the mail, on the record of the account that logged in above.
		assertEquals("menu@example.com", account.mail);
	}

	@Test
	public void loginTakesTheAccountOverAndFailuresShowTheirMessages() throws Exception {
		Account account = accountOnServer("login@example.com");
		auth.ShowMenu();
		click("Log in");
		type(1, "login@example.com");
		type(2, "wrong");
		click("Log in");
		awaitScreen("Wrong mail address or password.");
		click("OK");

		// The login dialog stays open after each OK, so only the password is retyped and the same
		// button pressed again.
		type(2, "secret123");
		account.banned = true;
		click("Log in");
		awaitScreen("This account is suspended.");
		click("OK");
		account.banned = false;

		// With the account bound to ios alone, login shows the platform message until
		// enableCrossPlatform lets it take over the server account's ID and token.
		account.platforms.clear();
		account.platforms.put("ios", true);
		click("Log in");
		awaitScreen("This account cannot be used on this platform.");
		click("OK");

		auth.enableCrossPlatform();
		click("Log in");
		awaitMessage("Auth OnLoginFinish ");
		assertEquals(account.id, GalneniaAuthForUnity.getGalneniaID());
		assertEquals(account.token, GalneniaAuthForUnity.getGalneniaToken());
		assertNull(showingDialog());
	}

	@Test
	public void webPagesOpenInAWebViewDialog() {
		auth.ShowMenu();
		click("Website");
		assertEquals("web http://127.0.0.1/official\n", screen());
		auth.forceCloseMenu();
		auth.ShowMenu();
		click("Sign up");
		click("Q&A");
		assertEquals("web http://127.0.0.1/contact\n", screen());
	}

	@Test
	public void kitkatAndLollipopOpenTheBrowserAndTheirResultShowsTheDialogAgain() {
		// On SDK 19 and 21, Q&A starts a browser for a result instead of a web view, and each
		// round uses a new OverwriteUnityActivity.
		for (int sdk : new int[] { 19, 21 }) {
			Activity activity = Robolectric.setupActivity(OverwriteUnityActivity.class);
			initialize(activity);
			auth.ShowMenu();
			click("Sign up");
			// SDK_INT changes only after the dialog is open and is restored in finally, so a
			// failed assertion can't leave later tests on an old version.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
			try {
				click("Q&A");
				Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
				assertEquals("http://127.0.0.1/contact", browser.getDataString());
				assertFalse(screen().contains("[Register]"));
				// A result for 1002 leaves the registration dialog hidden, and only the result for
				// 1001 brings it back.
				shadowOf(activity).callOnActivityResult(1002, Activity.RESULT_CANCELED, null);
				assertFalse(screen().contains("[Register]"));
				shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
				assertTrue(screen().contains("[Register]"));
			} finally {
				ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
			}
			auth.forceCloseMenu();
		}
	}

	@Test
	public void menuMovesToTheNewActivity() {
		auth.ShowMenu();
		Activity newActivity = Robolectric.setupActivity(ElDorad.class);
		// After reSetActivity the open menu belongs to the new activity and still shows its
		// buttons.
		auth.reSetActivity(newActivity);
		assertEquals(newActivity, showingDialog().getOwnerActivity());
		assertTrue(screen().contains("[Sign up]"));
	}
}
