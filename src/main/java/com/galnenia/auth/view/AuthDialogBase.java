/*
 * Gives every auth dialog the same frame: an untitled window holding a fixed-size RelativeLayout
 * with the dialog-base art and inner padding, the subclass's views added through createUi, and a
 * close button over the top-right corner. Sizes go through the manager's dpToScaledPix, and the
 * close button calls onClose, which by default removes this dialog from the manager's list and
 * dismisses it.
 */
package com.galnenia.auth.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galnenia.auth.util.ResolveDeprecatedUtil;

/**
 * Base of the auth dialogs: a RelativeLayout of the dialog size on the dialog-base art, with a
 * close button in the top right corner. Subclasses add their views in createUi.
 */
public abstract class AuthDialogBase extends Dialog {
	protected final AuthViewManager manager;
	protected BitmapDrawable button1BaseDrawable;
	private final BitmapDrawable dialogBaseDrawable;
	private final BitmapDrawable closeButtonDrawable;

	public AuthDialogBase(Context context, AuthViewManager manager, Bitmap bmpDialogBase,
			Bitmap bmpButtonBase, Bitmap bmpButton2Base, Bitmap bmpCloseButton) {
		super(context);
		// The views are made on the owner activity, which a Dialog only has when it is set.
		setOwnerActivity((Activity) context);
		this.manager = manager;
		dialogBaseDrawable = new BitmapDrawable(context.getResources(), bmpDialogBase);
		button1BaseDrawable = new BitmapDrawable(context.getResources(), bmpButtonBase);
		closeButtonDrawable = new BitmapDrawable(context.getResources(), bmpCloseButton);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView below, since window features can only be requested
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout baseView = new RelativeLayout(getOwnerActivity());
		ResolveDeprecatedUtil.setBackGround(baseView, dialogBaseDrawable);
		int padding = manager.dpToScaledPix(AuthViewConst.BASEDIALOG_INERLEFTRIGHTPADDING_DIP);
		// Left and right padding are equal, the top has its own value and the bottom has none.
		baseView.setPadding(padding, manager.dpToScaledPix(AuthViewConst.BASEDIALOG_INERTOPPADDING_DIP), padding, 0);
		// The subclass adds its views first, so the close button, added last, is drawn above them.
		createUi(baseView);

		//閉じるボタン
		Button closeButton = ViewUtil.createButton(MsgId.MSG_CLOSE, closeButtonDrawable, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose();
			}
		}, manager, getOwnerActivity());
		// A 40 by 20 dp area; at density 2.0 that is 80 by 40 pixels.
		RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(manager.dpToScaledPix(40), manager.dpToScaledPix(20));
		closeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		baseView.addView(closeButton, closeLayout);

		setContentView(baseView, new ViewGroup.LayoutParams(manager.dpToScaledPix(AuthViewConst.BASEDIALOG_WIDTH_DIP),
				manager.dpToScaledPix(AuthViewConst.BASEDIALOG_HEIGHT_DIP)));
	}

	protected abstract void createUi(RelativeLayout baseView);

	/* 閉じるボタンが押されたとき */
	protected void onClose() {
		manager.closeDialog(this);
	}
}
