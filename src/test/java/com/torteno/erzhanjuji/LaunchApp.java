/*
 * Walks one start of the app under Robolectric with log output on the console: the tips screen
 * opens from the launcher intent, agree is clicked, the permission request is answered, the
 * started intent for ErPaoShouActivity is followed, and the service that activity starts is
 * created and given a start command.
 */
package com.torteno.erzhanjuji;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part, as Android does, and no more. Run with `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        giveSigningCertificate();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PermissionUtilsActivity tips = Robolectric.buildActivity(PermissionUtilsActivity.class, launcher).setup().get();
        System.out.println("Tips: " + ((TextView) tips.findViewById(R.id.contentTextView)).getText());
        tips.findViewById(R.id.agreeBtn).performClick();
        String[] asked = shadowOf(tips).getLastRequestedPermission().requestedPermissions;
        // A fresh int array holds only zeros, which equals PackageManager.PERMISSION_GRANTED, so
        // every asked permission comes back granted.
        tips.onRequestPermissionsResult(100, asked, new int[asked.length]);
        Intent main = shadowOf(tips).getNextStartedActivity();
        // Reads past other recorded activity starts, such as the permission dialog, until the one
        // aimed at ErPaoShouActivity.
        while (!new ComponentName(tips, ErPaoShouActivity.class).equals(main.getComponent())) {
            main = shadowOf(tips).getNextStartedActivity();
        }
        ErPaoShouActivity game = Robolectric.buildActivity(ErPaoShouActivity.class, main).setup().get();
        Intent service = shadowOf(game).getNextStartedService();
        Robolectric.buildService(ErPaoShouService.class, service).create().startCommand(0, 1);
    }

    static final String CERTIFICATE = "30820122300d06092a864886f70d01010105000382010f00";

    /** Gives the package a signing certificate, as Android's installer does. */
    static void giveSigningCertificate() {
        // Sets the signatures on Robolectric's stored package info for this app; the other tests
        // call this before building an activity that reads the signature.
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[] {new Signature(CERTIFICATE)};
    }
}
