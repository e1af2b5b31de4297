package com.galnenia.auth;

/**
 * Outcome of GalneniaAccount.login, sent to Unity by its constant name.
 */
public enum ResultCode {
	SUCCESS,
	MAINTENANCE,
	NETWORK_ERROR,
}
