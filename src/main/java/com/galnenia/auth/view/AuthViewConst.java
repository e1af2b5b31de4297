/*
 * Holds the layout, sizing, color and font constants used to build the auth dialogs in code.
 */
package com.galnenia.auth.view;

import android.view.ViewGroup.LayoutParams;

/* ダイアログの各種設定値を指定する */
public class AuthViewConst
{
	/* LinearLayout追加時の便利定義 */
	public static final int WC = LayoutParams.WRAP_CONTENT;
	/**
	 * FILL_PARENT has the same value as MATCH_PARENT.
	 */
	public static final int FP = LayoutParams.FILL_PARENT;

	/* Viewのpadding等の子に関する間隔設定 */
	public static final int BASEDIALOG_INERLEFTRIGHTPADDING_DIP = 15;
	public static final int BASEDIALOG_INERTOPPADDING_DIP = 5;

	/* 入力欄・ボタンの幅 */
	public static final int INPUT_W = 180;
	public static final int BUTTON_W = 90;

	/*  フォント設定 */
	public static final int FONT_BACECOLOR = 0xfff0f0f0;
	/**
	 * The colors are 0xAARRGGBB values, so the leading ff makes each one fully opaque.
	 */
	public static final int FONT_INPUTCOLOR = 0xff000000;
	public static final int FONT_BUTTON_COLOR = 0xff0f0f0f;
	public static final int FONT_BUTTON_SHADOW = 0xfff0f0f0;

	/* フォントサイズ */
	public static int FONT_DEFAULT = 10;
	/**
	 * These font sizes are not final, so any code can change them for views built afterwards.
	 */
	public static int FONT_SMALL = 8;

	/* ベースダイアログ定数 */
	public static final int BASEDIALOG_PADDING_DIP = 15;
	public static final int BASEDIALOG_HEIGHT_DIP = 150;
	/**
	 * The width is derived from the height: 150 * 2 = 300 dip.
	 */
	public static final int BASEDIALOG_WIDTH_DIP = BASEDIALOG_HEIGHT_DIP * 2;

}
