// Stand-in for the Xiaomi game SDK (sign-in, billing, exit dialog), which can't be had here: only the
// members this app calls. Each call is written to the log under the tag "MiCommplatform" and answered
// at once with the code in the static field below; a test may set another code.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {
	private static final String TAG = "MiCommplatform";
	private static final MiCommplatform INSTANCE = new MiCommplatform();

	/** Sign-in answer once Init was given an app id; without one sign-in fails (-102). */
	public static int loginCode = 0;
	/** Payment answer: unpaid (-18003). */
	public static int payCode = -18003;
	/** Exit dialog answer: the player confirmed leaving (10001). */
	public static int exitCode = 10001;

	private MiAppInfo appInfo;

	public static void Init(Context context, MiAppInfo appInfo) {
		Log.d(TAG, "Init appId=" + appInfo.appId + " appKey=" + appInfo.appKey);
		INSTANCE.appInfo = appInfo;
	}

	public static MiCommplatform getInstance() {
		return INSTANCE;
	}

	public void onUserAgreed(Activity activity) {
		Log.d(TAG, "onUserAgreed");
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		int code = appInfo != null && appInfo.appId != null ? loginCode : -102;
		Log.d(TAG, "miLogin " + code);
		listener.finishLoginProcess(code, code == 0
				? new MiAccountInfo(String.valueOf(System.currentTimeMillis()), UUID.randomUUID().toString()) : null);
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		Log.d(TAG, "miUniPay cpOrderId=" + buyInfo.cpOrderId + " productCode=" + buyInfo.productCode
				+ " count=" + buyInfo.count + " cpUserInfo=" + buyInfo.cpUserInfo);
		listener.finishPayProcess(payCode);
	}

	public void miAppExit(Activity activity, OnExitListner listener) {
		Log.d(TAG, "miAppExit");
		listener.onExit(exitCode);
	}
}
