/*
 * Static helpers that build and place the auth dialogs' widgets so they share one look.
 * createButton and inputRow create styled views with localized text from manager.getLocalize(),
 * and mailPasswordInput stacks two inputRow rows into a table. The addButtonOn helpers attach a
 * button to a RelativeLayout along its bottom edge. Every size is scaled through
 * manager.dpToScaledPix.
 */
package com.galnenia.auth.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnenia.auth.util.ResolveDeprecatedUtil;

public class ViewUtil {
	/**
	 * Returns an unattached button with localized text, a font size set in pixels, a 1dp shadow
	 * offset, the given background and zero padding. The caller places it, for example with one of
	 * the addButtonOn helpers.
	 */
	public static Button createButton(MsgId msg, Drawable drawableBase,
			View.OnClickListener clickListner,AuthViewManager manager, Activity ownerActivity) {
		Button button = new Button(ownerActivity);
		button.setText(manager.getLocalize().GetString(msg));
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		button.setTextColor(AuthViewConst.FONT_BUTTON_COLOR);
		button.setShadowLayer(manager.dpToScaledPix(1), manager.dpToScaledPix(1), manager.dpToScaledPix(1), AuthViewConst.FONT_BUTTON_SHADOW);
		ResolveDeprecatedUtil.setBackGround(button,drawableBase);
		button.setPadding(0, 0, 0, 0);
		button.setOnClickListener(clickListner);
		return button;
	} 

	/**
	 * Builds the e-mail and password rows separated by an 8dp blank row and returns the table
	 * unattached. Unlike the registration dialog, it sets no hints and adds no confirmation row.
	 */
	public static TableLayout mailPasswordInput(EditText mailInput, EditText passwordInput, AuthViewManager manager, Activity ownerActivity) {
		//メールアドレス、パスワード入力部分（パスワードはtype=passwordにより、デフォルトで＊になる
		TableLayout mailPasswordInput = new TableLayout(ownerActivity);
		TableRow mailTableRow = inputRow(MsgId.MSG_MAILADDRESS,mailInput,manager,InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE,ownerActivity);
		mailPasswordInput.addView(mailTableRow);
		TableRow blankTableRow = new TableRow(ownerActivity);
		mailPasswordInput.addView(blankTableRow);
		blankTableRow.setMinimumHeight(manager.dpToScaledPix(8));
		TableRow passwordTableRow = inputRow(MsgId.MSG_PASSWORD,passwordInput,manager,InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,ownerActivity);
		mailPasswordInput.addView(passwordTableRow);
		return mailPasswordInput;
	}
	

	/**
	 * Builds one row: a centred 80x22dp label holding the localized message, followed by inputBox
	 * styled with inputType. The box is passed in rather than created here, so the caller keeps
	 * the reference it needs to read the text later. The returned row is not attached to anything.
	 */
	public static TableRow inputRow(MsgId msg,EditText inputBox,AuthViewManager manager,int inputType, Activity ownerActivity){
		TableRow mailTableRow = new TableRow(ownerActivity);
		TextView mailInfo = new TextView(ownerActivity);
		mailInfo.setGravity(Gravity.CENTER);
		mailInfo.setText(manager.getLocalize().GetString(msg));
		TableRow.LayoutParams mailTableRowParams = new TableRow.LayoutParams(manager.dpToScaledPix(80),manager.dpToScaledPix(22));
		mailTableRowParams.gravity = Gravity.CENTER_HORIZONTAL;
		mailTableRow.addView(mailInfo,mailTableRowParams);
		mailInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_SMALL));
		mailInfo.setTextColor(AuthViewConst.FONT_BACECOLOR);
		
		// Sets the platform's stock edit_text drawable as the box background.
		inputBox.setBackgroundResource(android.R.drawable.edit_text);
		inputBox.setTextColor(0xFF0F0F0F);
		inputBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, manager.dpToScaledPix(AuthViewConst.FONT_DEFAULT));
		inputBox.setInputType(inputType);
		
		// The width is the scaled INPUT_W, and the height matches the row.
		mailTableRow.addView(inputBox,manager.dpToScaledPix(AuthViewConst.INPUT_W),LayoutParams.MATCH_PARENT);
		inputBox.setCursorVisible(true);

		//リターンキーの有効化
		inputBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
		return mailTableRow;	
	}
	
	/**
	 * Gives the button a height of 30dp and a width of BUTTON_W, centres it horizontally on the
	 * bottom edge, and adds a 5dp bottom margin.
	 */
	public static void addButtonOnBottomCenter(RelativeLayout baseView, Button resistryButton,AuthViewManager manager) {
		RelativeLayout.LayoutParams submitButtonLayout = new RelativeLayout.LayoutParams(manager.dpToScaledPix(AuthViewConst.BUTTON_W),manager.dpToScaledPix(30));
		// With alignWithParent set, RelativeLayout falls back to the parent when an anchor view is
		// missing.
		submitButtonLayout.alignWithParent = true;
		submitButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		submitButtonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		submitButtonLayout.bottomMargin = manager.dpToScaledPix(5);
		baseView.addView(resistryButton,submitButtonLayout);
	}

	/**
	 * Uses the same size and margin as the centre helper, pinned to the parent's bottom-left
	 * corner.
	 */
	public static void addButtonOnBottomLeft(RelativeLayout baseView, Button qAndAButton,AuthViewManager manager) {
		RelativeLayout.LayoutParams qAndALayout = new RelativeLayout.LayoutParams(manager.dpToScaledPix(AuthViewConst.BUTTON_W),manager.dpToScaledPix(30));
		qAndALayout.alignWithParent = true;
		qAndALayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		qAndALayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		qAndALayout.bottomMargin = manager.dpToScaledPix(5);
		baseView.addView(qAndAButton,qAndALayout);
	}
	
	/**
	 * Uses the same size and bottom margin as the other two helpers, and takes its horizontal
	 * placement from the ALIGN_RIGHT rule.
	 */
	public static void addButtonOnBottomRight(RelativeLayout baseView, Button loginButton,AuthViewManager manager) {
		RelativeLayout.LayoutParams loginLayout = new RelativeLayout.LayoutParams(manager.dpToScaledPix(AuthViewConst.BUTTON_W),manager.dpToScaledPix(30));
		loginLayout.alignWithParent = true;
		loginLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		loginLayout.addRule(RelativeLayout.ALIGN_RIGHT,RelativeLayout.TRUE);
		loginLayout.bottomMargin = manager.dpToScaledPix(5);
		baseView.addView(loginButton,loginLayout);
	}
}
