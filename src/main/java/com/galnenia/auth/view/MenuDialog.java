/*
 * Puts three buttons along the bottom of the shared frame: sign-up opens the registration dialog,
 * website opens the official site through openWebPage, and login opens the login dialog, each
 * stacked over the menu.
 */
package com.galnenia.auth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.galnenia.auth.GalneniaAccount;

/* アカウントメニュー：登録、ログイン、公式サイト、閉じる */
public class MenuDialog extends AuthDialogBase {

	public MenuDialog(Context context, AuthViewManager manager, Bitmap bmpDialogBase,
			Bitmap bmpButtonBase, Bitmap bmpButton2Base, Bitmap bmpCloseButton) {
		super(context, manager, bmpDialogBase, bmpButtonBase, bmpButton2Base, bmpCloseButton);
	}

	@Override
	protected void createUi(RelativeLayout baseView) {
		ViewUtil.addButtonOnBottomLeft(baseView, ViewUtil.createButton(MsgId.MSG_MENU_REGIST, button1BaseDrawable, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.showResistry();
			}
		}, manager, getOwnerActivity()), manager);
		ViewUtil.addButtonOnBottomCenter(baseView, ViewUtil.createButton(MsgId.MSG_OFFICIAL_SITE, button1BaseDrawable, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is read at press time, so setOfficialSiteUrl can still change it after
				// the menu opens.
				manager.openWebPage(GalneniaAccount.getInstance().getOfficialSiteUrl());
			}
		}, manager, getOwnerActivity()), manager);
		ViewUtil.addButtonOnBottomRight(baseView, ViewUtil.createButton(MsgId.MSG_LOGIN, button1BaseDrawable, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.showLogin();
			}
		}, manager, getOwnerActivity()), manager);
	}

	/* メニューを閉じると、開いているダイアログをすべて閉じて通知する */
	@Override
	protected void onClose() {
		// Unlike the base onClose, this goes through GalneniaAccount so the listener also gets
		// onCloseMenu.
		GalneniaAccount.getInstance().forceCloseMenu();
	}
}
