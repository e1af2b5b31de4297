/*
 * Builds the registration dialog's content: a table of e-mail, password and password-confirmation
 * inputs, a Q&A button at the bottom left and a register button at the bottom centre. The layout
 * is put together with ViewUtil helpers, and every size goes through manager.dpToScaledPix.
 * Clicking register reads all three fields at that moment and hands the raw strings to
 * manager.tryResister. This class does no checking of its own, so any comparison of the two
 * passwords happens there.
 */
package com.galnenia.auth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.galnenia.auth.util.AuthUtil;

public class ResistryDialog  extends AuthDialogBase {
 
	/**
	 * Wraps the two button bitmaps in BitmapDrawables built from the context's resources. createUi
	 * later uses the first for the Q&A button and the second for the register button, so both must
	 * exist before it runs.
	 */
	public ResistryDialog(Context context, AuthViewManager manager, Bitmap bmpDialogBase,
			Bitmap bmpButtonBase, Bitmap bmpButton2Base, Bitmap bmpCloseButton) {
		super(context, manager, bmpDialogBase, bmpButtonBase, bmpButton2Base, bmpCloseButton);
		button1BaseDrawable = new BitmapDrawable(context.getResources(),bmpButtonBase);
		button2BaseDrawable = new BitmapDrawable(context.getResources(),bmpButton2Base);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * These are kept as fields rather than locals because the register listener reads their text
	 * when it is clicked, not when the dialog is built.
	 */
	private EditText mailInput;
	private EditText passwordInput;
	private EditText passwordInput2;
	private BitmapDrawable button2BaseDrawable;

	/**
	 * The order of the addView calls fixes the row order from top to bottom: e-mail, an 8dp gap,
	 * password, an 8dp gap, confirmation.
	 */
	@Override
	protected void createUi(RelativeLayout baseView) {
		//メールアドレス、パスワード入力部分（パスワードはtype=passwordにより、デフォルトで＊になる
		mailInput = new EditText(getOwnerActivity());
		passwordInput = new EditText(getOwnerActivity());
		TableLayout mailPasswordInput = new TableLayout(getOwnerActivity());
		TableRow mailTableRow = ViewUtil.inputRow(MsgId.MSG_MAILADDRESS,mailInput,manager,InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE,getOwnerActivity());
		mailPasswordInput.addView(mailTableRow);
		TableRow blankTableRow = new TableRow(getOwnerActivity());
		mailPasswordInput.addView(blankTableRow);
		blankTableRow.setMinimumHeight(manager.dpToScaledPix(8));
		TableRow passwordTableRow = ViewUtil.inputRow(MsgId.MSG_PASSWORD, passwordInput, manager, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,getOwnerActivity());
		// Both password fields show the same localized MSG_KETA hint while they are empty.
		passwordInput.setHint(manager.getLocalize().GetString(MsgId.MSG_KETA));
		mailPasswordInput.addView(passwordTableRow);
		
		//パスワード確認項目追加
		TableRow blankTableRow2 = new TableRow(getOwnerActivity());
		mailPasswordInput.addView(blankTableRow2);
		blankTableRow2.setMinimumHeight(manager.dpToScaledPix(8));
		passwordInput2 = new EditText(getOwnerActivity());
		TableRow passwordTableRow2 = ViewUtil.inputRow(MsgId.MSG_REPASSWORD,passwordInput2,manager,InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,getOwnerActivity());
		passwordInput2.setHint(manager.getLocalize().GetString(MsgId.MSG_KETA));
		mailPasswordInput.addView(passwordTableRow2);
		
		baseView.addView(mailPasswordInput);
		// The 5dp top padding is applied after the table is attached, and it pushes the input
		// block down inside baseView.
		mailPasswordInput.setPadding(0, manager.dpToScaledPix(5), 0, 0);

		
		//Q＆Aボタン
		
		Button qAndAButton = ViewUtil.createButton(MsgId.MSG_QA,button1BaseDrawable,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.createWebViewQandA();
			}
		},manager,getOwnerActivity());
		ViewUtil.addButtonOnBottomLeft(baseView,qAndAButton,manager);

		//登録ボタン
		Button resistryButton = ViewUtil.createButton(MsgId.MSG_REGIST,button2BaseDrawable,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AuthUtil.DebugOutput("SubmitBottunClicked");
				// The text is passed as-is, without trimming, so an empty field arrives as an
				// empty string.
				manager.tryResister(mailInput.getText().toString(),passwordInput.getText().toString(),passwordInput2.getText().toString());
			}
		},manager,getOwnerActivity());
		ViewUtil.addButtonOnBottomCenter(baseView,resistryButton,manager);
	}
}
