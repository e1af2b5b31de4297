/*
 * Exposes the GalneniaAccount singleton to Unity by forwarding each Unity-side call to it one to
 * one. Account events come back the other way through the inner listener, which turns each one
 * into a UnitySendMessage to a named game object. Initialize is what registers that listener with
 * the account. The target name is read each time an event fires, so it can be set before or after
 * Initialize; until it is set it is the empty string.
 */
package com.galnenia.GalneniaAuthPlugin;

import android.app.Activity;

import com.galnenia.auth.GalneniaAccount;
import com.galnenia.auth.GalneniaAuthListener;
import com.galnenia.auth.ResultCode;
import com.unity3d.player.UnityPlayer;

/**
 * Bridge from Unity to the GalneniaAccount singleton. Every call goes through getInstance(), so all
 * instances of this class share one account state.
 */
public class GalneniaAuthForUnity {
	/**
	 * Non-static inner class, so every callback reads the enclosing instance's current target name
	 * at send time. The Unity method name is fixed per event, and the payload is always a string.
	 */
	private class AuthListener implements GalneniaAuthListener{
		@Override
		public void onAuthFinish(ResultCode result) {
			// Sends the enum constant's name as text, so the Unity side has to match on those
			// constant names.
			UnityPlayer.UnitySendMessage ( m_pUnityCallBackTarget, "OnAuthFinish",result.name());
		}
		@Override
		public void onLoginFinish() {
			UnityPlayer.UnitySendMessage ( m_pUnityCallBackTarget, "OnLoginFinish","");
			
		}
		@Override
		public void onCheckToken(boolean isValid) {
			// The boolean arrives in Unity as the string "true" or "false"; onRefreshToken below
			// does the same.
			UnityPlayer.UnitySendMessage ( m_pUnityCallBackTarget, "OnCheckToken",String.valueOf(isValid));
		}
		@Override
		public void onRefreshToken(boolean isSuccess) {
			UnityPlayer.UnitySendMessage ( m_pUnityCallBackTarget, "OnRefreshToken",String.valueOf(isSuccess));
		}
		@Override
		public void onCloseMenu() {
			UnityPlayer.UnitySendMessage ( m_pUnityCallBackTarget, "OnCloseMenu","");
			
		}
	}
	public static final String PREFERENCE_KEY = "GALNENIA_ID_SAMPLE";
	public static final String TAG = "AccountTest";
	//	unityのコールバックの送信先
	private String m_pUnityCallBackTarget="";
	/*auth用
	 */
	//	IDを取得する
	public static String getGalneniaID(){
		// Static, so Unity can read the ID without holding a bridge instance; getGalneniaToken
		// works the same way.
		return GalneniaAccount.getInstance().getGalneniaID();
	}
	//	トークンを取得する
	public static String getGalneniaToken(){
		return GalneniaAccount.getInstance().getGalneniaToken();
	}
	//	メニューを表示する
	public void ShowMenu(){
		GalneniaAccount.getInstance().showMenu();
	}
	//	送信先設定
	public void setCallbackTargetObjectName(String pName){
		m_pUnityCallBackTarget = pName;
	}
	//	オプション設定
	//	デバックメッセージを表示
	public void enableDebugOutput(){
		GalneniaAccount.getInstance().enableDebugOutput();
	}
	//	テストサーバーを利用する
	public void setTestServer(){
		GalneniaAccount.getInstance().setTestServer();
	}
	//	クロスプラットフォームを許可する
	public void enableCrossPlatform(){
		GalneniaAccount.getInstance().enableCrossPlatform();
	}
	//	メンテナンスチェックの読み込みを無視するオプション
	public void enableIgnoreMaintecheck(){
		GalneniaAccount.getInstance().enableIgnoreMaintecheck();
	}
	//	SDKを初期化
	public void Initialize(Activity activity, String langage ,String url ,String path){
		// Creates a new listener bound to this bridge instance, so account events are delivered to
		// this instance's target name.
		GalneniaAccount.getInstance().init(activity,new AuthListener(),langage,url,path);
	}
	// 公式サイトのURLを設定
	public void SetOfficialSiteUrl(String pUrl){
		GalneniaAccount.getInstance().setOfficialSiteUrl(pUrl);
	}
	//	エラーダイアログを表示する
	public void EnableGalneniaAuthErrorDialog(){
		GalneniaAccount.getInstance().enableGalneniaAuthErrorDialog();	
	}
//	お問い合わせURLを設定
	public void SetContactSiteUrl(String pUrl){
		GalneniaAccount.getInstance().setContactSiteUrl(pUrl);
	}
	// ログイン
	public void Login(){
		GalneniaAccount.getInstance().login();
	}
	//	トークンチェック
	public void checkToken(){
		GalneniaAccount.getInstance().checkToken();
	}
	//	トークンの更新
	public void refreshToken(){
		GalneniaAccount.getInstance().refreshToken();
	}
	//アクティビティを再設定する。
	public void reSetActivity(Activity activity){
		GalneniaAccount.getInstance().reSetActivity(activity);
	}
	// メニューを強制的に閉じる
	public void forceCloseMenu(){
		GalneniaAccount.getInstance().forceCloseMenu();
	}
}
