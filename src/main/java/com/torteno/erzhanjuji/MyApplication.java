/*
 * Application subclass that initializes the Mi SDK once per process in onCreate, before any
 * activity starts, using the app id and key from GameConstants; the MiAppInfo it builds stays in a
 * static field.
 */
package com.torteno.erzhanjuji;

import android.app.Application;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

public class MyApplication extends Application {

	private static final String TAG = "Android__Application__";

	//小米sdk注册id
	public static MiAppInfo appInfo;
	public static boolean miSplashEnd = false;

	@Override
	public void onCreate() {
		super.onCreate();
		appInfo = new MiAppInfo();
		appInfo.setAppId(GameConstants.APP_ID);
		appInfo.setAppKey(GameConstants.APP_KEY);
		MiCommplatform.Init(this, appInfo);
		Log.d(TAG, "onCreatEnd");
	}
}
