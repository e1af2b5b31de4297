/*
 * Holds the outcome of getIntegrationAuth. The single-argument constructor is used for failures
 * and leaves the three token fields null, so callers should check getResultType first.
 * ERROR_NOTOKEN_TIME results still carry their tokens.
 */
package com.galnenia.auth;

public class IntegrationAuthResult {
	private IntegrationAuthResultType resultType; 
	private String masterToken; 
	private String platform; 
	private String platformToken;
	public IntegrationAuthResult(IntegrationAuthResultType resultType,String masterToken,	String platform, String platformToken){
		this.resultType = resultType;
		this.platform = platform;
		this.masterToken = masterToken;
		this.platformToken = platformToken;
	}
	public IntegrationAuthResult(IntegrationAuthResultType resultType){
		this.resultType = resultType;
	}
	public IntegrationAuthResultType getResultType() {
		return resultType;
	}
	public String getMasterToken() {
		return masterToken;
	}
	public String getPlatform() {
		return platform;
	}
	public String getPlatformToken() {
		return platformToken;
	}
}
