/*
 * Exercises the licence screen and LicenseManager on an installed database, with AppHarness
 * supplying the server, the activity and the licence rows. Two helpers prepare state: licenses
 * opens LicenseFragment in a FirstActivity and returns it, and limit writes one l_data row tied to
 * a licence by qrcode. The tests check three things: the server's refusal of a typed code or of an
 * activation leaves the license table unchanged, an administrator's delete removes the tapped
 * licence together with its limits, and the limits of active licences are merged.
 */
package com.brasavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.calibration.CalibrationStore;
import app.calibration.PermissionHelper;
import app.calibration2.LicenseManager;
import app.screens.EnterQrFragment;
import app.screens.LicenseFragment;
import app.screens.QrMenuFragment;
import stubs.server.StubServer;

/** J7: the licence list, a typed code (checklicense), activation (activatelicense), the admin's delete. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    static LicenseFragment licenses(FirstActivity activity) {
        activity.replaceFragment(new LicenseFragment());
        // The fragment is read back through AppHarness.shown rather than taken from the new
        // instance, so the cast fails if the replacement did not take.
        return (LicenseFragment) AppHarness.shown(activity);
    }

    static void limit(String qrcode, String name, double count, boolean flag) {
        ContentValues values = new ContentValues();
        values.put("qrcode", qrcode);
        values.put("lls_name", name);
        values.put("l_count", count);
        // The boolean goes in through ContentValues, and SQLite keeps it as the integer 1 or 0.
        values.put("l_boolean", flag);
        CalibrationStore.db.insert("l_data", null, values);
    }

    @Test
    public void typedCodeIsRefusedAndStoresNothing() {
        AppHarness.install();
        StubServer server = AppHarness.server();
        FirstActivity activity = AppHarness.first();
        licenses(activity).getView().findViewById(R.id.btn_licenzii_dobavit).performClick();
        QrMenuFragment menu = (QrMenuFragment) AppHarness.shown(activity);
        menu.getView().findViewById(R.id.btn_vvestiVruchnuyu).performClick();
        // Moves the paused main looper on by 100 ms, so work the tap posted has run before the
        // shown fragment is cast to EnterQrFragment.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        EnterQrFragment enter = (EnterQrFragment) AppHarness.shown(activity);
        ((EditText) enter.getView().findViewById(R.id.editText_enterQR)).setText("KT3547");
        enter.getView().findViewById(R.id.btn_enterQR_ok).performClick();

        // Index 1: the code check is the second message the server got in this test, behind an
        // earlier one.
        assertEquals("checklicense", server.received.get(1).optString("ask"));
        String error = "this licence server stand-in confirms no licence (code KT3547)";
        // The toast joins the app's licence error and the server's error text with a newline; the
        // code typed, KT3547, appears in the server's text.
        assertEquals(activity.getString(R.string.err_license_1) + "\n" + error, ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), AppHarness.column("SELECT qrcode FROM license"));
        LicenseFragment list = (LicenseFragment) AppHarness.shown(activity);
        // The list stays empty, matching the empty license table.
        assertEquals(0, list.listView.getAdapter().getCount());
    }

    @Test
    public void activationIsRefusedAndTheAdminDeletesTheRowTapped() {
        AppHarness.install();
        AppHarness.server();
        AppHarness.license("ADM1", "Administrator", true);
        AppHarness.license("K1", "Standard", false);
        AppHarness.license("K2", "Pro", false);
        limit("K1", "range max", 500, false);
        limit("K2", "range max", 900, false);
        FirstActivity activity = AppHarness.first();
        ListView list = licenses(activity).listView;
        // Position 1 is K1, the second licence written, drawn with its name and the not-activated
        // marker.
        View row = list.getAdapter().getView(1, null, list);
        TextView label = row.findViewById(R.id.textView_licenzii);
        assertEquals("Standard(" + activity.getString(R.string.not_activated) + ")", label.getText().toString());

        label.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirmation posted on the main looper, so the activation answer has
        // arrived before the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.err_license_was_not_activated) + "\nthis licence server stand-in confirms no licence (code K1)",
                ShadowToast.getTextOfLatestToast());
        // The active column is still 0: a refused activation writes nothing.
        assertEquals(List.of("0"), AppHarness.column("SELECT active FROM license WHERE qrcode = 'K1'"));

        // The row view drawn for K1 is recycled for K2 (position 2); its delete button deletes K2.
        list.getAdapter().getView(2, row, list).findViewById(R.id.btn_license_cancel).performClick();
        // K2 is gone, so the button acted on the position its recycled view was last bound to, not
        // on K1, the row it was first drawn for.
        assertEquals(List.of("ADM1", "K1"), AppHarness.column("SELECT qrcode FROM license ORDER BY qrcode"));
        // K2's limit row went with it, and K1's stays.
        assertEquals(List.of("K1"), AppHarness.column("SELECT qrcode FROM l_data"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void activeLicencesMergeTheirLimits() {
        AppHarness.install();
        AppHarness.license("A", "Fe", true);
        AppHarness.license("B", "Fe plus", true);
        AppHarness.license("C", "Al", false);
        limit("A", "al", 0, false);
        limit("A", "range max", 100, false);
        limit("A", "range min", 5, false);
        limit("B", "al", 0, false);
        limit("B", "range max", 150, false);
        limit("B", "range min", 2, false);
        limit("C", "al", 0, true);
        limit("C", "range max", 2000, false);
        // load rebuilds the static LicenseManager.combinedLimits from the database. Only active
        // licences count, so C's al flag of true is ignored while C is inactive.
        PermissionHelper.licenseStore.load(AppHarness.first());
        LicenseManager.LicenseLimits merged = LicenseManager.combinedLimits;
        assertFalse(merged.isAlEnabled());
        // Each limit name appears once, however many licences carry it.
        assertEquals(List.of("al", "range max", "range min"), merged.names);
        // Worked example: range max takes the larger of A's 100 and B's 150, range min the smaller
        // of A's 5 and B's 2, and al stays 0.
        assertEquals(List.of(0.0, 150.0, 2.0), merged.values);

        // Activating C brings in its al flag and its 2000 range max. Range min keeps B's 2, since
        // C has no range min.
        CalibrationStore.db.execSQL("UPDATE license SET active = 1 WHERE qrcode = 'C'");
        PermissionHelper.licenseStore.load(AppHarness.first());
        assertTrue(LicenseManager.combinedLimits.isAlEnabled());
        assertEquals(List.of(0.0, 2000.0, 2.0), LicenseManager.combinedLimits.values);
    }
}
