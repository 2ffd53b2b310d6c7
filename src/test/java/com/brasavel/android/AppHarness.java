/*
 * Helpers that stand in for a user's earlier steps and for shared setup. install runs the launcher
 * once with its permissions granted. first and shown start FirstActivity and read its current
 * fragment after draining the main looper. license and column write to and read from the database
 * through CalibrationStore.db, so install must run before them. server starts a local StubServer
 * once and points the client's server list at it.
 */
package com.brasavel.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.calibration.CalibrationClient;
import app.calibration.CalibrationStore;
import app.calibration.PermissionHelper;
import app.calibration2.ParallelLists;
import stubs.server.StubServer;

/** What a user's earlier steps leave behind, for tests that start further in. */
public final class AppHarness {

    /** A first start: the launcher with its permissions granted builds and seeds the database. */
    public static void install() {
        PermissionsActivity launcher = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        shadowOf(launcher.getApplication()).grantPermissions(PermissionHelper.requiredPermissions);
        // The new int array holds only zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // required permission reads as granted.
        launcher.onRequestPermissionsResult(1, PermissionHelper.requiredPermissions, new int[PermissionHelper.requiredPermissions.length]);
    }

    /** A licence row as LicenseManager.save writes it; the licence check itself stays in force. */
    public static void license(String qrcode, String name, boolean active) {
        ContentValues values = new ContentValues();
        values.put("qrcode", qrcode);
        values.put("name", name);
        values.put("active", active);
        CalibrationStore.db.insert("license", null, values);
    }

    /** The first column of a query's rows, as text. */
    public static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor even when a read throws.
        try (Cursor cursor = CalibrationStore.db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    public static FirstActivity first(Intent intent) {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class, intent).setup().get();
        // Runs the work posted during setup, so the first fragment is attached before the caller
        // looks for it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static FirstActivity first() {
        return first(new Intent());
    }

    public static Fragment shown(FirstActivity activity) {
        // Commits pending fragment transactions before the lookup, so the fragment returned is the
        // one left by the last tap.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_containerFirst);
    }

    static StubServer server;
    static int port;

    /** The server stand-in on a loopback port (started once, then shared), with the app's server list pointed at it. */
    public static StubServer server() {
        try {
            // Port 0 lets the system choose a free port; the server and its port are then kept for
            // the rest of the process.
            if (server == null) port = (server = new StubServer()).start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Requests received in earlier tests are dropped on every call; the stored list is left as
        // it is.
        server.received.clear();
        CalibrationClient.serverList = new ParallelLists(new String[] {"http://127.0.0.1:" + port + "/"}, new Boolean[] {false});
        return server;
    }
}
