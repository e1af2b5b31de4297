/*
 * Registration outcomes; tryResister turns each into the message it shows.
 */
package com.galnenia.auth;

public enum RegisterResultType {
	SUCCESS,
	NETWORK_ERROR,
	ERROR_PARAM_10001,
	ERROR_REGISTERED_40001,
	ERROR_SAME_ID_40002,
	ERROR_MAIL_40003,
}
