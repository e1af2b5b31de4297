/*
 * Drives the Unity-facing login, maintenance and token calls end to end against the SERVER from
 * the shared test base. Each test starts from an Initialize with the callback target named Auth.
 * Results are awaited as messages that begin with that name.
 */
package com.galnenia.GalneniaAuthPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.galnenia.auth.GalneniaAccount;
import com.galnenia.eldorad_jp.ElDorad;
import com.galnenia.example.UnityHost;
import com.galnenia.testsupport.RobolectricTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The account calls as Unity makes them, against the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GalneniaAuthForUnityTest extends RobolectricTestBase {
	private final GalneniaAuthForUnity auth = new GalneniaAuthForUnity();

	@Before
	public void initialize() {
		auth.setCallbackTargetObjectName("Auth");
		auth.Initialize(Robolectric.setupActivity(ElDorad.class), "en", URL, "art");
	}

	@Test
	public void loginCreatesAnAccountThatIsStored() {
		assertEquals("", GalneniaAuthForUnity.getGalneniaID());
		auth.enableDebugOutput();
		auth.Login();
		awaitMessage("Auth OnAuthFinish SUCCESS");
		String id = GalneniaAuthForUnity.getGalneniaID();
		assertEquals(SERVER.account(id).token, GalneniaAuthForUnity.getGalneniaToken());
		assertFalse(ShadowLog.getLogsForTag("GalneniaAccount").isEmpty());

		// Clearing the account singleton makes the next Initialize load the account again, so
		// getting the same ID back shows it was stored and not just kept in memory.
		ReflectionHelpers.setStaticField(GalneniaAccount.class, "instance", null);
		auth.Initialize(Robolectric.setupActivity(ElDorad.class), "en", URL, "art");
		assertEquals(id, GalneniaAuthForUnity.getGalneniaID());
	}

	@Test
	public void maintenanceOnTheTestServerFailsLoginWithItsDialogUnlessIgnored() {
		auth.setTestServer();
		auth.EnableGalneniaAuthErrorDialog();
		auth.Login();
		awaitMessage("Auth OnAuthFinish MAINTENANCE");
		assertEquals("The server is under maintenance.\n[OK]\n", UnityHost.screen());

		// With the maintenance check ignored, the same test server lets login through, which
		// separates the maintenance answer from a server fault.
		auth.enableIgnoreMaintecheck();
		auth.Login();
		awaitMessage("Auth OnAuthFinish SUCCESS");
	}

	@Test
	public void loginWithTheAccountServerDownIsANetworkError() {
		// Re-initializing with an address where no server answers makes login fail as a network
		// error, and no ID may be kept.
		auth.Initialize(Robolectric.setupActivity(ElDorad.class), "en", "http://127.0.0.1:1/", "art");
		auth.Login();
		awaitMessage("Auth OnAuthFinish NETWORK_ERROR");
		assertEquals("", GalneniaAuthForUnity.getGalneniaID());
	}

	@Test
	public void tokenIsCheckedAndRefreshedUntilTheServerNoLongerKnowsIt() {
		auth.Login();
		awaitMessage("Auth OnAuthFinish SUCCESS");
		String id = GalneniaAuthForUnity.getGalneniaID();
		String oldToken = GalneniaAuthForUnity.getGalneniaToken();
		auth.checkToken();
		awaitMessage("Auth OnCheckToken true");
		auth.refreshToken();
		awaitMessage("Auth OnRefreshToken true");
		assertNotEquals(oldToken, GalneniaAuthForUnity.getGalneniaToken());
		assertEquals(SERVER.account(id).token, GalneniaAuthForUnity.getGalneniaToken());

		// Changing the token on the server side makes the client's copy stale, so both the check
		// and the refresh must now report false.
		SERVER.account(id).token = "refreshed-elsewhere";
		auth.checkToken();
		awaitMessage("Auth OnCheckToken false");
		auth.refreshToken();
		awaitMessage("Auth OnRefreshToken false");
	}
}
