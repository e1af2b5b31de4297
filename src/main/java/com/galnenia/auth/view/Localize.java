/*
 * Matching ignores case, so "JA-JP" gives Japanese, and a null language gives English.
 */
package com.galnenia.auth.view;

import java.util.Locale;

/* 初期化時の言語で文言を返す。"ja"で始まれば日本語、それ以外は英語 */
public class Localize {
	private final boolean japanese;

	public Localize(String language) {
		japanese = language != null && language.toLowerCase(Locale.ROOT).startsWith("ja");
	}

	public String GetString(MsgId id) {
		return japanese ? id.japanese : id.english;
	}
}
