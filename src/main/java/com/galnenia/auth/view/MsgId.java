/*
 * Each constant carries its Japanese text first and its English text second; Localize picks one of
 * the two fields by the language given at init, so a new message needs both.
 */
package com.galnenia.auth.view;

/* 画面に表示する文言のID。日本語と英語を持つ */
public enum MsgId {
	MSG_MAILADDRESS("メールアドレス", "Mail"),
	MSG_PASSWORD("パスワード", "Password"),
	/**
	 * Hint text naming the allowed password length and characters.
	 */
	MSG_KETA("半角英数字8〜16桁", "8-16 letters or digits"),
	MSG_REPASSWORD("パスワード確認", "Confirm"),
	MSG_QA("Q&A", "Q&A"),
	MSG_REGIST("登録", "Register"),
	MSG_LOGIN("ログイン", "Log in"),
	MSG_MENU_REGIST("アカウント登録", "Sign up"),
	MSG_OFFICIAL_SITE("公式サイト", "Website"),
	MSG_CLOSE("閉じる", "Close"),
	MSG_OK("OK", "OK"),
	MSG_PASSWORD_MISMATCH("パスワードが一致しません。", "The passwords do not match."),
	MSG_REGIST_SUCCESS("登録しました。確認メールをお送りしました。", "Registered. A confirmation mail has been sent."),
	MSG_REGIST_ERROR_PARAM("入力内容に誤りがあります。", "Please check what you entered."),
	MSG_REGIST_REGISTERED("このメールアドレスは登録済みです。", "This mail address is already registered."),
	MSG_REGIST_SAME_ID("このIDはメールアドレスを登録済みです。", "This ID already has a mail address."),
	MSG_REGIST_MAIL("メールアドレスが正しくありません。", "The mail address is not valid."),
	MSG_NETWORK_ERROR("通信エラーが発生しました。", "A network error occurred."),
	MSG_MAINTENANCE("ただいまメンテナンス中です。", "The server is under maintenance."),
	MSG_NOACCOUNT("メールアドレスまたはパスワードが違います。", "Wrong mail address or password."),
	MSG_BAN("このアカウントは利用停止中です。", "This account is suspended."),
	MSG_CANNOT_OTHERLOGIN("このアカウントはこの端末では利用できません。", "This account cannot be used on this platform."),
	MSG_NOTOKEN_TIME("ログインの有効期限が切れています。", "The login has expired."),
	MSG_LEGACY_AUTH_ERROR("アカウントの引き継ぎに失敗しました。", "The account could not be taken over.");

	/**
	 * Package-private, read by Localize.GetString.
	 */
	final String japanese;
	final String english;

	MsgId(String japanese, String english) {
		this.japanese = japanese;
		this.english = english;
	}
}
