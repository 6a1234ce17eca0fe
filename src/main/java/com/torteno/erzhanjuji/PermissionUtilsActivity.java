/*
 * Gates the app's launch behind a consent dialog with user-agreement and privacy-policy links,
 * then asks for runtime permissions and moves on to ErPaoShouActivity. onCreate picks a path by
 * API level. Above API 22, showTips shows the dialog only while a listed permission is missing,
 * and after agreement either skips straight on or requests the missing permissions, depending on
 * the stored time of the last request. At API 22 and below, a stored first-entry flag decides
 * whether the dialog appears. The flag and the request time share one settings file under
 * different keys, and a tapped link opens a WebView over the whole window that the back key
 * unwinds.
 */
package com.torteno.erzhanjuji;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import permissions.tools.CPResourceUtil;
import permissions.tools.CommonUtil;
import permissions.tools.ITipsResultCallback;
import permissions.tools.PermissionUtil;

public class PermissionUtilsActivity extends Activity {
    private static final String TAG  = "Android__PUActivity__"; // 标签

    private final static int REQUEST_PERMISSIONS_CODE = 100; // 权限管理的请求码

    private final static String SAVE_FILE_NAME = "GameData"; // 获取本地存储信息的文件名
    private final static String IS_FIRST_ENTER_GAME = "IsFirstEnterGame"; // key: 是否是第一次进入游戏
    private final static String ENTER_GAME_TIME = "EnterGameTime"; // 请求权限的时间,因为用户未允许权限会多次弹框，为了用户体验，一段时间内在次进入游戏则直接进入主界面



    /**
     * Static, so both values are shared by every instance in the process; checkTime sets both on
     * each call, and only prevTime is ever written back to storage.
     */
    private static long prevTime = 0, curTime = 0; // 配合变量ENTER_GAME_TIME使用，来判断是否需要重新弹出权限框或直接进入主界面



    public static final String userAgreementUrl = "https://h5.studio.example/agreement/user.html"; // 用户协议url地址
    public static final String privacyPolicyUrl = "https://h5.studio.example/agreement/privacy.html"; // 隐私政策url地址


    private FrameLayout m_layout;// the layout of show webView
    /**
     * Null whenever no page is open; ShowWebPage replaces it with a fresh WebView and onKeyDown
     * clears it after destroying it.
     */
    private WebView m_webView;
    /**
     * Set to this in onCreate; ShowWebPage depends on it, so a link can only work after onCreate
     * has run.
     */
    private Activity m_activity;

    private View m_tipsLayout; // 权限的提示框

    public static final String permissionName_1 = Manifest.permission.WRITE_EXTERNAL_STORAGE; // 存储权限
    public static final String permissionName_2 = Manifest.permission.READ_PHONE_STATE; // 手机状态


