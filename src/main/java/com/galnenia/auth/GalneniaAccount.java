/*
 * Keeps one shared account state for the app and runs the account calls against it. init must come
 * first: it stores the activity, listener, server url and art path, loads the saved ID and token,
 * and builds the AuthViewManager that every dialog and message goes through. login, checkToken,
 * refreshToken and loginWithMail do their network work on a new thread, change the in-memory and
 * saved ID and token through storeAccount, then post one listener callback to the main looper. The
 * dialogs reach this object through getInstance, so they and the game act on the same state.
 */
package com.galnenia.auth;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.galnenia.auth.util.AuthUtil;
import com.galnenia.auth.view.AuthViewManager;
import com.galnenia.auth.view.MsgId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account SDK: keeps the Galnenia ID and token in the activity's SharedPreferences, talks to
 * the account server at the url given to init and to IntegrationApi, and reports to the listener
 * on the main thread. Before any login the ID and token are "".
 */
public class GalneniaAccount {
	private static GalneniaAccount instance;

	/**
	 * Lazily made and synchronized, so every caller, the view classes included, gets the same
	 * object and therefore the same ID, token, flags and view manager.
	 */
	public static synchronized GalneniaAccount getInstance() {
		if (instance == null) {
			instance = new GalneniaAccount();
		}
		return instance;
	}

	private static final String PREFERENCES = "GalneniaAccount";
	private static final String KEY_ID = "galnenia_id";
	private static final String KEY_TOKEN = "galnenia_token";

	/* trueならAuthUtil.DebugOutputがログを出す */
	public boolean debugOutput = false;
	private boolean ignoreMaintecheck = false;
	private boolean crossPlatform = false;
	private boolean errorDialog = false;
	/* KitKat・Lollipop対策のリクエストコード。nullなら無効 */
	private Integer avoidKitkatBugCode;
	private Integer avoidLolipopBugCode;
	private String officialSiteUrl;
	private String contactSiteUrl;

	private final IntegrationApi integrationApi = new IntegrationApi();
	/**
	 * Bound to the main looper, so the callbacks posted from the worker threads in login,
	 * checkToken and refreshToken reach the listener on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Activity activity;
	private GalneniaAuthListener listener;
	private String language;
	private String url;
	private String path;
	private AuthViewManager viewManager;
	private String galneniaID = "";
	private String galneniaToken = "";

	/**
	 * Must run before any call that uses the activity, listener, url or view manager; calling it
	 * again replaces all of them and reloads the saved pair, where a missing key gives the empty
	 * string.
	 */
	public void init(Activity activity, GalneniaAuthListener listener, String language, String url, String path) {
		this.activity = activity;
		this.listener = listener;
		this.language = language;
		this.url = url;
		this.path = path;
		AuthUtil.setPackageName(activity.getPackageName());
		SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		galneniaID = preferences.getString(KEY_ID, "");
		galneniaToken = preferences.getString(KEY_TOKEN, "");
		viewManager = new AuthViewManager(activity, language, path);
	}

	public String getGalneniaID() {
		return galneniaID;
	}

	public String getGalneniaToken() {
		return galneniaToken;
	}

	public IntegrationApi getIntegrationApi() {
		return integrationApi;
	}

	public void enableDebugOutput() {
		debugOutput = true;
	}

	public void setTestServer() {
		integrationApi.setTestServer();
	}

	public void enableCrossPlatform() {
		crossPlatform = true;
	}

	public void enableIgnoreMaintecheck() {
		ignoreMaintecheck = true;
	}

	public void enableGalneniaAuthErrorDialog() {
		errorDialog = true;
	}

	public void setOfficialSiteUrl(String url) {
		officialSiteUrl = url;
	}

	public String getOfficialSiteUrl() {
		return officialSiteUrl;
	}

	public void setContactSiteUrl(String url) {
		contactSiteUrl = url;
	}

	public String getContactSiteUrl() {
		return contactSiteUrl;
	}

