/*
 * Extends Unity's native player activity to connect the GalneniaAccount singleton to its
 * lifecycle. onCreate enables two network workarounds with the same request code. onActivityResult
 * forwards every result to both handlers, Lollipop first, after the superclass has handled it.
 * onRestart and onResume only log under the AccountTest tag.
 */
package com.galnenia.overwriteunityactivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galnenia.auth.GalneniaAccount;
import com.unity3d.player.UnityPlayerNativeActivity;

public class OverwriteUnityActivity extends UnityPlayerNativeActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kitkatのネットワークスパム問題対策
		GalneniaAccount.getInstance().enableAvoidKitkatBug(GalneniaAuthActivityResultCode);
		// Lollipopのネットワーク問題対策
		GalneniaAccount.getInstance().enableAvoidLolipopBug(GalneniaAuthActivityResultCode);
	}

	// Kitkat Bug Debug Print Section
	private static final String TAG= "AccountTest";
	/**
	 * This request code is shared by both workarounds. Results are forwarded to the handlers
	 * unfiltered, whatever request code they carry.
	 */
	private static final int GalneniaAuthActivityResultCode = 1001;

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		//Lollipop Network Bug対策
		GalneniaAccount.getInstance().onActivityResultAuthForAvoidLolipopBug(requestCode, resultCode, data);

		//Kitkat Network Bug対策
		GalneniaAccount.getInstance().onActivityResultAuthForAvoidKitkatBug(requestCode, resultCode, data);

	};

}
