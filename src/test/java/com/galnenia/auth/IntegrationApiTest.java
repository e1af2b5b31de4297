/*
 * Checks how IntegrationApi turns each server result code into its enum value and how AuthUtil
 * reports failed requests, using the real HTTP code against the URL from the shared test base.
 * Accounts are made through createAccount and then looked up in SERVER, whose fields the tests
 * change directly to reach expiry, platform-lock and ban branches. Two tests point the API's host
 * fields, by reflection, at a small local HTTP server so that bad answers can be fed in.
 */
package com.galnenia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.NetworkErrorException;

import com.galnenia.auth.util.AuthUtil;
import com.galnenia.server.GalneniaServerStandIn.Account;
import com.galnenia.testsupport.RobolectricTestBase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** IntegrationApi's result-code mapping and AuthUtil's failure paths, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationApiTest extends RobolectricTestBase {
	private final IntegrationApi api = new IntegrationApi();

	@Before
	public void setPackageName() {
		AuthUtil.setPackageName("com.galnenia.eldorad_jp");
	}

	private Account createAccount() throws Exception {
		// The createAccount answer is JSON whose galnenia_id selects the server-side record, so
		// tests can read its token and edit fields the client can't reach.
		return SERVER.account(new JSONObject(AuthUtil.httpGet(URL + "createAccount")).getString("galnenia_id"));
	}

	/** An account with this mail and password, registered from Android. */
	private Account registered(String mail) throws Exception {
		// Each call makes a fresh account, so two registered mails never share an ID, and a failed
		// registration stops the test at once.
		Account account = createAccount();
		assertEquals(RegisterResultType.SUCCESS, api.registrationPrepareMail(mail, "secret123", account.id, account.token, "en"));
		return account;
	}

	/** A server on this machine that answers every request with this text. */
	private static String answeringServer(String text) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A response length of 0 sends the body chunked, so any text, even an empty one, can
			// be written, and closing the exchange ends it.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(text.getBytes());
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void registrationMapsEachServerCode() throws Exception {
		Account account = createAccount();
		// Order matters: the wrong token and the bad mail are tried before any success, a second
		// mail on the same account then fails, and the first mail counts as taken for a new
		// account.
		assertEquals(RegisterResultType.ERROR_PARAM_10001, api.registrationPrepareMail("reg@example.com", "secret123", account.id, "wrong-token", "en"));
		assertEquals(RegisterResultType.ERROR_MAIL_40003, api.registrationPrepareMail("not-a-mail", "secret123", account.id, account.token, "en"));
		assertEquals(RegisterResultType.SUCCESS, api.registrationPrepareMail("reg@example.com", "secret123", account.id, account.token, "en"));
		assertEquals(RegisterResultType.ERROR_SAME_ID_40002, api.registrationPrepareMail("reg2@example.com", "secret123", account.id, account.token, "en"));
		Account other = createAccount();
		assertEquals(RegisterResultType.ERROR_REGISTERED_40001, api.registrationPrepareMail("reg@example.com", "secret123", other.id, other.token, "en"));
	}

	@Test
	public void passwordResetAndMailReviseMapEachServerCode() throws Exception {
		Account account = registered("revise@example.com");
		registered("taken@example.com");
		assertEquals(PasswordResetResultType.SUCCESS, api.requestPasswordReset("revise@example.com", "en"));
		assertEquals(PasswordResetResultType.ERROR_NOACCOUNT_20002, api.requestPasswordReset("nobody@example.com", "en"));

		assertEquals(MailAccountReviseResultType.ERROR_NOPARAM_10001, api.requestMailAccountRevise(account.id, "en", "", "revise@example.com", "secret123", "newpass1", "android"));
		assertEquals(MailAccountReviseResultType.ERROR_NOACCOUNT_20001, api.requestMailAccountRevise(account.id, "en", "new@example.com", "nobody@example.com", "secret123", "newpass1", "android"));
		assertEquals(MailAccountReviseResultType.ERROR_PASSWORD_40005, api.requestMailAccountRevise(account.id, "en", "new@example.com", "revise@example.com", "wrong", "newpass1", "android"));
		assertEquals(MailAccountReviseResultType.ERROR_NOASSOBIMOID_40004, api.requestMailAccountRevise("1", "en", "new@example.com", "revise@example.com", "secret123", "newpass1", "android"));
		assertEquals(MailAccountReviseResultType.ERROR_REGISTERED_40001, api.requestMailAccountRevise(account.id, "en", "taken@example.com", "revise@example.com", "secret123", "newpass1", "android"));
		assertEquals(MailAccountReviseResultType.SUCCESS, api.requestMailAccountRevise(account.id, "en", "new@example.com", "revise@example.com", "secret123", "newpass1", "android"));
		// Logging in with the new mail and the new password proves the revise changed both on the
		// server.
		assertEquals(IntegrationAuthResultType.SUCCESS, api.getIntegrationAuth("new@example.com", "newpass1", false).getResultType());
	}

	@Test
	public void integrationAuthBranchesAndLegacyAuth() throws Exception {
		Account account = registered("auth@example.com");
		assertEquals(IntegrationAuthResultType.ERROR_NOACCOUNT, api.getIntegrationAuth("auth@example.com", "wrong", false).getResultType());

		IntegrationAuthResult result = api.getIntegrationAuth("auth@example.com", "secret123", false);
		assertEquals(IntegrationAuthResultType.SUCCESS, result.getResultType());
		assertEquals("android", result.getPlatform());
		assertEquals(account.token, result.getPlatformToken());
		// The master token from a successful auth is accepted once, and the identical second call
		// reports that nothing is needed.
		assertEquals(LegacyAuthResultType.SUCCESS, api.getlegacyAuth(result.getMasterToken(), "android"));
		assertEquals(LegacyAuthResultType.ERROR_UNNECESSARY_20003, api.getlegacyAuth(result.getMasterToken(), "android"));
		assertEquals(LegacyAuthResultType.ERROR_NOUSER_20001, api.getlegacyAuth("unknown", "android"));
		assertEquals(LegacyAuthResultType.ERROR_NOPARAM_10002, api.getlegacyAuth("", "android"));

		// Setting the expiry to 0 makes the same valid login fail on token time.
		account.tokenExpiry = 0;
		assertEquals(IntegrationAuthResultType.ERROR_NOTOKEN_TIME, api.getIntegrationAuth("auth@example.com", "secret123", false).getResultType());

		// Binding the account only to ios blocks the android login unless the third argument is
		// true, and in that case the result names ios.
		account.platforms.clear();
		account.platforms.put("ios", true);
		assertEquals(IntegrationAuthResultType.ERROR_CANNOT_OTHERLOGIN, api.getIntegrationAuth("auth@example.com", "secret123", false).getResultType());
		assertEquals("ios", api.getIntegrationAuth("auth@example.com", "secret123", true).getPlatform());

		account.banned = true;
		// A ban wins over the cross-platform allowance, giving ERROR_BAN even with true passed.
		assertEquals(IntegrationAuthResultType.ERROR_BAN, api.getIntegrationAuth("auth@example.com", "secret123", true).getResultType());
	}

	@Test
	public void maintenanceFileDecidesAndAnythingElseIsANetworkError() throws Exception {
		// The normal host reports no maintenance, while the test server does. Passing true skips
		// the check and answers false.
		assertFalse(api.isMaintenance(false));
		api.setTestServer();
		assertTrue(api.isMaintenance(false));
		assertFalse(api.isMaintenance(true));
		// Non-JSON text and an empty body must both raise NetworkErrorException. A normal return
		// reaches the AssertionError, which the catch doesn't swallow.
		for (String text : new String[] { "not json", "" }) {
			ReflectionHelpers.setField(api, "integrationMaintenanceCheckHost", answeringServer(text));
			try {
				api.isMaintenance(false);
				throw new AssertionError("no NetworkErrorException");
			} catch (NetworkErrorException expected) {
			}
		}
	}

	@Test
	public void failedRequestsGiveNoAnswerAndMapToNetworkErrors() throws Exception {
		// An unknown API path gives an empty string from httpGet but null from httpPost.
		assertEquals("", AuthUtil.httpGet(URL + "noSuchApi"));
		assertNull(AuthUtil.httpPost(URL + "noSuchApi", ""));
		// With the main host answering non-JSON, register and auth report their network-error
		// values instead of throwing.
		ReflectionHelpers.setField(api, "integrationHost", answeringServer("not json"));
		assertEquals(RegisterResultType.NETWORK_ERROR, api.registrationPrepareMail("a@example.com", "secret123", "1", "t", "en"));
		assertEquals(IntegrationAuthResultType.ERROR_NETWORK, api.getIntegrationAuth("a@example.com", "secret123", false).getResultType());
	}
}
