/*
 * Walks the start-up screens as a user would. Each test begins from a fresh install with the
 * static etalon list and the back-press time reset, writes the stored parameters that earlier
 * steps would leave, then opens FirstActivity and taps buttons, reading the shown fragment after
 * each step. exits catches System.exit through a temporary security manager, and a stored StartW
 * of "setup" makes a start open Settings directly. The assertions check the fragment shown, the
 * stored params, and the dialogs, intents and toasts that result.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brasavel.android.AppHarness;
import com.brasavel.android.FirstActivity;
import com.brasavel.android.Fragments.IzmerenieActivity;
import com.brasavel.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import app.calibration.Calibration;
import app.calibration.CalibrationStore;

/** J3 start screen, J4 detector menu, J5 licence gate and main menu, J6 settings, J13 help, back. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    CalibrationStore store;

    @Before
    public void firstStart() {
        AppHarness.install();
        store = new CalibrationStore(RuntimeEnvironment.getApplication());
        // Static state carried between tests: etalons loaded earlier would change where a start
        // leads, and a recorded back press would make the next first press count as a second one.
        Calibration.etalons = null;
        MainMenuFragment.lastBackPressTime = 0;
    }

    /** What "Accept" and "I have a detector" leave behind. */
    void detectorChosen() {
        // Policy accepted and a sensor recorded, so the next start skips the start screen.
        store.saveParam("privacy_policy", 0, "", true, 0.0);
        store.setHaveAnySensor(true);
    }

    void etalon(double micron) {
        // Inserts an active etalon numbered 1; in the unit test it is the first row of the etalon
        // list.
        CalibrationStore.db.execSQL("INSERT INTO etalons (nomber, qrcode, micron, active) VALUES (?, ?, ?, 1)", new Object[]{1, "", micron});
    }

    /** Runs the action; true when it called System.exit. */
    static boolean exits(Runnable action) {
        // A local exception type, so only the exit check lands in the catch below and any other
        // SecurityException still propagates.
        class Exit extends SecurityException { }
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every permission is allowed, so installing this manager and putting back the
            // previous one in finally do not throw.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new Exit(); }
        });
        try {
            action.run();
            return false;
        } catch (Exit e) {
            return true;
        } finally {
            // Restored on every path, so code after the action can exit normally again.
            System.setSecurityManager(previous);
        }
    }

    static void tap(Fragment fragment, int id) {
        // requireView throws when the fragment has no view, so tap only works on a fragment that
        // is already shown.
        fragment.requireView().findViewById(id).performClick();
    }

    @Test
    public void startScreenAsksForThePolicyAndRemembersTheDetector() {
        FirstActivity first = AppHarness.first();
        assertTrue(AppHarness.shown(first) instanceof StartFragment);
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        // Exit on the policy dialog calls System.exit and leaves the policy unaccepted.
        assertTrue(exits(() -> policy.findViewById(R.id.btn_exit).performClick()));
        assertFalse(store.getBooleanParam("privacy_policy"));

        // Because the policy was not accepted, a second start shows a new policy dialog.
        first = AppHarness.first();
        StartFragment start = (StartFragment) AppHarness.shown(first);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != policy && again.isShowing());
        again.findViewById(R.id.btn_confirm).performClick();
        assertFalse(again.isShowing());
        assertTrue(store.getBooleanParam("privacy_policy"));

        tap(start, R.id.btn_adresaMagazinov);
        // The shop button starts a VIEW intent, which the shadow records instead of launching it.
        Intent shop = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/product/thickness-gauge?from=apk", shop.getDataString());

        tap(start, R.id.btn_estDetektor);
        assertTrue(AppHarness.shown(first) instanceof HaveDetectorFragment);
        assertTrue(store.hasParam("HaveAnySensor"));

        // A later start goes straight to the detector menu with no new policy dialog, so the
        // latest dialog is still the accepted one.
        FirstActivity later = AppHarness.first();
        assertTrue(AppHarness.shown(later) instanceof HaveDetectorFragment);
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void detectorMenuOpensEtalonEntryAndPassesItsOriginOn() {
        detectorChosen();
        FirstActivity first = AppHarness.first();
        HaveDetectorFragment detector = (HaveDetectorFragment) AppHarness.shown(first);
        // Reached from the start screen, the detector menu has no origin and passes none on.
        assertNull(detector.origin);
        tap(detector, R.id.btn_ruchnoyVvodEtalonov);
        ManualEtalonFragment manual = (ManualEtalonFragment) AppHarness.shown(first);
        assertNull(manual.origin);
        tap(manual, R.id.btn_ruchnoyVvodEtalonov_gotovo);
        tap(AppHarness.shown(first), R.id.btn_vvedenieEtalonov);
        QrMenuFragment qrMenu = (QrMenuFragment) AppHarness.shown(first);
        assertNull(qrMenu.sref);
        tap(qrMenu, R.id.btn_QRMenu_nazad);
        // Cancel on the detector menu returns to the start screen and removes the sensor flag.
        tap(AppHarness.shown(first), R.id.btn_haveDetectorCancel);
        assertTrue(AppHarness.shown(first) instanceof StartFragment);
        assertFalse(store.hasParam("HaveAnySensor"));

        // From Settings, Etalons, Add: the origin goes on to the etalon entry and back again.
        store.saveParam("StartW", 0, "setup", false, 0.0);
        // With StartW set to setup, this start opens Settings.
        first = AppHarness.first();
        tap(AppHarness.shown(first), R.id.btn_etalon);
        tap(AppHarness.shown(first), R.id.btn_etaloni_add);
        assertEquals("FromEtalons", ((HaveDetectorFragment) AppHarness.shown(first)).origin);
        tap(AppHarness.shown(first), R.id.btn_vvedenieEtalonov);
        assertEquals("FromEtalons", ((QrMenuFragment) AppHarness.shown(first)).sref);
        tap(AppHarness.shown(first), R.id.btn_QRMenu_nazad);
        tap(AppHarness.shown(first), R.id.btn_ruchnoyVvodEtalonov);
        assertEquals("FromEtalons", ((ManualEtalonFragment) AppHarness.shown(first)).origin);
        tap(AppHarness.shown(first), R.id.btn_ruchnoyVvodEtalonov_gotovo);
        assertTrue(AppHarness.shown(first) instanceof SettingsFragment);
        tap(AppHarness.shown(first), R.id.btn_etalon);
        tap(AppHarness.shown(first), R.id.btn_etaloni_add);
        // Cancel with that origin returns to the etalon list rather than the start screen.
        tap(AppHarness.shown(first), R.id.btn_haveDetectorCancel);
        assertTrue(AppHarness.shown(first) instanceof EtalonsFragment);
        // The origin is read by its text: one made anew leads the same ways (done, back).
        first.pendingText = new String("FromEtalons");
        first.replaceFragment(new ManualEtalonFragment());
        tap(AppHarness.shown(first), R.id.btn_ruchnoyVvodEtalonov_gotovo);
        assertTrue(AppHarness.shown(first) instanceof SettingsFragment);
        first.pendingText = new String("FromEtalons");
        first.replaceFragment(new ManualEtalonFragment());
        AppHarness.shown(first);
        // Back from manual entry with the origin lands in Settings, as done does.
        first.onBackPressed();
        assertTrue(AppHarness.shown(first) instanceof SettingsFragment);
        first.pendingText = new String("FromEtalons");
        first.replaceFragment(new HaveDetectorFragment());
        AppHarness.shown(first);
        // Back from the detector menu with the origin returns to the etalon list.
        first.onBackPressed();
        assertTrue(AppHarness.shown(first) instanceof EtalonsFragment);

        // With etalons stored, the detector menu goes straight on to the licence gate.
        detectorChosen();
        etalon(100);
        // The stored etalon makes the start skip the detector menu and go on to the licence
        // screen.
        assertTrue(AppHarness.shown(AppHarness.first()) instanceof LicenseFragment);
    }

    @Test
    public void licenceGateOpensTheMainMenuOnlyWithAnActiveLicence() {
        detectorChosen();
        etalon(100);
        // With only an inactive licence stored, the start stays on the licence screen.
        AppHarness.license("Q1", "Basic", false);
        assertTrue(AppHarness.shown(AppHarness.first()) instanceof LicenseFragment);
        // Adding an active row is enough; the inactive row stays stored.
        AppHarness.license("Q2", "Basic", true);
        assertTrue(AppHarness.shown(AppHarness.first()) instanceof MainMenuFragment);
    }

    @Test
    public void mainMenuOpensItsScreensAndASecondPressWithinTwoSecondsExits() {
        detectorChosen();
        etalon(100);
        AppHarness.license("Q1", "Basic", true);
        FirstActivity first = AppHarness.first();
        tap(AppHarness.shown(first), R.id.btn_help);
        assertTrue(AppHarness.shown(first) instanceof HelpFragment);
        tap(AppHarness.shown(first), R.id.btn_help_back);
        tap(AppHarness.shown(first), R.id.btn_moiIzmereniya);
        assertTrue(AppHarness.shown(first) instanceof MeasurementListFragment);

        first = AppHarness.first();
        MainMenuFragment menu = (MainMenuFragment) AppHarness.shown(first);
        // The exit button's first press only shows the press-again toast and records the time.
        assertFalse(exits(() -> tap(menu, R.id.btn_vixod)));
        assertEquals("Нажмите ещё раз для выхода", ShadowToast.getTextOfLatestToast());
        MainMenuFragment.lastBackPressTime -= 2500; // 2.5 s pass (the menu reads the wall clock)
        // 2.5 s is past the 2 s window, so this back press counts as a first press and records a
        // new time.
        assertFalse(exits(first::onBackPressed));
        // A menu made anew (settings and back) still takes the next press within 2 s as the second.
        tap(menu, R.id.btn_nastroyki);
        assertTrue(AppHarness.shown(first) instanceof SettingsFragment);
        tap(AppHarness.shown(first), R.id.btn_settings_back);
        assertTrue(AppHarness.shown(first) instanceof MainMenuFragment);
        // The press time is a static field, so the new menu sees the back press made before
        // Settings opened, still within 2 s, and exits.
        assertTrue(exits(first::onBackPressed));

        // Measuring opens as a separate activity, and FirstActivity finishes.
        tap(AppHarness.shown(first), R.id.btn_izmerenie);
        assertTrue(first.isFinishing());
        assertEquals(IzmerenieActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsReachTheirScreensAndShowTheVersion() {
        store.saveParam("StartW", 0, "setup", false, 0.0);
        FirstActivity first = AppHarness.first();
        SettingsFragment settings = (SettingsFragment) AppHarness.shown(first);
        tap(settings, R.id.btn_versiaPO);
        // The version dialog is the latest dialog after the tap.
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.text_version);
        assertEquals("Версия: 1 ( 1.996 )", version.getText().toString());
        tap(settings, R.id.btn_etalon);
        assertTrue(AppHarness.shown(first) instanceof EtalonsFragment);
        tap(AppHarness.shown(first), R.id.btn_etaloni_gotovo);
        tap(AppHarness.shown(first), R.id.btn_licence);
        assertTrue(AppHarness.shown(first) instanceof LicenseFragment);
        // Back from the licence screen opened in Settings returns to Settings; back again leads to
        // a screen with a settings button.
        first.onBackPressed();
        assertTrue(AppHarness.shown(first) instanceof SettingsFragment);
        first.onBackPressed();
        tap(AppHarness.shown(first), R.id.btn_nastroyki);
        tap(AppHarness.shown(first), R.id.btn_kalibrovka);
        assertTrue(AppHarness.shown(first) instanceof CalibrationFragment);
    }

    @Test
    public void chosenUnitIsStoredAndUsedForShownValues() {
        etalon(1000);
        store.saveParam("StartW", 0, "setup", false, 0.0);
        FirstActivity first = AppHarness.first();
        SettingsFragment settings = (SettingsFragment) AppHarness.shown(first);
        assertEquals("мкм", settings.unitSpinner.getSelectedItem());
        // Selecting item 1 stores EdIzmer as 1 once the looper runs, which shown does.
        settings.unitSpinner.setSelection(1);
        AppHarness.shown(first);
        assertEquals(1, (int) store.getIntParam("EdIzmer"));
        tap(settings, R.id.btn_etalon);
        ListView rows = AppHarness.shown(first).requireView().findViewById(R.id.listview_etaloni);
        // The 1000 µm etalon is shown in the chosen unit: 1000 / 1000 = 1.0.
        assertEquals("1.0 мм", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_item_etalon)).getText().toString());

        // A later start restores the unit.
        store.saveParam("StartW", 0, "setup", false, 0.0);
        // The restarted Settings selects the stored unit again, and the etalon list's own
        // formatting uses it too.
        settings = (SettingsFragment) AppHarness.shown(AppHarness.first());
        assertEquals("мм", settings.unitSpinner.getSelectedItem());
        assertEquals("1.0 мм", Calibration.etalons.formatValue(0));
    }

    @Test
    public void helpListsTheTopicsAndShowsTheChosenText() {
        detectorChosen();
        etalon(100);
        AppHarness.license("Q1", "Basic", true);
        FirstActivity first = AppHarness.first();
        tap(AppHarness.shown(first), R.id.btn_help);
        ListView topics = AppHarness.shown(first).requireView().findViewById(R.id.listview_help);
        // Two topics, so the second row is also the last.
        assertEquals(2, topics.getChildCount());
        TextView second = topics.getChildAt(1).findViewById(R.id.txt_item_help);
        assertEquals("Частые вопросы", second.getText().toString());
        second.performClick();
        Fragment info = AppHarness.shown(first);
        assertEquals("Сколько можно?\n     Сколько нужно!\nА надо?\n     Канэшна!",
                ((TextView) info.requireView().findViewById(R.id.txt_helpInfo)).getText().toString());
        first.onBackPressed();
        assertTrue(AppHarness.shown(first) instanceof HelpFragment);
        // Back from the help text returns to the topic list, and back again returns to the main
        // menu.
        first.onBackPressed();
        assertTrue(AppHarness.shown(first) instanceof MainMenuFragment);
    }

    @Test
    public void backOnEachScreenReturnsWhereItCameFrom() {
        store.saveParam("privacy_policy", 0, "", true, 0.0);
        FirstActivity first = AppHarness.first();
        tap(AppHarness.shown(first), R.id.btn_estDetektor);
        tap(AppHarness.shown(first), R.id.btn_vvedenieEtalonov);
        assertTrue(AppHarness.shown(first) instanceof QrMenuFragment);
        first.onBackPressed();
        assertTrue(AppHarness.shown(first) instanceof HaveDetectorFragment);
        tap(AppHarness.shown(first), R.id.btn_ruchnoyVvodEtalonov);
        assertTrue(AppHarness.shown(first) instanceof ManualEtalonFragment);
        first.onBackPressed();
        assertTrue(AppHarness.shown(first) instanceof HaveDetectorFragment);
        first.onBackPressed();
        assertTrue(AppHarness.shown(first) instanceof StartFragment);
        // Back from the detector menu also clears the sensor flag, as Cancel does.
        assertFalse(store.hasParam("HaveAnySensor"));
        // The start screen has no back of its own: the activity's default back closes it.
        first.onBackPressed();
        assertTrue(first.isFinishing());
    }
}
