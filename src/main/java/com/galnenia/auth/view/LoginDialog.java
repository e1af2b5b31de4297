/*
 * Adds the mail and password inputs and a login button at the bottom right to the shared frame;
 * pressing it hands both texts to GalneniaAccount.loginWithMail, which closes all dialogs on
 * success or shows a message.
 */
package com.galnenia.auth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.galnenia.auth.GalneniaAccount;

/* メールアドレスとパスワードでログインする */
public class LoginDialog extends AuthDialogBase {

	public LoginDialog(Context context, AuthViewManager manager, Bitmap bmpDialogBase,
			Bitmap bmpButtonBase, Bitmap bmpButton2Base, Bitmap bmpCloseButton) {
		super(context, manager, bmpDialogBase, bmpButtonBase, bmpButton2Base, bmpCloseButton);
	}

	@Override
	protected void createUi(RelativeLayout baseView) {
		final EditText mailInput = new EditText(getOwnerActivity());
		final EditText passwordInput = new EditText(getOwnerActivity());
		baseView.addView(ViewUtil.mailPasswordInput(mailInput, passwordInput, manager, getOwnerActivity()));

		ViewUtil.addButtonOnBottomRight(baseView, ViewUtil.createButton(MsgId.MSG_LOGIN, button1BaseDrawable, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The texts are read when the button is pressed, not when the dialog is built.
				GalneniaAccount.getInstance().loginWithMail(mailInput.getText().toString(), passwordInput.getText().toString());
			}
		}, manager, getOwnerActivity()), manager);
	}
}