	/* メンテナンスチェックの後、IDがなければアカウントサーバーで作成する */
	public void login() {
		new Thread(new Runnable() {
			public void run() {
				ResultCode result;
				try {
					// The maintenance check comes first, so during maintenance no account is
					// created even when none is stored; the flag set by enableIgnoreMaintecheck is
					// handed to it.
					if (integrationApi.isMaintenance(ignoreMaintecheck)) {
						result = ResultCode.MAINTENANCE;
					} else if (galneniaID.isEmpty()) {
						// Only a run with no stored ID creates an account; a stored ID counts as
						// success at once, without asking the server.
						JSONObject json = requestAccountServer("createAccount", "createAccount");
						if (json == null) {
							result = ResultCode.NETWORK_ERROR;
						} else {
							// optString yields an empty string for a missing key, so a true result
							// without these fields stores empty values and still reports SUCCESS.
							storeAccount(json.optString("galnenia_id"), json.optString("galnenia_token"));
							result = ResultCode.SUCCESS;
						}
					} else {
						result = ResultCode.SUCCESS;
					}
				} catch (NetworkErrorException e) {
					result = ResultCode.NETWORK_ERROR;
				}
				final ResultCode code = result;
				handler.post(new Runnable() {
					public void run() {
						// A message is shown only after enableGalneniaAuthErrorDialog, and it
						// opens before the listener is told; SUCCESS never shows one.
						if (code != ResultCode.SUCCESS && errorDialog) {
							viewManager.showMessage(code == ResultCode.MAINTENANCE ? MsgId.MSG_MAINTENANCE : MsgId.MSG_NETWORK_ERROR);
						}
						listener.onAuthFinish(code);
					}
				});
			}
		}).start();
	}

	public void checkToken() {
		new Thread(new Runnable() {
			public void run() {
				// requestGalneniaID gives null on any failure and equals(null) is false, so a
				// network failure reports the token as invalid just like a mismatched ID.
				final boolean valid = galneniaID.equals(requestGalneniaID(galneniaToken));
				handler.post(new Runnable() {
					public void run() {
						listener.onCheckToken(valid);
					}
				});
			}
		}).start();
	}

	public void refreshToken() {
		new Thread(new Runnable() {
			public void run() {
				// Sends the current ID and token; on success the ID stays and only the token is
				// replaced by the one the server returns.
				JSONObject json = requestAccountServer("refreshToken", "refreshToken?galnenia_id=" + galneniaID + "&galnenia_token=" + galneniaToken);
				final boolean success = json != null;
				if (success) {
					storeAccount(galneniaID, json.optString("galnenia_token"));
				}
				handler.post(new Runnable() {
					public void run() {
						listener.onRefreshToken(success);
					}
				});
			}
		}).start();
	}

	/**
	 * Logs in with a mail address: the integration API's platform token becomes the stored token,
	 * and the account server gives its ID. Then the dialogs close and onLoginFinish is reported;
	 * a failure shows its message.
	 */
	public void loginWithMail(final String mail, final String pass) {
		new Thread(new Runnable() {
			public void run() {
				final MsgId error = loginOnServer(mail, pass);
				handler.post(new Runnable() {
					public void run() {
						if (error != null) {
							viewManager.showMessage(error);
							return;
						}
						viewManager.dismissAll();
						listener.onLoginFinish();
					}
				});
			}
		}).start();
	}

	/* 成功ならnull、失敗なら表示する文言 */
	private MsgId loginOnServer(String mail, String pass) {
		try {
			IntegrationAuthResult auth = integrationApi.getIntegrationAuth(mail, pass, crossPlatform);
			// ERROR_NOACCOUNT and any value not listed fall to the default; only SUCCESS goes on.
			switch (auth.getResultType()) {
			case SUCCESS: break;
			case ERROR_NETWORK: return MsgId.MSG_NETWORK_ERROR;
			case ERROR_BAN: return MsgId.MSG_BAN;
			case ERROR_CANNOT_OTHERLOGIN: return MsgId.MSG_CANNOT_OTHERLOGIN;
			case ERROR_NOTOKEN_TIME: return MsgId.MSG_NOTOKEN_TIME;
			default: return MsgId.MSG_NOACCOUNT;
			}
			// Second step with the master token and platform from the first; its network error
			// keeps that message, and ERROR_UNNECESSARY_20003 is accepted like SUCCESS.
			LegacyAuthResultType legacy = integrationApi.getlegacyAuth(auth.getMasterToken(), auth.getPlatform());
			if (legacy == LegacyAuthResultType.ERROR_NETWORK) {
				return MsgId.MSG_NETWORK_ERROR;
			}
			if (legacy != LegacyAuthResultType.SUCCESS && legacy != LegacyAuthResultType.ERROR_UNNECESSARY_20003) {
				return MsgId.MSG_LEGACY_AUTH_ERROR;
			}
			// null here covers both a failed request and a reply whose result was not true.
			String id = requestGalneniaID(auth.getPlatformToken());
			if (id == null) {
				return MsgId.MSG_NETWORK_ERROR;
			}
			// Saved only after all three requests passed, so a failure anywhere leaves the
			// previous ID and token in place.
			storeAccount(id, auth.getPlatformToken());
			return null;
		} catch (JSONException e) {
			return MsgId.MSG_NETWORK_ERROR;
		}
	}

