/*
 * Wraps Android logging and a one-button alert dialog. Each single-argument log method passes a
 * null tag to its two-argument form, which logs only while Const.DEBUG is true. IsDebug sets that
 * shared flag, so it affects all later log calls.
 */
package com.garravan.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public final class Utilities {
	/**
	 * 是否為Debug Mode
	 * @param bSetDebug 設定為Debug Mode
	 */
	public static void IsDebug(boolean bSetDebug)
	{
		// Writes the static flag that every LogBy method reads, so the change holds for all later
		// calls.
		Const.DEBUG = bSetDebug;
	}
	
	/**
	 * 印出Error的log訊息(With Const.PACKAGETAG)
	 * @param pMessage
	 */
	public static void LogByError(String pMessage){
		LogByError(null, pMessage);
	}
	
	public static void LogByError(String pTAGex, String pMessage){
		
		if( Const.DEBUG )
		{
			// Example: a null or "" tag logs under Const.PACKAGETAG; any other tag is used as
			// given.
			if ( pTAGex != null && !pTAGex.isEmpty() )
			{
				Log.e(pTAGex, pMessage);
			}
			else
			{
				Log.e(Const.PACKAGETAG, pMessage);
			}
		}
	}
	
	/**
	 * 印出Info的log訊息(With Const.PACKAGETAG)
	 * @param pMessage
	 */
	public static void LogByInfo(String pMessage){
		LogByInfo(null, pMessage);
	}
	
	public static void LogByInfo(String pTAGex, String pMessage){
		if( Const.DEBUG )
		{
			if ( pTAGex != null && !pTAGex.isEmpty() )
			{
				Log.i(pTAGex, pMessage);
			}
			else
			{
				Log.i(Const.PACKAGETAG, pMessage);
			}
		}
	}
	
	/**
	 * 印出Debug的log訊息(With Const.PACKAGETAG)
	 * @param pMessage
	 */
	public static void LogByDEBUG(String pMessage){
		LogByDEBUG(null, pMessage);
	}
	
	public static void LogByDEBUG(String pTAGex, String pMessage){
		if( Const.DEBUG )
		{
			if ( pTAGex != null && !pTAGex.isEmpty() )
			{
				Log.d(pTAGex, pMessage);
			}
			else
			{
				Log.d(Const.PACKAGETAG, pMessage);
			}
		}
	}
	
	
	/**
	 * 呼叫確認視窗
	 * @param caller 呼叫的Activity
	 * @param title 視窗標題
	 * @param content 視窗內容(訊息)
	 * @param confirm 確認鈕內容
	 * @param confirmActive 觸發事件
	 * @return boolean
	 */
	public static boolean callConfirmWindow(
		Activity caller,
		String title,
		String content,
		String confirm,
		DialogInterface.OnClickListener confirmActive ) {
		
		boolean bResult = false;
		
		// A null caller shows nothing and returns false; the result only tells whether show() was
		// reached, not what the user chose.
		if(caller != null){
			AlertDialog.Builder AlertDialogBox = new AlertDialog.Builder(caller);
	
			AlertDialogBox.setTitle(title);
			AlertDialogBox.setMessage(content);
			// Not cancelable, so the back key or an outside tap cannot dismiss it; the positive
			// button is the way out.
			AlertDialogBox.setCancelable(false);
	
			AlertDialogBox.setPositiveButton(confirm, confirmActive);
	
			AlertDialogBox.setIcon(android.R.drawable.ic_dialog_alert);
	
			AlertDialogBox.show();
			
			bResult = true;
		}
		
		return bResult;
	}
	
}
