// Stand-in for the Unity engine's player, which hosts the game scene on a device: only the members
// this app calls. A message to the scene is written to the log under the tag "UnitySendMessage".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnitySendMessage", gameObject + " " + methodName + " " + message);
	}
}