	/* トークンのIDをアカウントサーバーに問い合わせる。無効ならnull */
	private String requestGalneniaID(String token) {
		JSONObject json = requestAccountServer("checkToken", "checkToken?galnenia_token=" + token);
		return json == null ? null : json.optString("galnenia_id");
	}

	/* アカウントサーバーへのGET。resultがtrueのJSONだけを返し、それ以外はnull */
	private JSONObject requestAccountServer(String api, String query) {
		try {
			JSONObject json = new JSONObject(AuthUtil.httpGet(url + query, api));
			// Any exception, from the request or from parsing, and any reply whose result field is
			// missing or not true gives null, which every caller treats as a failure.
			return json.optBoolean("result") ? json : null;
		} catch (Exception e) {
			AuthUtil.DebugOutput(api + " failed: " + e);
			return null;
		}
	}

	private void storeAccount(String id, String token) {
		galneniaID = id;
		galneniaToken = token;
		// The fields change at once for later calls while apply writes the preferences in the
		// background; this needs init first, since it uses the activity.
		activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(KEY_ID, id).putString(KEY_TOKEN, token).apply();
	}

	public void showMenu() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				viewManager.showMenu();
			}
		});
	}

	public void forceCloseMenu() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				viewManager.dismissAll();
				listener.onCloseMenu();
			}
		});
	}

	/* ダイアログとコールバックを新しいアクティビティに移す */
	public void reSetActivity(Activity activity) {
		boolean menuShown = viewManager.dismissAll();
		this.activity = activity;
		// The activity field is set before the new manager is built and before showMenu, so both
		// use the new activity; only the menu is reopened, any other dialog that was open stays
		// closed.
		viewManager = new AuthViewManager(activity, language, path);
		if (menuShown) {
			showMenu();
		}
	}

	public void enableAvoidKitkatBug(int requestCode) {
		avoidKitkatBugCode = requestCode;
	}

	public void enableAvoidLolipopBug(int requestCode) {
		avoidLolipopBugCode = requestCode;
	}

	private static boolean isKitkat() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH;
	}

	private static boolean isLolipop() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	/** The request code to open web pages in the browser with, or -1 for the in-app WebView. */
	public int browserRequestCode() {
		// KitKat is checked first, and a code applies only on its own API levels. Example:
		// enableAvoidLolipopBug(100) gives 100 on API 21 but -1 on API 19.
		if (avoidKitkatBugCode != null && isKitkat()) {
			return avoidKitkatBugCode;
		}
		if (avoidLolipopBugCode != null && isLolipop()) {
			return avoidLolipopBugCode;
		}
		return -1;
	}

	public void onActivityResultAuthForAvoidKitkatBug(int requestCode, int resultCode, Intent data) {
		// resultCode and data are not read; any result with the matching code on KitKat brings
		// back the dialog hidden by openWebPage.
		if (avoidKitkatBugCode != null && avoidKitkatBugCode == requestCode && isKitkat()) {
			viewManager.showHiddenDialog();
		}
	}

	public void onActivityResultAuthForAvoidLolipopBug(int requestCode, int resultCode, Intent data) {
		if (avoidLolipopBugCode != null && avoidLolipopBugCode == requestCode && isLolipop()) {
			viewManager.showHiddenDialog();
		}
	}
}
