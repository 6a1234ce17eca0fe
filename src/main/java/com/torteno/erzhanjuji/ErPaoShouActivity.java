/*
 * Bridges a Unity game to the Mi game-center SDK for login, single-item purchases and exit, and
 * sends the results back to Unity through UnitySendMessage to the "_MyClass" object. onCreate
 * records user agreement and starts a login. buyGoods splits a purchase string into shared fields.
 * It then either pays at once or sets m_isPayLogin, so that the login callback continues into
 * sdkPay. During a purchase, every failed login and every pay result except "in progress" ends in
 * buySuccess, which clears the pending flag and sends the goods id, the code and 1 or -1. The
 * remaining methods are helpers for dates, key-value strings, the clipboard, the version, the
 * signature and logcat capture, plus analytics calls on resume and pause.
 */
package com.torteno.erzhanjuji;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ErPaoShouActivity extends UnityPlayerActivity {

	private static final String TAG = "Android__UnityP__"; // 日志

	static {
		// Loaded when the class initializes, before any instance exists, so the native
		// GetEPSignature called from onCreate can be resolved.
		System.loadLibrary("erpaojni");
	}

	private Context m_context = null;

	// 手机类型
	private int m_phoneType = -1;
	
	private boolean b_login = false;
	
	private boolean b_initSdk = false;

	public static MiAppInfo appInfo;
	public static boolean miSplashEnd = false;
	/**
	 * Static login state, set true only by a login callback with code 0 and false on every other
	 * code; buyGoods reads it to decide between paying now and logging in first.
	 */
	private static boolean m_isLogined = false;
	/**
	 * Marks a purchase waiting on a login; buyGoods sets it, and sdkPay and buySuccess clear it,
	 * so a later login that is not part of a purchase does not start a payment.
	 */
	private static boolean m_isPayLogin = false;
	private String m_resId;
	/**
	 * Filled by buyGoods and read later by sdkPay and buySuccess, possibly after an asynchronous
	 * login; a second buyGoods call before the first finishes overwrites them.
	 */
	private String m_goodsId;
	private String m_goodsCode;
	private String m_goodsPrice;
	private String m_orderId;
	
	private int m_ydChange;
	
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		m_context = this;
		// Created here with its message, so showProgressDialog and dismissProgressDialog already
		// have a dialog to use.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage("请稍后");
		// Native method from the library loaded in the static block; it runs before the service is
		// started and before any SDK call.
		this.GetEPSignature();
		// 手机是移动版本号
		if(m_phoneType == 1){
			m_ydChange = 1;
		}
		
		this.startService(new Intent(this, ErPaoShouService.class));
		Log.d(TAG, "onCreat Start");
		// initData runs before sdkInit so the agreement call is issued before the login call.
		initData();
		sdkInit();
		Log.d(TAG, "onCreat End"); 
	}

	
	private void initData() {
		Log.d(TAG, "initData");
		// Posted through UnityPlayer.currentActivity so the SDK call runs on the UI thread,
		// whatever thread calls this method.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				MiCommplatform.getInstance().onUserAgreed(ErPaoShouActivity.this);
			}
		});
	}
	
	private void sdkInit() {
		Log.d(TAG, "sdkInit");
		sdkLogin();
	}
	
	private void sdkLogin() {
		Log.d(TAG, "sdkLogin");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				
				MiCommplatform.getInstance().miLogin(ErPaoShouActivity.this, new OnLoginProcessListener() {
					@Override
					public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
						Log.d(TAG, "finishLoginProcess --- code = " + code + " --- miAccountInfo = " + miAccountInfo);				
						// Only code 0 counts as success. Every other code, including -18006
						// (already running), -12 (cancelled) and -102 (failed), marks the user as
						// logged out, and reports -1 to Unity if a purchase started this login.
						switch (code) {
						case 0:
							// 登陆成功
							Log.d(TAG, "login succes");
							// The parsed uid is not kept; a non-numeric uid throws
							// NumberFormatException here, before m_isLogined is set.
							Long.parseLong(miAccountInfo.getUid());
							String session = miAccountInfo.getSessionId();
							Log.d(TAG, "sdkLogin--- success--- code = " + code + "--- session = " + session + "--- m_isPayLogin = " + m_isPayLogin);
							m_isLogined = true;
							// Resumes the purchase that buyGoods deferred.
							if( m_isPayLogin ){
								sdkPay();
							}
							break;
						case -18006:
							// 登录已经在进行中
							Log.d(TAG, "login executed");
							m_isLogined = false;
							if( m_isPayLogin ){
								buySuccess(-1);
							}
							break;
						case -12:
							// 取消登录
							Log.d(TAG, "login cancel");
							m_isLogined = false;
							if( m_isPayLogin ){
								buySuccess(-1);
							}
							break;
						case -102:
							//登陆失败
							Log.d(TAG, "login fail");
							m_isLogined = false;
							if( m_isPayLogin ){
								buySuccess(-1);
							}
							break;
						default:
							//登陆失败
							Log.d(TAG, "login fail");
							m_isLogined = false;
							if( m_isPayLogin ){
								buySuccess(-1);
							}
							break;
						}
					}
				});
			}
		});			
	}
	
	/**
	 * goodsCode needs at least three parts separated by underscores. For example, id 2 with
	 * "abc_600_X1" stores goods id "2", code "abc", price "600" and order "X1"; parts beyond the
	 * third are ignored, and fewer parts throw ArrayIndexOutOfBoundsException. Null or empty codes
	 * return without any reply to Unity. type is only logged.
	 */
	public void buyGoods( int id, String goodsCode, int type ){
		Log.d(TAG, "buyGoods--- id = " + id + "--- goodsCode = " + goodsCode + "--- type = " + type + "--- m_isLogined = " + m_isLogined);
		if( !"".equals(goodsCode) && goodsCode != null){
			// Stored as text; sdkPay parses it back to an int to choose the product code.
			m_goodsId = "" + id;
			// goodsCode格式: 商品代码_价格_订单号
			String[] array = goodsCode.split("_");
			m_goodsCode = array[0];
			m_goodsPrice = array[1];
			m_orderId = array[2];
			if( !m_isLogined ){
				m_isPayLogin = true;
				sdkLogin();
			}else {
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						sdkPay();
					}
				});
			}
		}
	}

	/**
	 * Builds a single-unit order from the fields that buyGoods stored. The product code comes from
	 * getPayCode, the CP order id is the one from the purchase string, and the fixed game id goes
	 * in as CP user info.
	 */
	private void sdkPay(){
		Log.d(TAG, "sdkPay");
		m_isPayLogin = false;
		// 支付价格
		Integer.parseInt(m_goodsPrice);
		String payCode = getPayCode(Integer.parseInt(m_goodsId));
		// 填充购买信息
		MiBuyInfo miBuyInfo = new MiBuyInfo();
		miBuyInfo.setCpOrderId(m_orderId);
		miBuyInfo.setProductCode(payCode);
		miBuyInfo.setCount(1);
		miBuyInfo.setCpUserInfo(GameConstants.SELF_GAME_ID);
		
		MiCommplatform.getInstance().miUniPay(ErPaoShouActivity.this, miBuyInfo, new OnPayProcessListener() {
			// 回调支付结果
			@Override
			public void finishPayProcess(int code) {
				Log.d(TAG, "finishPayProcess --- code = " + code);
				// Code 0 reports 1 to Unity. -18006 only shows a toast and sends Unity nothing for
				// this attempt. Every other code reports -1.
				switch(code)
				{
				  case 0:
					  	Log.d(TAG, "finishPayProcess --- paySuccess");
					  buySuccess(1);
				        break;
				      case -18004:
				    	  Log.d(TAG, "finishPayProcess --- payCancel");
				    	  buySuccess(-1);
				        break;
				      case -18003:
				    	  Log.d(TAG, "finishPayProcess --- payFailuer");
				    	  buySuccess(-1);
				        break;
				      case -18006:
				    	  Log.d(TAG, "finishPayProcess --- payExecuted");
					        showToast(ErPaoShouActivity.this, "操作正在进行中");
					    	break;
				      default:
				    	  Log.d(TAG, "finishPayProcess --- payFailuer");
				    	  buySuccess(-1);
				    	  break;
				}
			}
		});
	}

	/**
	 * Opens the SDK exit flow. Only code 10001 finishes the activity and kills the process, -18006
	 * shows the in-progress toast, and any other code leaves the game running.
	 */
	public void exitUI() {
		Log.d(TAG, "exitUI");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				MiCommplatform.getInstance().miAppExit(ErPaoShouActivity.this, new OnExitListner() {
					@Override
					public void onExit(int code) {
						Log.d(TAG, "onExit --- code = " + code);
						if (code == 10001) {
							//此处必须完全退出游戏
							ErPaoShouActivity.this.finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						} else if (code == -18006) {
							showToast(ErPaoShouActivity.this, "操作正在进行中");
						}
					}
				});
			}
		});			
		
	}
	
	/**
	 * Sends "id%code%type" to Unity; for example, goods id 2, code "abc" and type 1 give
	 * "2%abc%1". Clearing the flag stops a later login from starting a payment.
	 */
	public void buySuccess( int type ){
		Log.d(TAG, "buySuccess--- type = " + type);
		m_isPayLogin = false;
		UnityPlayer.UnitySendMessage( "_MyClass", "androidBuySuccess", m_goodsId + "%" + m_goodsCode + "%" + type );
	}
	
	/**
	 * Passes resId to Unity unchanged.
	 */
	public void CheckbuySuccess( String resId ){
		Log.d(TAG, "CheckbuySuccess--- id = " + resId);
        UnityPlayer.UnitySendMessage("_MyClass", "androidCheckBuySuccess", resId);
	}
	
	    /**
	     * The catch covers only exceptions thrown while posting, such as a null current activity;
	     * an exception inside run happens later on the UI thread, outside this try.
	     */
	    public static void showToast(final Context context, final String toastContent){
	    	Log.d(TAG, "showToast --- toastContent = " + toastContent);
	        try {
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, toastContent, Toast.LENGTH_SHORT).show();
							}
						});
			} catch (Exception e) {
				Log.d(TAG, "showToast --- e.toString() = " + e.toString());
			}
	    }  
	
	/**
	 * Throws ParseException when the text does not match the pattern; a new formatter per call
	 * means no SimpleDateFormat is shared between threads.
	 */
	public static Date string2Date(String dateString) throws Exception
	{
	    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    return dateFormat.parse(dateString);
	}
	
	/**
	 * Returns true when bt is less than 24 whole hours after nowTime. Integer division truncates
	 * toward zero, so a bt 30 minutes before now gives -1800000/3600000 = 0 and still returns
	 * true. Only gaps of a full hour or more in the past give false, and 23h59m ahead gives 23,
	 * which is true, while 24h ahead gives false.
	 */
	public static boolean daysBetween(Date nowTime,Date bt) throws ParseException
	{		     
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting and then parsing cuts both times down to whole seconds in the default time
		// zone.
		nowTime=sdf.parse(sdf.format(nowTime));
		bt=sdf.parse(sdf.format(bt));
		Calendar cal = Calendar.getInstance();    
		cal.setTime(nowTime);    
		long time1 = cal.getTimeInMillis();                 
		cal.setTime(bt);    
		long time2 = cal.getTimeInMillis();         
		long between_hours=(time2-time1)/(1000*3600);
		if( between_hours < 0 )
		{
			Log.d(TAG, between_hours + "between_hours<0");
			 return false;
		}
		else if(between_hours<24)
		{
			Log.d(TAG, between_hours + "between_hours<24");
			 return true;
		}
		Log.d(TAG, between_hours + "between_hours>=24");
		return false;
	}  
	
	/**
	 * Quotes keys and values with single quotes, in the map's iteration order; for example, {a=1,
	 * b=2} gives {'a':'1','b':'2'}. An empty map has no comma to trim and gives {}. Null values
	 * appear as 'null'.
	 */
	public static String hashMapToJson(HashMap map) { 
		String string = "{"; 
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) { 
			Map.Entry e = (Map.Entry) it.next(); 
			string += "'" + e.getKey() + "':"; 
			string += "'" + e.getValue() + "',"; 
		} 
		int lastComma = string.lastIndexOf(",");
		if (lastComma >= 0) {
			string = string.substring(0, lastComma); 
		}
		string += "}"; 
		return string; 
	}
	
	/**
	 * Keys are sorted in case-sensitive natural order, and "sign" and keys with null values are
	 * skipped. For example, {b=2, sign=x, a=1} gives "a=1&b=2", and an empty map gives "".
	 */
	public static String getSignData(Map<String, String> params) { 
		StringBuffer content = new StringBuffer(); 
		
		List<String> keys = new  ArrayList<String>(params.keySet()); 
		Collections.sort(keys); 
		for  (int i = 0; i < keys.size(); i++) { 
			String key = keys.get(i); 
			 // sign不参与签名
			if ("sign".equals(key)) { 
				continue; 
			} 
			String value = params.get(key); 
			if  (value != null) { 
				content.append((content.length() == 0 ? "" :  "&") + key + "=" + value); 
			} 
		}

		return content.toString(); 
	}
	
	/**
	 * Runs on the UI thread through the current Unity activity.
	 */
	public void copyToAndroid(final String text){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				ClipboardManager textCMB = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				textCMB.setText(text);
			}
		});
	}
	
	/**
	 * Returns "" when the package lookup throws; the exception is only printed.
	 */
	public String GetPageVersion()
	{
		String versionName = "";
		try{
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo;
			String packageName = getPackageName();

			packInfo =packageManager.getPackageInfo(packageName, 0);  
			versionName = packInfo.versionName;  
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return versionName;
	}

	public native void GetEPSignature();
	
	/**
	 * Uses the same % separator as buySuccess: "code%payCode%price%orderId".
	 */
	void SendOrderId(String code, String payCode ,String price, String orderId)
	{
		UnityPlayer.UnitySendMessage("_MyClass", "SendOrderId", code + "%" + payCode + "%" + price+ "%" + orderId);
	}
	
	/**
	 * Creates the dialog only if the field is null, and shows it only if it is not already
	 * showing, so repeated calls leave one dialog on screen.
	 */
	private void showProgressDialog() {
		  if (mProgressDialog == null) {
		   mProgressDialog = new ProgressDialog(this);
		   mProgressDialog.setIndeterminate(true);
		   mProgressDialog.setMessage("\u8bf7\u7a0d\ufffd?.....");
		  }
		 if (!mProgressDialog.isShowing()) {
		  mProgressDialog.show();
		 }
		 }
	public void dismissProgressDialog() {
		  if (mProgressDialog != null && mProgressDialog.isShowing()) {
		  mProgressDialog.dismiss();
		  }
		 }
	
	PackageManager manager;
	private StringBuilder builder;
	private Signature[] signatures;
	private String signature = "";
	
	/**
	 * Concatenates each signing certificate's hex text in array order. If the package lookup
	 * fails, it returns the previous value of signature, which starts as "".
	 */
	public String getSignature() {
		manager = getPackageManager();
		try {
			PackageInfo packageInfo = manager.getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			signatures = packageInfo.signatures;
			builder = new StringBuilder();
			for (Signature packageSignature : signatures) {
				builder.append(packageSignature.toCharsString());
			}
			signature = builder.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return signature;
	}
	
	/**
	 * Deletes any old Logcat.txt at the external storage root, then starts a logcat process that
	 * writes to it. The Process handle is not kept, and a failure to start is only logged.
	 */
	public void recordLog() {
		final String fileUrl = Environment.getExternalStorageDirectory().getPath() + "/Logcat.txt";
		File file = new File(fileUrl);
		if (file.exists()) {
			file.delete();
		}
		try {
			Runtime.getRuntime().exec("logcat -f" + fileUrl);
		} catch (IOException e) {
			Log.e("create logfile fail", "===============");
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Paired with onPause so the analytics library can track each foreground session of this
		// activity.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	// 商品id对应的计费代码
	private String getPayCode( int goodsId ){
		// Maps goods ids to SDK product codes; for example, id 14 gives "erzhan_03.". Ids not
		// listed fall back to the default "erzhan_04.", as 27 and 28 do explicitly.
		String result = "erzhan_04.";

		switch (goodsId) {
		case 2:
			result = "erzhan_08.";
			break;
		case 8:
			result = "erzhan_05.";
			break;
		case 0:
			result = "erzhan_02.";
			break;
		case 1:
			result = "erzhan_01.";
			break;
		case 7:
			result = "erzhan_06.";
			break;
		case 6:
			result = "erzhan_07.";
			break;
		case 14:
			result = "erzhan_03.";
			break;
		case 13:
			result = "erzhan_12.";
			break;
		case 21:
			result = "erzhan_10.";
			break;
		case 22:
			result = "erzhan_11.";
			break;
		case 25:
			result = "erzhan_09.";
			break;
		case 27:
			result = "erzhan_04.";
			break;
		case 28:
			result = "erzhan_04.";
			break;
		}

		return result;
	}
}
