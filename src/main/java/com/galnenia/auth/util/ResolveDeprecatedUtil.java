/*
 * setBackground is used from API 16 on and setBackgroundDrawable below it, so callers need no
 * version check.
 */
package com.galnenia.auth.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/* APIレベルごとに非推奨になったメソッドを使い分ける */
public class ResolveDeprecatedUtil {
	@SuppressWarnings("deprecation")
	public static void setBackGround(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}
