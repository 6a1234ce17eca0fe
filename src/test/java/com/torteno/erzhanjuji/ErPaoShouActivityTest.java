/*
 * Tests ErPaoShouActivity under Robolectric by calling its public methods and reading the results:
 * private fields through ReflectionHelpers, log lines under the tags MiCommplatform and
 * UnitySendMessage, toasts, the clipboard, started services and files. Tests set MiCommplatform's
 * static answer codes before a launch or a call to choose the sign-in, payment or exit outcome.
 */
package com.torteno.erzhanjuji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.widget.Toast;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ErPaoShouActivityTest {

    private ActivityController<ErPaoShouActivity> controller;

    /**
     * m_isLogined and m_isPayLogin are static, so they outlive any one activity; clearing them
     * gives each test a signed-out start.
     */
    @Before
    public void signedOut() {
        ReflectionHelpers.setStaticField(ErPaoShouActivity.class, "m_isLogined", false);
        ReflectionHelpers.setStaticField(ErPaoShouActivity.class, "m_isPayLogin", false);
    }

    /**
     * Restores the starting answer codes, since these static fields outlive the test that changed
     * them.
     */
    @After
    public void resetSdkAnswers() {
        MiCommplatform.loginCode = 0;
        MiCommplatform.payCode = -18003;
        MiCommplatform.exitCode = 10001;
    }

    private ErPaoShouActivity launch() {
        // The certificate must exist before setup, since the activity reads its signature while
        // starting.
        LaunchApp.giveSigningCertificate();
        controller = Robolectric.buildActivity(ErPaoShouActivity.class).setup();
        return controller.get();
    }

    private static List<ShadowLog.LogItem> logs(String tag) {
        return ShadowLog.getLogsForTag(tag);
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> items = logs(tag);
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about five seconds, then a last assert so a condition that
        // never holds fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startRegistersSdkFetchesSignatureStartsServiceAndSignsIn() throws Exception {
        ErPaoShouActivity activity = launch();
        ProgressDialog dialog = ReflectionHelpers.getField(activity, "mProgressDialog");
        assertEquals("请稍后", ReflectionHelpers.getField(dialog, "mMessage").toString());
        // The log order shows the start: Init first, onUserAgreed second, and a sign-in answered
        // with 0 last, which sets m_isLogined.
        assertEquals("Init appId=" + GameConstants.APP_ID + " appKey=" + GameConstants.APP_KEY, logs("MiCommplatform").get(0).msg);
        assertEquals(LaunchApp.CERTIFICATE, ReflectionHelpers.getField(activity, "signature"));
        assertEquals("onUserAgreed", logs("MiCommplatform").get(1).msg);
        assertEquals("miLogin 0", lastLog("MiCommplatform"));
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(ErPaoShouActivity.class, "m_isLogined"));

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ErPaoShouService.class.getName(), service.getComponent().getClassName());
        ErPaoShouService started = Robolectric.buildService(ErPaoShouService.class, service).create().get();
        // The timer runs on its own thread, so the test polls; onDestroy then cancels the timer so
        // it stops running.
        waitFor(() -> started.m_timeTask.scheduledExecutionTime() > 0);
        started.onDestroy();
    }

    @Test
    public void failedSignInLeavesUserOutAndFailsWaitingPurchase() {
        for (int code : new int[] {-18006, -12, -102, 7}) {
            MiCommplatform.loginCode = code;
            ErPaoShouActivity activity = launch();
            assertFalse(ReflectionHelpers.<Boolean>getStaticField(ErPaoShouActivity.class, "m_isLogined"));
            // Signed out, a purchase fails at once: index 3 and gold, the text before the first
            // underscore, go back to Unity with -1.
            activity.buyGoods(3, "gold_6_order" + code, 0);
            assertEquals("_MyClass androidBuySuccess 3%gold%-1", lastLog("UnitySendMessage"));
        }
    }

    @Test
    public void buyGoodsSignedInPaysWithProductCodeAndReportsToUnity() {
        ErPaoShouActivity activity = launch();
        // From gold_6_order1 the order id sent is order1, the text after the second underscore.
        activity.buyGoods(2, "gold_6_order1", 1);
        assertEquals("miUniPay cpOrderId=order1 productCode=erzhan_08. count=1 cpUserInfo=" + GameConstants.SELF_GAME_ID,
                lastLog("MiCommplatform"));
        // The payment answer is still -18003 here, not 0, so Unity gets result -1 for index 2.
        assertEquals("_MyClass androidBuySuccess 2%gold%-1", lastLog("UnitySendMessage"));

        MiCommplatform.payCode = 0;
        // With the payment answered 0 the result is 1; index 8 with gem_30 gives erzhan_05., while
        // index 2 with gold_6 gave erzhan_08.
        activity.buyGoods(8, "gem_30_order2", 1);
        assertEquals("miUniPay cpOrderId=order2 productCode=erzhan_05. count=1 cpUserInfo=" + GameConstants.SELF_GAME_ID,
                lastLog("MiCommplatform"));
        assertEquals("_MyClass androidBuySuccess 8%gem%1", lastLog("UnitySendMessage"));

        MiCommplatform.payCode = -18006;
        activity.buyGoods(8, "gem_30_order3", 1);
        assertEquals("操作正在进行中", ShadowToast.getTextOfLatestToast());

        int messages = logs("UnitySendMessage").size();
        // An empty or null order string sends nothing to Unity, so the message count stays the
        // same.
        activity.buyGoods(1, "", 1);
        activity.buyGoods(1, null, 1);
        assertEquals(messages, logs("UnitySendMessage").size());
    }

    @Test
    public void buyGoodsSignedOutSignsInThenPays() {
        // Sign-in fails during launch; the codes are then set so the later sign-in and payment
        // both succeed.
        MiCommplatform.loginCode = -102;
        ErPaoShouActivity activity = launch();
        MiCommplatform.loginCode = 0;
        MiCommplatform.payCode = 0;
        activity.buyGoods(0, "gold_6_order4", 1);
        List<ShadowLog.LogItem> sdk = logs("MiCommplatform");
        // Signed out, buyGoods signs in first and pays right after, so the last two log lines are
        // sign-in then payment; index 0 with gold_6 gives erzhan_02.
        assertEquals("miLogin 0", sdk.get(sdk.size() - 2).msg);
        assertTrue(sdk.get(sdk.size() - 1).msg.startsWith("miUniPay cpOrderId=order4 productCode=erzhan_02."));
        assertEquals("_MyClass androidBuySuccess 0%gold%1", lastLog("UnitySendMessage"));

        launch();
        assertEquals("miLogin 0", lastLog("MiCommplatform"));
    }

    @Test
    public void messagesToUnity() {
        ErPaoShouActivity activity = launch();
        // Unity messages go to the object _MyClass; several arguments are joined with %, as in
        // gold%erzhan_01.%6%order5.
        activity.CheckbuySuccess("7");
        assertEquals("_MyClass androidCheckBuySuccess 7", lastLog("UnitySendMessage"));
        activity.SendOrderId("gold", "erzhan_01.", "6", "order5");
        assertEquals("_MyClass SendOrderId gold%erzhan_01.%6%order5", lastLog("UnitySendMessage"));
    }

    @Test
    public void exitUIFinishesAndKillsProcessOrShowsBusyToast() {
        // With exit answer -18006 the activity shows the busy toast and stays open; with 10001 it
        // finishes and kills its own process, which ShadowProcess records instead of ending the
        // test JVM.
        MiCommplatform.exitCode = -18006;
        ErPaoShouActivity activity = launch();
        activity.exitUI();
        assertEquals("操作正在进行中", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        MiCommplatform.exitCode = 10001;
        activity.exitUI();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void copyVersionSignatureAndToast() {
        ErPaoShouActivity activity = launch();
        activity.copyToAndroid("order6");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("order6", clipboard.getText().toString());

        assertEquals("1.0", activity.GetPageVersion());
        assertEquals(LaunchApp.CERTIFICATE, activity.getSignature());

        ErPaoShouActivity.showToast(activity, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void dateAndSignHelpers() throws Exception {
        long now = ErPaoShouActivity.string2Date("2026-12-18 10:20:30").getTime();
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-18 10:20:30").getTime(), now);
        long hour = 3600 * 1000;
        java.util.Date nowDate = new java.util.Date(now);
        // daysBetween is true for the same instant and for 23 hours later, false for 24 hours
        // later and for one hour earlier.
        assertTrue(ErPaoShouActivity.daysBetween(nowDate, nowDate));
        assertTrue(ErPaoShouActivity.daysBetween(nowDate, new java.util.Date(now + 23 * hour)));
        assertFalse(ErPaoShouActivity.daysBetween(nowDate, new java.util.Date(now + 24 * hour)));
        assertFalse(ErPaoShouActivity.daysBetween(nowDate, new java.util.Date(now - hour)));

        HashMap<String, String> map = new HashMap<>();
        assertEquals("{}", ErPaoShouActivity.hashMapToJson(map));
        map.put("uid", "1");
        // Only one entry, because HashMap order is unspecified and more entries could come out in
        // any order; quotes are single.
        assertEquals("{'uid':'1'}", ErPaoShouActivity.hashMapToJson(map));

        map.put("appId", "2");
        map.put("sign", "x");
        map.put("orderId", null);
        // getSignData drops the sign key and null values and joins the rest as key=value pairs
        // with &, appId before uid.
        assertEquals("appId=2&uid=1", ErPaoShouActivity.getSignData(map));
    }

    @Test
    public void recordLogReplacesOldFileWithLogcatOutput() throws Exception {
        ErPaoShouActivity activity = launch();
        File file = new File(Environment.getExternalStorageDirectory(), "Logcat.txt");
        // Old content is written first so the test can show the file is replaced, not appended to.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old\n".getBytes());
        activity.recordLog();
        waitFor(() -> readOrEmpty(file).equals("logcat\n"));
    }

    /**
     * Gives an empty string while the file is missing or unreadable, so waitFor keeps polling
     * instead of throwing.
     */
    private static String readOrEmpty(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void resumeAndPauseReachUmeng() throws Exception {
        launch();
        // The session start time should appear after resume and the activity's class name in
        // activities after pause; both arrive later, hence the polling.
        SharedPreferences umeng = RuntimeEnvironment.getApplication().getSharedPreferences("umeng_general_config", 0);
        waitFor(() -> umeng.getLong("session_start_time", 0) > 0);
        controller.pause();
        waitFor(() -> umeng.getString("activities", "").contains(ErPaoShouActivity.class.getName()));
    }
}
