/*
 * Callbacks the account layer fires when authentication, login, token check, token refresh or menu
 * closing finish.
 */
package com.galnenia.auth;

public interface GalneniaAuthListener {
	public void onAuthFinish(ResultCode result);
	public void onLoginFinish();
	public void onCheckToken(boolean isValid);
	public void onRefreshToken(boolean isSuccess);
	public void onCloseMenu();
}
