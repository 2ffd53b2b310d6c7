/*
 * Tests the QR scanner screen and the screens that use its result, feeding camera preview frames
 * through Robolectric's ShadowCamera. frame draws a QR code into an NV21 buffer, and scanner
 * builds QR_CodeActivity and emits the surface change its preview waits for. scan goes from a
 * fragment's scan button through the scanner and hands the result back to FirstActivity. The
 * class-wide SurfaceViewWithSurface shadow gives every SurfaceView a holder with a surface, and
 * NoCamera, used by one test, makes opening the camera throw. The tests that fetch etalons first
 * clear the static Calibration.etalons.
 */
package com.brasavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.calibration.Calibration;
import app.screens.EtalonsFragment;
import app.screens.LicenseFragment;
import app.screens.QrMenuFragment;
import app.screens.SettingsFragment;
import stubs.server.StubServer;

/** J9: QR_CodeActivity scans camera preview frames (a QR code the test drew); QrMenuFragment takes the scanned code on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QrScanTest.SurfaceViewWithSurface.class)
public class QrScanTest {

    /** The host's display: Robolectric's SurfaceView holder has no surface (null), a device's always has one. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, kept in a field so a test can reach it through
         * Shadow.extract and emit callbacks on it.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // Created once per holder, so every getSurface call returns the same Surface.
            final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A 640×480 NV21 preview frame (the camera's default) with the QR code of text drawn in it, or a blank one. */
    static byte[] frame(String text) throws WriterException {
        // NV21 is a full-size luminance plane followed by chroma at half size: 640 × 480 × 3 / 2 =
        // 460800 bytes. Filling every byte with one value gives a uniform background.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xD0);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++)
                    if (code.get(x, y)) frame[(y + 90) * 640 + x + 170] = 0x20;
        }
        return frame;
    }

    /** The scanner screen once the system has given its preview a surface. */
    static QR_CodeActivity scanner(Intent intent) {
        return scanner(Robolectric.buildActivity(QR_CodeActivity.class, intent));
    }

    static QR_CodeActivity scanner(ActivityController<QR_CodeActivity> screen) {
        QR_CodeActivity activity = screen.setup().get();
        ((SurfaceViewWithSurface) Shadow.extract(activity.cameraPreview)).holder.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 640);
        return activity;
    }

    @Test
    public void scannedCodeComesBackAsQrCode() throws WriterException {
        AppHarness.install();
        QR_CodeActivity activity = scanner(new Intent().putExtra("ResultOnly", true));
        // With ResultOnly the rescan button is hidden, because one scan ends the screen.
        assertEquals(View.GONE, activity.scanButton.getVisibility());
        // One frame is enough: decoding the code finishes the activity.
        shadowOf(activity.camera).invokePreviewCallback(frame("ET3579"));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The decoded text comes back under the QrCode extra.
        assertEquals("ET3579", shadowOf(activity).getResultIntent().getStringExtra("QrCode"));
    }

    @Test
    public void withoutResultOnlyTheTextIsShownAndTheButtonRescans() throws WriterException {
        AppHarness.install();
        ActivityController<QR_CodeActivity> screen = Robolectric.buildActivity(QR_CodeActivity.class, new Intent());
        QR_CodeActivity activity = scanner(screen);
        ShadowCamera camera = shadowOf(activity.camera);
        String hint = activity.scanText.getText().toString();

        camera.invokePreviewCallback(frame(null)); // no code: the preview runs on
        assertEquals(hint, activity.scanText.getText().toString());
        assertTrue(camera.isPreviewing());
        camera.invokePreviewCallback(frame("Hello 42"));
        assertEquals("barcode result Hello 42", activity.scanText.getText().toString());
        // A decoded code stops the preview and leaves its text on screen, without finishing the
        // activity.
        assertFalse(camera.isPreviewing());
        assertFalse(activity.isFinishing());

        // The button restarts the preview and resets the text to the scanning message.
        activity.scanButton.performClick();
        assertEquals("Scanning...", activity.scanText.getText().toString());
        assertTrue(camera.isPreviewing());
        camera.invokePreviewCallback(frame("again"));
        assertEquals("barcode result again", activity.scanText.getText().toString());

        screen.pause();
        // Pausing releases the camera and clears the field, so the old ShadowCamera cannot be
        // reused.
        assertTrue(camera.isReleased());
        assertNull(activity.camera);
        screen.resume(); // back on the screen: a camera again, previewing
        // Resuming opens a new camera, so its shadow is fetched again.
        camera = shadowOf(activity.camera);
        assertTrue(camera.isPreviewing());
        camera.invokePreviewCallback(frame("back"));
        assertEquals("barcode result back", activity.scanText.getText().toString());
    }

    /** A phone whose camera can't be had: another app holds it, or it isn't allowed. */
    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Makes every Camera.open throw, the way the platform does when it cannot connect to
            // the camera service.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void withoutACameraTheScannerClosesWithNoResult() {
        AppHarness.install();
        // Only create is run, and the failed camera open already finishes the scanner within it.
        QR_CodeActivity activity = Robolectric.buildActivity(QR_CodeActivity.class, new Intent().putExtra("ResultOnly", true)).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Taps "scan" on QrMenuFragment (a ping first), shows the scanner it starts a frame of text (none: a blank one, then back) and hands its answer back. */
    static Fragment scan(FirstActivity first, String text) throws WriterException {
        AppHarness.shown(first).getView().findViewById(R.id.btn_skanirovatKameroy).performClick();
        // Moves the looper on 100 ms, so the work the tap posts, the server ping among it, has run
        // before the started intent is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ShadowActivity.IntentForResult started = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(QR_CodeActivity.class.getName(), started.intent.getComponent().getClassName());
        QR_CodeActivity activity = scanner(started.intent);
        shadowOf(activity.camera).invokePreviewCallback(frame(text));
        // A blank frame decodes nothing, so pressing back leaves the scanner with the result it
        // sets on backing out.
        if (text == null) activity.onBackPressed();
        // The scanner's result code and data are handed to FirstActivity explicitly through
        // receiveResult, the way the system returns an activity result.
        shadowOf(first).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return AppHarness.shown(first);
    }

    @Test
    public void scanFromSettingsAddsTheEtalonsAndReturnsToSettings() throws WriterException {
        AppHarness.install();
        // Static, so it is cleared to keep etalons from an earlier test from carrying over.
        Calibration.etalons = null;
        StubServer server = AppHarness.server();
        FirstActivity first = AppHarness.first();
        first.replaceFragment(new SettingsFragment());
        // The route goes from settings to the etalon list, then to its add button and its entry
        // menu.
        AppHarness.shown(first).getView().findViewById(R.id.btn_etalon).performClick();
        AppHarness.shown(first).getView().findViewById(R.id.btn_etaloni_add).performClick();
        AppHarness.shown(first).getView().findViewById(R.id.btn_vvedenieEtalonov).performClick();

        EtalonsFragment etalons = (EtalonsFragment) scan(first, "ET4793");
        // Index 1 follows the tap's ping at index 0.
        assertEquals("ET4793", server.received.get(1).optString("etalonsqrcode"));
        assertEquals(List.of("ET4793 11 24.5", "ET4793 12 151.0"),
                AppHarness.column("SELECT qrcode || ' ' || nomber || ' ' || micron FROM etalons ORDER BY e_id"));
        assertEquals(2, etalons.listView.getAdapter().getCount());
        etalons.getView().findViewById(R.id.btn_etaloni_gotovo).performClick();
        // The done button leads back to settings.
        assertTrue(AppHarness.shown(first) instanceof SettingsFragment);
    }

    @Test
    public void scannedTextIsFilteredAndLicencesAreCheckedByTheServer() throws WriterException {
        AppHarness.install();
        Calibration.etalons = null;
        StubServer server = AppHarness.server();
        FirstActivity first = AppHarness.first();
        first.replaceFragment(new QrMenuFragment());

        // Only the characters a code is made of are kept: none here, so nothing is asked.
        assertTrue(scan(first, " 01-26 8 IOUZ ") instanceof QrMenuFragment);
        assertEquals(first.getString(R.string.err_detect_qr_code) + "\n" + first.getString(R.string.try_scan_again), ShadowToast.getTextOfLatestToast());
        // Only the first tap's ping reached the server, so nothing was asked for the filtered-out
        // code.
        assertEquals(1, server.received.size());
        assertTrue(scan(first, "e-T 4.7/9_3\n") instanceof QrMenuFragment);
        // Worked example: "e-T 4.7/9_3\n" keeps e, T, 4, 7, 9 and 3 and drops the dash, the space,
        // the dot, the slash, the underscore and the newline, which gives eT4793 with its case
        // kept. Index 2 follows the two taps' pings at indexes 0 and 1.
        assertEquals("eT4793", server.received.get(2).optString("etalonsqrcode"));

        // No data back (nothing found, the user left the scanner): the "report the failed recognition?" dialog.
        first.replaceFragment(new QrMenuFragment());
        assertTrue(scan(first, null) instanceof QrMenuFragment);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(first.getString(R.string.ask_send_developers), shadowOf(dialog).getMessage().toString());
        // Confirms sending the report; the looper then runs what the confirmation posted, before
        // the toast is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(first.getString(R.string.you_make_try_choice), ShadowToast.getTextOfLatestToast());

        // From the licence list: the scanned code is a licence, which the server refuses.
        first.replaceFragment(new LicenseFragment());
        AppHarness.shown(first).getView().findViewById(R.id.btn_licenzii_dobavit).performClick();
        // Coming from the licence list's add button, the scanned code goes to the licence check,
        // and the licence list is shown again afterwards.
        assertTrue(scan(first, "KT-3547") instanceof LicenseFragment);
        assertEquals("checklicense", server.received.get(server.received.size() - 1).optString("ask"));
        // The dash is filtered out, so KT-3547 reaches the server as KT3547.
        assertEquals(first.getString(R.string.err_license_1) + "\nthis licence server stand-in confirms no licence (code KT3547)",
                ShadowToast.getTextOfLatestToast());
        // A refused licence writes no row.
        assertEquals(List.of(), AppHarness.column("SELECT qrcode FROM license"));
    }
}
