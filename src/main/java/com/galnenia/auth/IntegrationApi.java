/*
 * Wraps the integration auth server's HTTP endpoints. Each request method builds a URL-encoded
 * form body, posts it through AuthUtil.httpPost to the current host plus an endpoint name, and
 * maps the JSON reply onto a result enum. A null reply is treated as a network failure, while a
 * reply missing an expected key makes the JSON getters throw a JSONException that reaches the
 * caller. The host and the maintenance URL start at production values, and only setTestServer
 * changes them, so it must be called before any request meant for the test server.
 */
package com.galnenia.auth;

import android.accounts.NetworkErrorException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.galnenia.auth.util.AuthUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationApi {
    //IntegrationHost
	private static final String INTEGRATION_HOST = System.getProperty("galnenia.integrationHost", "https://integration.gameauth.example/");
    private static final String TEST_INTEGRATION_HOST = System.getProperty("galnenia.testIntegrationHost", "https://integration-test.gameauth.example/");
    private static final String MAINTENANCE_URL = System.getProperty("galnenia.maintenanceUrl", "http://static.gameauth.example/auth_integration/authMaintenance.json");
    private static final String MAINTENANCE_TEST_URL = System.getProperty("galnenia.maintenanceTestUrl", "http://static.gameauth.example/auth_integration/authMaintenanceTest.json");
    
    private static final String REGISTER_API = "registrationPrepareMail";
    private static final String RESET_PASSWORD_API = "requestPasswordReset";
    private static final String MAILACCOUNT_REVISE_API = "requestMailAccountRevise";
    private static final String INTEGRATION_API = "getIntegrationAuth";
    private static final String LEGACY_AUTH_API = "getLegacyAuth";

    /**
     * Per-instance state, changed only by setTestServer and never switched back afterwards.
     */
    private String integrationHost = INTEGRATION_HOST;
    private String integrationMaintenanceCheckHost = MAINTENANCE_URL;
    
    // テストサーバーに切り替え
    public void setTestServer(){
    	integrationHost =  TEST_INTEGRATION_HOST;
    	integrationMaintenanceCheckHost = MAINTENANCE_TEST_URL;
    }
    
    public RegisterResultType registrationPrepareMail(String mail,String newPass,
    		String galneniaID, String galneniaToken, String languageCode) throws JSONException
    {
    	// Stays NETWORK_ERROR for a null reply, and also for any result_code not matched below,
    	// for example "99999".
    	RegisterResultType ret = RegisterResultType.NETWORK_ERROR;
    	// The platform code is fixed to android. Every other value goes through encodeParam, so a
    	// null argument is sent as the text "null".
    	String post = "mail_address="+encodeParam(mail)+"&password="+encodeParam(newPass)+"&galnenia_id="+
    			encodeParam(galneniaID)+"&galnenia_token="+encodeParam(galneniaToken)+"&platform_code=android"+"&lang_code="+encodeParam(languageCode);
    	
    	JSONObject jsonResult = AuthUtil.httpPost(integrationHost+REGISTER_API, post);
    	if (jsonResult == null) {
    		ret = RegisterResultType.NETWORK_ERROR;
    	}else{
	        // The "result" flag is only logged; the returned value depends solely on result_code.
	        Boolean result = jsonResult.getBoolean("result");
	        AuthUtil.DebugOutput("registerAccount\u3000result:"+result);
	       	
	        String resultCode =  jsonResult.getString("result_code");
	
			if(resultCode.equals("00000"))
			{
				ret = RegisterResultType.SUCCESS;
			}else if(resultCode.equals("10001"))
			{
				ret = RegisterResultType.ERROR_PARAM_10001;
			}else if(resultCode.equals("40001"))
			{
				ret = RegisterResultType.ERROR_REGISTERED_40001;
			}else if(resultCode.equals("40002"))
			{
				ret = RegisterResultType.ERROR_SAME_ID_40002;
			}else if(resultCode.equals("40003"))
			{
				ret = RegisterResultType.ERROR_MAIL_40003;
			}
    	}
		return ret;
    }
    
    // パスワード紛失手続きAPI
    public PasswordResetResultType requestPasswordReset(String mail, String languageCode ) throws JSONException
    {
    	// Any result_code other than the four matched below also returns NETWORK_ERROR.
    	PasswordResetResultType ret = PasswordResetResultType.NETWORK_ERROR;
    	String post = "account="+encodeParam(mail)+"&lang_code="+encodeParam(languageCode);
    	
    	JSONObject jsonResult = AuthUtil.httpPost(integrationHost+RESET_PASSWORD_API, post);
    	if (jsonResult == null) {
    		ret = PasswordResetResultType.NETWORK_ERROR;
    	}else{
	        String resultCode =  jsonResult.getString("result_code");
			if(resultCode.equals("00000"))
			{
				ret = PasswordResetResultType.SUCCESS;
			}else if(resultCode.equals("20001"))
			{
				ret = PasswordResetResultType.ERROR_MAILSERVERTIMEOUT_20001;
			}else if(resultCode.equals("20002"))
			{
				ret = PasswordResetResultType.ERROR_NOACCOUNT_20002;
			}else if(resultCode.equals("40003"))
			{
				ret = PasswordResetResultType.ERROR_MAIL_COUNT_40003;
			}
			
			// Logged only when a reply arrived; a null reply returns without any log line.
			AuthUtil.DebugOutput("requestPasswordReset ret = "+ret.toString());
    	}
    	
		return ret;
    }
    
    // メールアドレス変更API
    public MailAccountReviseResultType  requestMailAccountRevise(String galneniaID, String languageCode, 
    		String newMailAddress, String oldMailAddress, String oldPasswordHash, String newPasswordHash, String platform) throws JSONException{
		// The default here is ERROR_MAIL, so an unmatched result_code yields ERROR_MAIL, while a
		// null reply returns NETWORK_ERROR early.
		MailAccountReviseResultType ret = MailAccountReviseResultType.ERROR_MAIL;
    	// Unlike the other requests, the platform code is supplied by the caller rather than
    	// fixed.
    	String post = "after_mail_address="+encodeParam(newMailAddress)+"&after_password="+encodeParam(newPasswordHash)+"&mail_address="+
    			encodeParam(oldMailAddress)+"&password="+encodeParam(oldPasswordHash)+"&galnenia_id="+
    			encodeParam(galneniaID)+"&platform_code="+encodeParam(platform)+"&lang_code="+encodeParam(languageCode);
    	
    	JSONObject jsonResult = AuthUtil.httpPost(integrationHost+MAILACCOUNT_REVISE_API, post);
    	if (jsonResult == null) {
    		ret = MailAccountReviseResultType.NETWORK_ERROR;
    		return ret;
    	}
        String resultCode =  jsonResult.getString("result_code");
		if(resultCode.equals("00000"))
		{
			ret = MailAccountReviseResultType.SUCCESS;
		}else if(resultCode.equals("10001"))
		{
			ret = MailAccountReviseResultType.ERROR_NOPARAM_10001;
		}else if(resultCode.equals("20001"))
		{
			ret = MailAccountReviseResultType.ERROR_NOACCOUNT_20001;
		}else if(resultCode.equals("20002"))
		{
			ret = MailAccountReviseResultType.ERROR_SENDMAIL_20002;
		}else if(resultCode.equals("40001"))
		{
			ret = MailAccountReviseResultType.ERROR_REGISTERED_40001;
		}else if(resultCode.equals("40002"))
		{
			ret = MailAccountReviseResultType.ERROR_SAME_ID_40002;
		}else if(resultCode.equals("40003"))
		{
			ret = MailAccountReviseResultType.ERROR_SENDMAIL4_40003;
		}else if(resultCode.equals("40004"))
		{
			ret = MailAccountReviseResultType.ERROR_NOASSOBIMOID_40004;
		}
		else if(resultCode.equals("40005"))
		{
			ret = MailAccountReviseResultType.ERROR_PASSWORD_40005;
		}
		
		// Logs the raw code, so unmatched codes can still be seen in debug output.
		AuthUtil.DebugOutput("updateMailaddress resultCode="+resultCode);
		
    	return ret;
	}
    
    // トークン取得API
    public IntegrationAuthResult getIntegrationAuth
		(String mail, String pass,boolean isCrossPlatform) throws JSONException{
        // Decided by a chain of checks: a null reply gives ERROR_NETWORK, status false gives
        // ERROR_NOACCOUNT, ban true gives ERROR_BAN, and a master status of false gives
        // ERROR_NOACCOUNT. Only after all of these does a platform section get read.
        IntegrationAuthResult result;
    	// The auth type, version and platform code are fixed values; only the account and password
    	// vary.
    	String post = "account="+encodeParam(mail)+"&password="+encodeParam(pass)+"&auth_type_code=mail&version=1.0.0&platform_code=android";
    	
    	JSONObject jsonResult = AuthUtil.httpPost(integrationHost+INTEGRATION_API, post);
    	if (jsonResult == null) {
    		result = new IntegrationAuthResult(IntegrationAuthResultType.ERROR_NETWORK);
    	}else{

    		// ID存在チェック
    		Boolean status = jsonResult.getBoolean("status");
    		if(status == false){
                result = new IntegrationAuthResult(IntegrationAuthResultType.ERROR_NOACCOUNT);
    		}else{
    			// BANチェック
        		Boolean ban = jsonResult.getBoolean("ban");
        		if(ban == true){
                    result = new IntegrationAuthResult(IntegrationAuthResultType.ERROR_BAN);
        		}else{
        			//マスタートークンチェック
            		JSONObject master = jsonResult.getJSONObject("master");
            		if(master.getBoolean("status") == false){
                        result = new IntegrationAuthResult(IntegrationAuthResultType.ERROR_NOACCOUNT);
            		}else{
            			String masterToken = master.getString("token");
            			int masterTime = master.getInt("remaining_time");
            			IntegrationAuthResultType resultType = IntegrationAuthResultType.SUCCESS;

            			AuthUtil.DebugOutput("loginAccount masterTime = "+masterTime);
            			
            			//クロスプラットフォーム利用
            			String platformName = "android";	//プラットフォーム名の取得
                		boolean hasSameToken = false;
            			if(checkJSONStatus(jsonResult, platformName)){
            				// androidのステータスが有効
            				hasSameToken = true;
            			}else if(isCrossPlatform){
            				platformName = "ios";
            				if(checkJSONStatus(jsonResult, platformName)){
            					// クロスプラットフォーム
            					hasSameToken = true;
            				}
            			}
            			if(!hasSameToken){
            				// Returns early with no tokens when neither allowed platform section
            				// has a true status.
            				return new IntegrationAuthResult(IntegrationAuthResultType.ERROR_CANNOT_OTHERLOGIN);
            			}
            			// 現在のプラットフォームでトークンが利用可能かどうかを設定
            			JSONObject current = jsonResult.getJSONObject(platformName);
            			String token = current.getString("token");
            			int time = current.getInt("remaining_time");
            			// A remaining_time of 0 or less still returns both tokens, but flags the
            			// result as ERROR_NOTOKEN_TIME instead of SUCCESS.
            			if(time <= 0){
            				resultType = IntegrationAuthResultType.ERROR_NOTOKEN_TIME;
            			}
            			result = new IntegrationAuthResult(resultType,masterToken,platformName,token);
            		}
        		}
    		}
    	}
    	
		return result;
    }

    // トークン互換変更チェック
    public LegacyAuthResultType getlegacyAuth(String masterToken,String platform) throws JSONException{
    	String postData = "token="+encodeParam(masterToken)+"&platform_code="+encodeParam(platform);
    	
    	JSONObject jsonResult = AuthUtil.httpPost(integrationHost+LEGACY_AUTH_API, postData);
    	// Unmatched result codes keep this default, so they look the same as an explicit "10001".
    	LegacyAuthResultType type = LegacyAuthResultType.ERROR_DEFAULT_10001;
    	if (jsonResult == null) {
    		type = LegacyAuthResultType.ERROR_NETWORK;
    	}else{
    		String result = jsonResult.getString("result_code");
       		if(result.equals("00000")){
       			type = LegacyAuthResultType.SUCCESS;
       		}else if(result.equals("10001")){
       			type = LegacyAuthResultType.ERROR_DEFAULT_10001;
       		}else if(result.equals("10002")){
       			type = LegacyAuthResultType.ERROR_NOPARAM_10002;
       		}else if(result.equals("10003")){
       			type = LegacyAuthResultType.ERROR_MASTERTOKEN_EXPIRATION_10003;
       		}else if(result.equals("20001")){
       			type = LegacyAuthResultType.ERROR_NOUSER_20001;
       		}else if(result.equals("20002")){
       			type = LegacyAuthResultType.ERROR_UPDATE_MISS_20002;
       		}else if(result.equals("20003")){
       			type = LegacyAuthResultType.ERROR_UNNECESSARY_20003;
       		}
    	}
		return type;
    }
    
    // メンテナンスチェック
    public boolean isMaintenance(boolean isIgnoreMainteCheck) throws NetworkErrorException{
        boolean maintenance = false;
       	// When the ignore flag is true, no request is made and the method returns false.
       	if(!isIgnoreMainteCheck){
    		String mainteCheck = AuthUtil.httpGet(integrationMaintenanceCheckHost);
    		// The body is compared as an exact string, with the key either quoted or unquoted. Any
    		// other text, even the same JSON with extra spaces, counts as an error and throws
    		// NetworkErrorException.
    		if(mainteCheck.equals("{\"status\":true}") || mainteCheck.equals("{status:true}")){
    			maintenance = true;
    		}else if(!mainteCheck.equals("{\"status\":false}") && !mainteCheck.equals("{status:false}")){
    			// いずれでもなければ、エラーとみなす。
    			throw new NetworkErrorException();
    		}
    	}
        return maintenance;
	}
    
    private static String encodeParam(String value){
    	try {
    		// String.valueOf turns null into "null" before encoding. UTF-8 is a charset every Java
    		// platform must support, so the catch below is not expected to run.
    		return URLEncoder.encode(String.valueOf(value), "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		throw new RuntimeException(e);
    	}
    }
    
    /**
     * Returns true only when the key exists, its value is an object, and that object's status is
     * true. A missing key gives false; a non-object value or a non-boolean status also gives
     * false, with the JSONException logged rather than thrown.
     */
    private boolean checkJSONStatus(JSONObject jsonObject,String key){
    	if(jsonObject.has(key)){
			try {
				Boolean status = jsonObject.getJSONObject(key).getBoolean("status");
				if(status){
					return true;
				}
			} catch (JSONException e) {
				AuthUtil.DebugOutput("checkJSONStatus exception");
			}
    	}
    	return false;
    }
}
