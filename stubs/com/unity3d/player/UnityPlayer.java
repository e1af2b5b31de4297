/*
 * Stand-in for Unity's UnityPlayer: UnitySendMessage prints the message that Unity's scripts would
 * receive, one line to standard output.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
