/*
 * Outcomes of the integration login; loginOnServer proceeds only on SUCCESS.
 */
package com.galnenia.auth;

public enum IntegrationAuthResultType {
	SUCCESS,
	ERROR_NETWORK,
	ERROR_NOACCOUNT,
	ERROR_BAN,
	ERROR_CANNOT_OTHERLOGIN,
	ERROR_NOTOKEN_TIME,
}
