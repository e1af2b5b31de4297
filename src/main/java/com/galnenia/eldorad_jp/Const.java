/*
 * Holds the login-type codes and the logcat tag.
 */
package com.galnenia.eldorad_jp;

//全てのJavaクラスから参照でき、どこで変更がかかっても影響が出るような定数をここに登録する。
public class Const {

	//ログイン種別を定義します。
	public class LOGINTYPE 
	{
		/**
		 * This is the only login-type code defined.
		 */
		public static final int GALNENIA		= 0;
	};

	//logcatに使うタグ
	public static final String TAG = "ElDorad";
}
