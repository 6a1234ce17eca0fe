/*
 * Tests PermissionUtilsActivity, the launcher screen that shows the tips text, asks for two
 * permissions and then starts ErPaoShouActivity, under Robolectric. Each test launches it with a
 * launcher intent, acts through views, key events or callbacks, and checks visibility, finishing,
 * the recorded permission request and the started intents; the GameData preferences hold the time
 * of the last request and the first-entry flag that decide what a launch does.
 */
package com.torteno.erzhanjuji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsActivityTest {

    private static final String STORAGE = PermissionUtilsActivity.permissionName_1;
    private static final String PHONE = PermissionUtilsActivity.permissionName_2;
    /**
     * One hour in milliseconds, used to age the stored request time.
     */
    private static final long HOUR = 3600 * 1000;

    private static PermissionUtilsActivity launch() {
        LaunchApp.giveSigningCertificate();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(PermissionUtilsActivity.class, launcher).setup().get();
    }

    private static SharedPreferences gameData() {
        // The activity keeps EnterGameTime and IsFirstEnterGame here; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("GameData", 0);
    }

    /** Reads past the permission dialog that Robolectric records as a started activity. */
    private static boolean startedGame(PermissionUtilsActivity activity) {
        // Each call takes the next recorded start, so intents read here are gone for later calls;
        // false once none are left.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (new ComponentName(activity, ErPaoShouActivity.class).equals(intent.getComponent())) {
                return true;
            }
        }
        return false;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String html(int id) {
        // Html.fromHtml drops the markup, giving the plain text the TextView shows for resources
        // that hold HTML.
        return Html.fromHtml(text(id), 0).toString();
    }

    @Test
    public void launchWithPermissionMissingShowsTips() {
        PermissionUtilsActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tip_all).getVisibility());
        // Resources 4 to 8 come first, then 1, 2, 9, 10 and 3; only 5, 6 and 7 are read as HTML.
        String expected = text(R.string.tips_content_4) + html(R.string.tips_content_5) + html(R.string.tips_content_6)
                + html(R.string.tips_content_7) + text(R.string.tips_content_8) + text(R.string.tips_content_1)
                + text(R.string.tips_content_2) + text(R.string.tips_content_9) + text(R.string.tips_content_10)
                + text(R.string.tips_content_3);
        assertEquals(expected, ((TextView) activity.findViewById(R.id.contentTextView)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disagreeBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.agreeBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intervalView).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launchWithAllPermissionsGrantedStartsGame() {
        // With both already granted the game starts at once and this activity finishes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE, PHONE);
        PermissionUtilsActivity activity = launch();
        assertTrue(startedGame(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeFinishesWithoutStartingGame() {
        PermissionUtilsActivity activity = launch();
        // On this SDK level disagree closes the screen without the game; compare
        // lowVersionShowsTipsOnFirstEntryOnly.
        activity.findViewById(R.id.disagreeBtn).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(startedGame(activity));
    }

    @Test
    public void agreeRequestsMissingPermissionsThenStartsGameAndSkipsRequestForADay() {
        long before = System.currentTimeMillis();
        PermissionUtilsActivity activity = launch();
        activity.findViewById(R.id.agreeBtn).performClick();
        // Agree hides the tips and stores the current time in milliseconds as a string.
        assertEquals(View.GONE, activity.findViewById(R.id.tip_all).getVisibility());
        assertTrue(Long.parseLong(gameData().getString("EnterGameTime", "0")) >= before);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        // Both permissions are asked with request code 100, in this order, and the game waits for
        // the answer.
        assertArrayEquals(new String[] {STORAGE, PHONE}, request.requestedPermissions);
        assertFalse(startedGame(activity));
        // -1 is PERMISSION_DENIED: the game starts even when both are refused.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {-1, -1});
        assertTrue(startedGame(activity));

        PermissionUtilsActivity again = launch();
        again.findViewById(R.id.agreeBtn).performClick();
        // Within a day of the stored time, agree asks nothing and starts the game at once.
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertTrue(startedGame(again));
    }

    @Test
    public void requestWindowIsOneDayAndOnlyMissingPermissionsAreAsked() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // A request 23 hours old is still inside checkTime(86400); 86400 is the number of seconds
        // in a day.
        gameData().edit().putString("EnterGameTime", String.valueOf(System.currentTimeMillis() - 23 * HOUR)).commit();
        assertTrue(launch().checkTime(86400));

        long old = System.currentTimeMillis() - 25 * HOUR;
        gameData().edit().putString("EnterGameTime", String.valueOf(old)).commit();
        PermissionUtilsActivity activity = launch();
        activity.findViewById(R.id.agreeBtn).performClick();
        // At 25 hours agree asks again and stores a newer time.
        assertTrue(Long.parseLong(gameData().getString("EnterGameTime", "0")) > old);
        // STORAGE is already granted, so only PHONE is asked.
        assertArrayEquals(new String[] {PHONE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void lowVersionShowsTipsOnFirstEntryOnly() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK 22 is below 23, where runtime permission requests begin; SDK_INT is a static field
        // shared by all tests, hence the restore in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            PermissionUtilsActivity first = launch();
            assertEquals(View.VISIBLE, first.findViewById(R.id.tip_all).getVisibility());
            first.findViewById(R.id.disagreeBtn).performClick();
            // On this level disagree still starts the game, and it records IsFirstEnterGame as 1
            // so later launches skip the tips.
            assertEquals("1", gameData().getString("IsFirstEnterGame", null));
            assertTrue(startedGame(first));

            PermissionUtilsActivity later = launch();
            assertEquals(View.GONE, later.findViewById(R.id.tip_all).getVisibility());
            assertTrue(startedGame(later));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void linksOpenInWebViewAndBackWalksHistoryThenRemovesIt() {
        PermissionUtilsActivity activity = launch();
        TextView content = activity.findViewById(R.id.contentTextView);
        Spanned text = (Spanned) content.getText();
        // As the asserts below show, links[0] opens the user agreement and links[1] the privacy
        // policy.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With no page open, back is consumed and the activity stays.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());

        links[1].onClick(content);
        // A link adds a WebView as the decor view's last child and loads the page.
        WebView privacy = (WebView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(PermissionUtilsActivity.privacyPolicyUrl, shadowOf(privacy).getLastLoadedUrl());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With no history, back removes the page.
        assertFalse(privacy.isAttachedToWindow());

        links[0].onClick(content);
        WebView page = (WebView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(PermissionUtilsActivity.userAgreementUrl, shadowOf(page).getLastLoadedUrl());
        String inner = "https://h5.studio.example/agreement/more.html";
        // A link clicked inside the page loads in the same WebView and the override returns true.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, inner));
        assertEquals(inner, shadowOf(page).getLastLoadedUrl());

        shadowOf(page).pushEntryToHistory(PermissionUtilsActivity.userAgreementUrl);
        shadowOf(page).pushEntryToHistory(inner);
        // With two history entries, back first goes back one page and keeps the WebView, then the
        // next back removes it; the activity never finishes.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(PermissionUtilsActivity.userAgreementUrl, page.getUrl());
        assertSame(decor, page.getParent());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(page.getParent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void secondLauncherInstanceFinishesAtOnce() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<PermissionUtilsActivity> controller = Robolectric.buildActivity(PermissionUtilsActivity.class, launcher);
        // Marked as not the task root before create, the activity finishes in onCreate without
        // setting its layout, so tip_all is null.
        shadowOf(controller.get()).setIsTaskRoot(false);
        PermissionUtilsActivity activity = controller.create().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.tip_all));
    }

    @Test
    public void hideVirtualKeyGoesFullScreen() {
        PermissionUtilsActivity activity = launch();
        activity.setHideVirtualKey();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Masks keep each check to the bits set here; other flags may be on as well.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
    }
}
