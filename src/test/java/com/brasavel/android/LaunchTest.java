/*
 * Drives the app's launcher through Robolectric, from its permission request to the start screen,
 * once with every permission granted and once with repeated denials. Both tests first clear the
 * static PermissionHelper.permissionGranted array, because it outlives a single test in the same
 * JVM. The first test checks that granting builds and seeds the database and then hands over to
 * FirstActivity. The second swaps in the Prompts shadow so the system's rationale answer can be
 * switched between two denials.
 */
package com.brasavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.calibration.PermissionHelper;
import app.screens.StartFragment;

/** J1: the launcher asks for its permissions, builds the schema and seeds it, then FirstActivity opens the start screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void grantedPermissionsCreateTheSchemaAndOpenTheStartScreen() {
        java.util.Arrays.fill(PermissionHelper.permissionGranted, 0); // a fresh process: earlier tests' grants are not marked
        PermissionsActivity launcher = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // With no permissions held, setup's create-start-resume pass makes the launcher request
        // them, and Robolectric records that request as a started activity carrying the system's
        // permission-request action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(launcher).getNextStartedActivity().getAction());
        shadowOf(launcher.getApplication()).grantPermissions(PermissionHelper.requiredPermissions);
        // Request code 1 and an all-zero result array mean every permission is granted, since
        // PackageManager.PERMISSION_GRANTED is 0. The shadow grant above makes the application's
        // own permission checks agree with this result.
        launcher.onRequestPermissionsResult(1, PermissionHelper.requiredPermissions, new int[PermissionHelper.requiredPermissions.length]);

        // Android's and SQLite's own bookkeeping tables are filtered out, so only the app's schema
        // is compared, sorted by name.
        List<String> tables = AppHarness.column("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%' ORDER BY name");
        assertEquals(List.of("calibr", "ed_izmer", "etalons", "fl", "help", "l_data", "l_hist", "license", "m_hist", "osnov", "params"), tables);
        assertEquals(List.of("мкм", "мм", "мил"), AppHarness.column("SELECT ei_name FROM ed_izmer ORDER BY ei_id"));
        assertEquals(List.of("Al", "Fe"), AppHarness.column("SELECT o_sh_name FROM osnov ORDER BY o_sh_name"));
        assertEquals(2, AppHarness.column("SELECT h_menu FROM help").size());
        assertEquals(List.of("LogFieldsIcon", "LogFieldsName", "LogFieldsOsnov", "LogFieldsThickness", "LogFieldsTime"),
                AppHarness.column("SELECT p_name FROM params WHERE p_name LIKE 'LogFields%' ORDER BY p_name"));

        // The permission request was already taken from the started-activity queue, so the next
        // entry is the handover to the main activity.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertTrue(AppHarness.shown(AppHarness.first(next)) instanceof StartFragment);
    }

    /** The system's "would it still prompt" answer, which Robolectric's SDK 35 leaves always no: yes for the microphone while again is set. */
    @Implements(Activity.class)
    public static class Prompts extends ShadowActivity {
        /**
         * Static, so it reaches whatever shadow instance Robolectric creates; it starts false, and
         * the test sets it before each result it feeds in.
         */
        static boolean again;

        @Implementation
        protected boolean shouldShowRequestPermissionRationale(String permission) {
            // Only RECORD_AUDIO can ever get a yes; every other permission reads as no longer
            // prompting.
            return again && Manifest.permission.RECORD_AUDIO.equals(permission);
        }
    }

    @Test
    @Config(shadows = Prompts.class)
    public void aPermissionDeniedForGoodIsNotAskedForAgainAndAgain() {
        java.util.Arrays.fill(PermissionHelper.permissionGranted, 0);
        PermissionsActivity launcher = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // The request made during setup, kept so that later requests can be told apart from it by
        // identity.
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        String[] asked = PermissionHelper.requiredPermissions;
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

        // Denied once: the system still prompts for the microphone, so it is asked for again.
        Prompts.again = true;
        launcher.onRequestPermissionsResult(1, asked, denied);
        ShadowActivity.PermissionsRequest askedAgain = shadowOf(launcher).getLastRequestedPermission();
        // A new request object shows the launcher asked again after the first denial.
        assertNotSame(request, askedAgain);

        // Denied for good: no prompt comes any more, and the screen stays without asking again.
        Prompts.again = false;
        launcher.onRequestPermissionsResult(1, asked, denied);
        assertSame(askedAgain, shadowOf(launcher).getLastRequestedPermission());
        // With no prompt left, the launcher neither asks again nor finishes, so the user stays on
        // it.
        assertFalse(launcher.isFinishing());
    }
}
