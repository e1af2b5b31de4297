/*
 * Owns the auth dialogs of one activity: it decodes the four frame and button images from the art
 * folder once, passes them to each dialog it builds, and records every dialog it shows in a list
 * so dismissAll can close them together. Web pages open either in a tracked WebView dialog or in
 * an outside browser, and in the second case the newest dialog is hidden until showHiddenDialog is
 * called from the activity result handling in GalneniaAccount. Message boxes and registration also
 * run through here.
 */
package com.galnenia.auth.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnenia.auth.GalneniaAccount;
import com.galnenia.auth.RegisterResultType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Opens and closes the auth dialogs on one activity, with the art read from the path given to
 * init, and shows their messages in the language given to init.
 */
public class AuthViewManager {
	private final Activity activity;
	private final String language;
	private final Localize localize;
	private final Bitmap bmpDialogBase;
	private final Bitmap bmpButtonBase;
	private final Bitmap bmpButton2Base;
	private final Bitmap bmpCloseButton;
	/* 開いているダイアログ。古い順 */
	private final List<Dialog> dialogs = new ArrayList<Dialog>();
	/* 外部ブラウザを開く間隠したダイアログ */
	private Dialog hiddenDialog;

	public AuthViewManager(Activity activity, String language, String path) {
		this.activity = activity;
		this.language = language;
		localize = new Localize(language);
		// decodeFile returns null when a file is missing or cannot be decoded; no error is raised
		// here.
		bmpDialogBase = BitmapFactory.decodeFile(new File(path, "dialog_base.png").getPath());
		bmpButtonBase = BitmapFactory.decodeFile(new File(path, "button_base.png").getPath());
		bmpButton2Base = BitmapFactory.decodeFile(new File(path, "button2_base.png").getPath());
		bmpCloseButton = BitmapFactory.decodeFile(new File(path, "close_button.png").getPath());
	}

	public int dpToScaledPix(int dp) {
		// Rounds to the nearest pixel: 20 dp at density 2.625 gives 52.5 + 0.5, cast to 53.
		return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	public Localize getLocalize() {
		return localize;
	}

	public void showMenu() {
		show(new MenuDialog(activity, this, bmpDialogBase, bmpButtonBase, bmpButton2Base, bmpCloseButton));
	}

	void showResistry() {
		show(new ResistryDialog(activity, this, bmpDialogBase, bmpButtonBase, bmpButton2Base, bmpCloseButton));
	}

	void showLogin() {
		show(new LoginDialog(activity, this, bmpDialogBase, bmpButtonBase, bmpButton2Base, bmpCloseButton));
	}

	private void show(Dialog dialog) {
		// closeDialog and dismissAll are the only places a dialog leaves this list.
		dialogs.add(dialog);
		dialog.show();
	}

	void closeDialog(Dialog dialog) {
		dialogs.remove(dialog);
		dialog.dismiss();
	}

	/** Closes every open auth dialog; true when the menu was among them. */
	public boolean dismissAll() {
		boolean menuShown = false;
		for (Dialog dialog : dialogs) {
			menuShown |= dialog instanceof MenuDialog;
			dialog.dismiss();
		}
		dialogs.clear();
		// The hidden dialog is also in the list and was just dismissed, so it must not be shown
		// again.
		hiddenDialog = null;
		return menuShown;
	}

	public void showMessage(MsgId msg) {
		// Message boxes are not added to the list, so dismissAll leaves them open.
		new AlertDialog.Builder(activity).setMessage(localize.GetString(msg)).setPositiveButton(localize.GetString(MsgId.MSG_OK), null).show();
	}

	public void createWebViewQandA() {
		openWebPage(GalneniaAccount.getInstance().getContactSiteUrl());
	}

	/**
	 * Shows the page in a WebView dialog, or, where a KitKat or Lollipop workaround applies, in the
	 * browser started for result, with the open dialog hidden until that result comes back.
	 */
	void openWebPage(String url) {
		int requestCode = GalneniaAccount.getInstance().browserRequestCode();
		// Only a non-negative code from browserRequestCode selects the browser; -1 means the
		// WebView dialog.
		if (requestCode >= 0) {
			if (!dialogs.isEmpty()) {
				// Only the newest dialog is hidden, and a second call replaces the one remembered
				// before.
				hiddenDialog = dialogs.get(dialogs.size() - 1);
				hiddenDialog.hide();
			}
			activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
			return;
		}
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(webView);
		// Tracked like the auth dialogs, so dismissAll, and with it a finished login, closes it
		// too.
		show(dialog);
	}

	/* ブラウザから戻ったとき、隠したダイアログを再表示する */
	public void showHiddenDialog() {
		if (hiddenDialog != null) {
			hiddenDialog.show();
			hiddenDialog = null;
		}
	}

	public void tryResister(final String mail, final String pass, String pass2) {
		// The comparison runs on the calling thread and nothing is sent on a mismatch.
		if (!pass.equals(pass2)) {
			showMessage(MsgId.MSG_PASSWORD_MISMATCH);
			return;
		}
		final GalneniaAccount account = GalneniaAccount.getInstance();
		new Thread(new Runnable() {
			public void run() {
				RegisterResultType result;
				try {
					// Sends the current ID and token and the init language with the mail and
					// password; a JSONException counts as a network error.
					result = account.getIntegrationApi().registrationPrepareMail(mail, pass, account.getGalneniaID(), account.getGalneniaToken(), language);
				} catch (JSONException e) {
					result = RegisterResultType.NETWORK_ERROR;
				}
				final MsgId msg;
				switch (result) {
				case SUCCESS: msg = MsgId.MSG_REGIST_SUCCESS; break;
				case ERROR_PARAM_10001: msg = MsgId.MSG_REGIST_ERROR_PARAM; break;
				case ERROR_REGISTERED_40001: msg = MsgId.MSG_REGIST_REGISTERED; break;
				case ERROR_SAME_ID_40002: msg = MsgId.MSG_REGIST_SAME_ID; break;
				case ERROR_MAIL_40003: msg = MsgId.MSG_REGIST_MAIL; break;
				default: msg = MsgId.MSG_NETWORK_ERROR;
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						showMessage(msg);
					}
				});
			}
		}).start();
	}
}