    /**
     * 需要申请的权限列表
     */
    public static List<String> mPermissionList = new ArrayList<>(Arrays.asList(
            permissionName_1, permissionName_2
    ));
    // 本次申请权限时需要申请的权限
    private List<String> mNeedRequestPMSList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 非任务栈根且由桌面启动时直接关闭，避免重复启动
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            if (mainIntent != null) {
                String action = mainIntent.getAction();
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    Log.d(TAG, "To avoid restarting");
                    finish();
                    // Returning here skips setContentView, so an instance that is finishing never
                    // builds or shows the dialog.
                    return;
                }
            }
        }

        try {
            // The layout and view ids are looked up by name at runtime; any exception in this
            // block is only logged and the activity stays open with whatever was set up so far.
            setContentView(CPResourceUtil.getLayoutId(this, "permissions_tips_activity"));
            m_activity = this;
            // The decor view is the window's root, so a view added to it later covers the whole
            // window, tips dialog included.
            m_layout = (FrameLayout) getWindow().getDecorView();
            m_tipsLayout = m_activity.findViewById(CPResourceUtil.getId(m_activity, "tip_all"));

            Log.d(TAG, "onCreate--- Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            // LOLLIPOP_MR1 is API 22, so showTips runs from API 23 (Android 6.0), where dangerous
            // permissions must be requested at runtime; on older systems only the one-time dialog
            // remains.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                showTips();
            } else {
                showTips_lowVersion();
            }
        } catch (Exception e) {
            Log.d(TAG, "OnCreat--- e = " + e);
        }
    }

    // 当系统版本为6.0及以上时显示权限弹框
    private void showTips() {
        Log.d(TAG, "showTips");
        // Once every listed permission is granted, later launches skip both the dialog and the
        // request and go straight on.
        if (isNeedShowTips()) {
            showTipsContent(new ITipsResultCallback() {
                @Override
                public void onResult(boolean isAgreed) {
                    Log.d(TAG, "showTips--- isAgreed = " + isAgreed);
                    if (isAgreed) { // 同意隐私政策
                        // After agreement the dialog is hidden. checkTime(86400) then asks whether
                        // a request was stored within the last 86,400 s, which is one day. If so,
                        // the system prompt is skipped; otherwise checkTime stores the current
                        // time and the missing permissions are requested.
                        if (m_tipsLayout != null)
                            m_tipsLayout.setVisibility(View.GONE);

                        // 判断上次请求权限的时间
                        if (checkTime(86400)) {
                            // 直接进入主界面
                            jumpToMainActivity();
                        } else {
                            // 请求权限操作
                            checkAndRequestPermissions();
                        }
                    } else {
                        // A refusal only finishes this activity, so the main activity is never
                        // started.
                        PermissionUtilsActivity.this.finish();
                    }
                }
            });
        } else
            jumpToMainActivity();
    }

    // 当系统版本小于6.0时显示权限弹框
    private void showTips_lowVersion() {
        Log.d(TAG, "showTips_lowVersion");
        String isFirstEnterGame = getIsFirstEnterGame(PermissionUtilsActivity.this, IS_FIRST_ENTER_GAME);
        // The stored flag reads "0" until the dialog has been answered once; any other value goes
        // straight on.
        if (isFirstEnterGame.equals("0")) {
            showTipsContent(new ITipsResultCallback() {
                @Override
                public void onResult(boolean isAgreed) {
                    // isAgreed is not checked, so either button stores "1" and continues; the
                    // dialog therefore appears only until its first answer.
                    Log.d(TAG, "showTips--- isAgreed = " + isAgreed);
                    // 存储信息代表已经进入过游戏
                    setIsFirstEnterGame(PermissionUtilsActivity.this, IS_FIRST_ENTER_GAME, "1");
                    jumpToMainActivity();
                }
            });
        } else
            jumpToMainActivity();
    }

    /**
     * 是否需要显示隐私政策弹框
     *
     * @return 是否需要显示隐私政策
     */
    public boolean isNeedShowTips() {
        Log.d(TAG, "isNeedShowTips");
        boolean isNeedShow = false;

        // The result depends only on PermissionUtil.hasPermissions for the whole list: true when
        // it reports them as not all granted, so one missing permission is enough to show the
        // dialog.
        if (!PermissionUtil.hasPermissions(this, mPermissionList)) {
            isNeedShow = true;
        }
        return isNeedShow;
    }

    /*
      跳转到主界面
     */
    private void jumpToMainActivity() {
        Log.d(TAG, "jumpToMainActivity");
        Intent intent = new Intent(PermissionUtilsActivity.this, ErPaoShouActivity.class);
        startActivity(intent);
        // Finishing after startActivity removes this screen from the back stack, so back from the
        // main activity does not return here.
        finish();
    }

    /**
     * 检查权限是否有授权，如未授予，则申请授权
     */
    private void checkAndRequestPermissions() {
        Log.d(TAG, "checkAndRequestPermissions");
        // A null list is treated as nothing to request.
        if (mPermissionList == null){
            jumpToMainActivity();
        } else{
            // 筛选出需要授权的权限集合中未授权的权限
            for (String permission : mPermissionList) {
                // Only missing permissions are collected. For example, with storage already
                // granted and phone state not, the array passed below holds just READ_PHONE_STATE.
                if (!PermissionUtil.hasPermission(this, permission)) {
                    mNeedRequestPMSList.add(permission);
                }
            }
            if (mNeedRequestPMSList.size() == 0) {//全部权限都已获取, 直接跳过本页.
                jumpToMainActivity();
            } else {
                //申请权限
                String[] permissions = new String[mNeedRequestPMSList.size()];
                mNeedRequestPMSList.toArray(permissions);
                // The request is asynchronous; the user's answer arrives in
                // onRequestPermissionsResult with code 100.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS_CODE);

            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The app proceeds whatever grantResults holds, so a denial does not block entry; other
        // request codes are ignored.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE:
                    jumpToMainActivity();

                break;
        }
    }

    /*隐藏虚拟按键*/
    public void setHideVirtualKey() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From API 28 the work is delegated to openFullScreenModel, which also lays the window
        // into the display cutout; earlier versions get a fixed flag value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            openFullScreenModel();
        } else {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 5894 : 5895;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    // 打开全屏模式
    public void openFullScreenModel() {
        // The cutout attribute exists only from API 28, and this method is public, so it checks
        // the level itself rather than relying on setHideVirtualKey.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // 全面屏显示尽可能避免显示虚拟导航栏按键
        int flags = getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN        // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // Flags are ORed onto the current visibility so that existing bits are kept; immersive
        // sticky lets a swipe show the bars briefly before they hide again.
        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * 保存是否是第一次进入游戏
     *
     * @param context  上下文参数
     * @param key      Key
     * @param tempData 保存是否是第一次进入游戏
     */
    public static void setIsFirstEnterGame(Context context, String key, String tempData) {
        Log.d(TAG, "setIsFirstEnterGame --- key = " + key +" --- value = " + tempData);
        // Writes a one-entry map into the same settings file that setRequestPermissionTime uses,
        // keeping the two values apart only by key.
        Map<String, String> value = new HashMap<>();
        value.put(key, tempData);
        CommonUtil.saveSettingNote(context, SAVE_FILE_NAME, value);
    }

    /**
     * 获取是否是第一次进入游戏(0: 第一次；1: 非第一次)
     *
     * @param context 上下文参数
     * @param key     key
     * @return 是否是第一次进入游戏
     */
    public static String getIsFirstEnterGame(Context context, String key) {
        // The value is returned as stored; showTips_lowVersion compares it with "0".
        String isFirstEnterGame = CommonUtil.getSettingNote(context, SAVE_FILE_NAME, key);
        Log.d(TAG, "getIsFirstEnterGame --- key = " + key + " --- isFirstEnterGame = " + isFirstEnterGame);
        return  isFirstEnterGame;
    }



    /**
     * 说明框
     */
    private void showTipsContent(final ITipsResultCallback tipsCallback) {
        Log.d(TAG, "showTipsContent");
        // Each call re-shows the dialog, rebuilds its text and replaces both button listeners, so
        // the latest callback is the only one that fires.
        if (m_tipsLayout != null)
            m_tipsLayout.setVisibility(View.VISIBLE);
        String content_1 = this.getString(CPResourceUtil.getStringId(this, "tips_content_2"));
        SpannableString spannableString_1 = new SpannableString(content_1);
        ClickableSpan clickableSpan_1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ShowWebPage(userAgreementUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        };
        // The span runs from 0 to the string's length, so the whole agreement text is one blue,
        // non-underlined link that opens the agreement page in a WebView.
        spannableString_1.setSpan(clickableSpan_1, 0, spannableString_1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String content_2 = this.getString(CPResourceUtil.getStringId(this, "tips_content_10"));
        SpannableString spannableString_2 = new SpannableString(content_2);
        ClickableSpan clickableSpan_2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ShowWebPage(privacyPolicyUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        };
        // Same treatment as the first span: the whole policy text becomes a single link to the
        // policy page.
        spannableString_2.setSpan(clickableSpan_2, 0, spannableString_2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView contentTextView = findViewById(CPResourceUtil.getId(this, "contentTextView"));
        // setText replaces any earlier content, so the appends below build on a clean text even if
        // this method is called again.
        contentTextView.setText(getString(CPResourceUtil.getStringId(this, "tips_content_4")));
        // Html.fromHtml with a flags argument exists only from API 24. FROM_HTML_MODE_LEGACY
        // matches the one-argument form used below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentTextView.append(Html.fromHtml(getString(CPResourceUtil.getStringId(this, "tips_content_5")), Html.FROM_HTML_MODE_LEGACY));
            contentTextView.append(Html.fromHtml(getString(CPResourceUtil.getStringId(this, "tips_content_6")), Html.FROM_HTML_MODE_LEGACY));
            contentTextView.append(Html.fromHtml(getString(CPResourceUtil.getStringId(this, "tips_content_7")), Html.FROM_HTML_MODE_LEGACY));
        } else {
            contentTextView.append(Html.fromHtml(getString(CPResourceUtil.getStringId(this, "tips_content_5"))));
            contentTextView.append(Html.fromHtml(getString(CPResourceUtil.getStringId(this, "tips_content_6"))));
            contentTextView.append(Html.fromHtml(getString(CPResourceUtil.getStringId(this, "tips_content_7"))));
        }
        // The rest is appended in reading order: tips_content_8, tips_content_1, the agreement
        // link, tips_content_9, the policy link, then tips_content_3; append keeps the spans
        // attached.
        contentTextView.append(getString(CPResourceUtil.getStringId(this, "tips_content_8")));

        contentTextView.append(getString(CPResourceUtil.getStringId(this, "tips_content_1")));

        //《用户协议》链接
        contentTextView.append(spannableString_1);

        contentTextView.append(getString(CPResourceUtil.getStringId(this, "tips_content_9")));

        //《隐私政策》链接
        contentTextView.append(spannableString_2);

        contentTextView.append(getString(CPResourceUtil.getStringId(this, "tips_content_3")));
        // Without LinkMovementMethod the TextView passes no taps to ClickableSpan, and both links
        // would be inert.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

        final Button disagreeBtn = findViewById(CPResourceUtil.getId(this, "disagreeBtn"));
        final Button agreeBtn = findViewById(CPResourceUtil.getId(this, "agreeBtn"));

        View intervalView = findViewById(CPResourceUtil.getId(this, "intervalView"));
        // The spacer and the disagree button are made visible here, so the dialog always offers
        // both choices.
        intervalView.setVisibility(View.VISIBLE);
        disagreeBtn.setVisibility(View.VISIBLE);

        disagreeBtn.setClickable(true);
        disagreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "disagreeBtn");
                // With a null callback the buttons do nothing and the dialog stays up.
                if (tipsCallback != null) {
                    tipsCallback.onResult(false);
                }
            }
        });

        agreeBtn.setClickable(true);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "agreeBtn");
                if (tipsCallback != null) {
                    tipsCallback.onResult(true);
                }
            }
        });
    }

    /*展示用户协议和隐私政策*/
    public void ShowWebPage(final String webUrl) {
        Log.d(TAG, "ShowWebPage --- webUrl = " + webUrl);
        // WebView must be created and used on the UI thread; posting through runOnUiThread lets
        // this be called from any thread.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call creates a new WebView and overwrites m_webView; onKeyDown removes and
                // destroys only the one currently held there.
                m_webView = new WebView(m_activity);
                WebSettings webSettings = m_webView.getSettings();
                webSettings.setJavaScriptEnabled(true);//js支持
                webSettings.setDefaultTextEncodingName("UTF-8");//UTF-8字符编码
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
                webSettings.setUseWideViewPort(true); // 适配手机屏幕
                webSettings.setLoadWithOverviewMode(true); // 缩小内容至屏幕
                webSettings.setDefaultFontSize(20); // 字体尺寸
                webSettings.setBuiltInZoomControls(true); // 屏幕手势缩放

                m_webView.setWebChromeClient(new WebChromeClient());

                // The first load is started before the custom client is set; redirects and links
                // after that go through shouldOverrideUrlLoading.
                m_webView.loadUrl(webUrl);
                Log.d(TAG, "setWebViewClient");
                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        Log.d(TAG, "onPageStarted --- url = " + url);
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String webUrl) {
                        Log.d(TAG, "shouldOverrideUrlLoading--- url = " + webUrl);
                        showLoadUrl(webView, webUrl);
                        // Returning true tells the WebView that this client handles the URL;
                        // showLoadUrl loads it into the same WebView, so navigation stays inside
                        // the overlay.
                        return true;
                    }
                });

                FrameLayout.LayoutParams paramsHttp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // Added to the decor view at full size, the WebView draws above the dialog until
                // onKeyDown removes it.
                m_layout.addView(m_webView, paramsHttp);
            }
        });
    }

    private void showLoadUrl(WebView webView, String webUrl) {
        Log.d(TAG, "showLoadUrl --- url = " + webUrl);
        Map<String, String> headers = new HashMap<String, String>();
        // Passes an empty header map, so no extra request headers are added.
        webView.loadUrl(webUrl, headers);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. It first walks the WebView history, then removes and destroys the
        // WebView. With no page open it does nothing, so back never leaves this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (m_webView != null) {
                if (m_webView.canGoBack()) {
                    m_webView.goBack();
                } else {
                    if (m_layout != null) {
                        m_layout.removeView(m_webView);
                        m_webView.destroy();
                        m_webView = null;
                    }
                }
            }
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }



    /**
     * Returns true only when a time is stored, it is above zero and less than limitTime seconds
     * old. For example, with limitTime 86400 the window is 86,400,000 ms; a request stored
     * 3,600,000 ms (one hour) ago gives true and nothing is written. One stored 90,000,000 ms ago
     * gives false and the current time is saved.
     */
    public boolean checkTime(int limitTime) {
        curTime = System.currentTimeMillis();
        String time = getRequestPermissionTime(PermissionUtilsActivity.this, ENTER_GAME_TIME);
        // The stored value is a decimal string of milliseconds, written by
        // setRequestPermissionTime via String.valueOf.
        prevTime = Long.parseLong(time);

        Log.d(TAG, "checkTime--- limitTime = " + limitTime);
        Log.d(TAG, "checkTime--- curTime = " + curTime);
        Log.d(TAG, "checkTime--- prevTime = " + prevTime);

        // prevTime must be above zero, so a stored 0 never counts as recent and always leads to a
        // fresh request and a new stored time.
        if (prevTime > 0 && ((curTime - prevTime) < (limitTime * 1000))) {
            return true;
        }
        else{
            // Only the false branch records the time, so repeated launches inside the window keep
            // the original time instead of extending it.
            prevTime = curTime;
            setRequestPermissionTime(PermissionUtilsActivity.this, ENTER_GAME_TIME, String.valueOf(prevTime));
        }

        return false;
    }

    /**
     * 保存请求权限的时间
     *
     * @param context  上下文参数
     * @param key      Key
     * @param tempData 请求权限的时间
     */
    public void setRequestPermissionTime(Context context, String key, String tempData) {
        Log.d(TAG, "setGetPermissionTime --- key = " + key +" --- value = " + tempData);
        Map<String, String> value = new HashMap<>();
        value.put(key, tempData);
        // Uses the same settings file as setIsFirstEnterGame, so the key is what keeps the request
        // time apart from the first-entry flag.
        CommonUtil.saveSettingNote(context, SAVE_FILE_NAME, value);
    }

    public String getRequestPermissionTime(Context context, String key) {
        // Returns the raw stored string; checkTime parses it with Long.parseLong.
        String requestPermissionTime = CommonUtil.getSettingNote(context, SAVE_FILE_NAME, key);
        Log.d(TAG, "getGetPermissionTime --- key = " + key + " --- isFirstEnterGame = " + requestPermissionTime);
        return  requestPermissionTime;
    }
}
