/*
 * Robolectric tests of IzmerenieActivity with Detector.Speaker registered as a shadow, driven by
 * the Measuring helpers: open, calibrate, ready, measure, until, run and close. A test sets a
 * licence, plugs in and calibrates a Detector where it needs readings, opens the screen, and uses
 * until to wait for text or icons that change asynchronously. Unsaved readings sit in m_hist with
 * lh_id 0, and saving gives them the id of a new l_hist row. The log and graph tabs are always the
 * pager adapter's last two fragments. The @After close runs even when an assertion fails, so the
 * open screen is shut down before the next test.
 */
package com.brasavel.android;

import static com.brasavel.android.Measuring.icon;
import static com.brasavel.android.Measuring.measure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import app.screens.AdminFragment;
import app.screens.GraphFragment;
import app.screens.MeasurementLogFragment;
import com.brasavel.android.Fragments.IzmerenieActivity;
import stubs.detector.Detector;

/** J10: the measuring screen as the main menu opens it, with the detector stand-in on the jack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Detector.Speaker.class)
public class IzmerenieActivityTest {
    /**
     * Set before every test.
     */
    Application app;
    /**
     * Set only by tests that plug a detector in.
     */
    Detector detector;
    /**
     * Null until a test opens the screen; leave checks it before closing.
     */
    IzmerenieActivity activity;

    @Before
    public void installed() {
        app = RuntimeEnvironment.getApplication();
        AppHarness.install();
    }

    @After
    public void leave() {
        // Tests that close and reopen reassign activity, so only the screen opened last is closed
        // here.
        if (activity != null) Measuring.close(activity);
    }

    /**
     * The licence comes first, then the plugged detector that calibrate reads from.
     */
    void calibrated(String licence) {
        AppHarness.license("L-1", licence, true);
        detector = Detector.plugIn(app);
        Measuring.calibrate(app, detector);
    }

    /**
     * Fails with the text itself as the message when the unit is not microns; otherwise strips the
     * four characters " мкм" and parses, e.g. "123.4 мкм" gives 123.4.
     */
    static double microns(String text) {
        assertTrue(text, text.endsWith(" мкм"));
        return Double.parseDouble(text.substring(0, text.length() - 4));
    }

    /** A reading an earlier session logged and left unsaved, inserted as the screen inserts it. */
    void leftover(double density, String base, int part, int name) {
        // The part number goes to img and the part name's text to h_text; min 2600 below max 3000
        // and an empty termalData match the live row checked in
        // eachLockedReadingIsLoggedOnceWithItsPart.
        CalibrationStore.db.execSQL("INSERT INTO m_hist (lh_id, mh_time, mh_density, mh_osnov, h_text, img, min, max, termalData)"
                + " VALUES (0, '10:00:00', ?, ?, ?, ?, 2600, 3000, '')", new Object[]{density, base, app.getString(name), part});
    }

    MeasurementLogFragment logTab() {
        // Counting back from the end finds the log whatever tabs precede it, including the admin
        // tab an Administrator licence adds in front.
        return (MeasurementLogFragment) IzmerenieActivity.pagerAdapter.fragments.get(IzmerenieActivity.pagerAdapter.getCount() - 1);
    }

    GraphFragment graphTab() {
        // Second to last, for the same reason as logTab.
        return (GraphFragment) IzmerenieActivity.pagerAdapter.fragments.get(IzmerenieActivity.pagerAdapter.getCount() - 2);
    }

    View row(int position) {
        MeasurementLogFragment log = logTab();
        // A fresh row view from the log adapter, reflecting its current items.
        return log.listView.getAdapter().getView(position, null, log.listView);
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int image(ImageView view) {
        // Compares images by the resource id the drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void plateReadsItsThicknessInMicronsWithItsBase() {
        calibrated("Мастер");
        // With this l_data row for L-1, readings report their base ("Fe", "Al"); without it, as in
        // eachLockedReadingIsLoggedOnceWithItsPart, the base text stays empty.
        CalibrationStore.db.execSQL("INSERT INTO l_data (qrcode, lls_name, l_count, l_boolean) VALUES ('L-1', 'al', 0, 1)");
        activity = Measuring.open();

        // Before ready, the value shows the starting text and the button the in-progress icon.
        Measuring.until("the start", () -> activity.valueText.getText().toString().equals(app.getString(R.string.starting)));
        assertEquals(R.drawable.ic_izmerenie_in_progress, icon(activity.readyButton));
        Measuring.ready(activity);

        String[] thin = measure(activity, detector, Detector.FE, 123);
        String[] thick = measure(activity, detector, Detector.AL, 347);
        assertEquals("Fe", thin[1]);
        assertEquals("Al", thick[1]);
        // Each reading must fall within 10 µm of the thickness the detector was set to.
        assertEquals(123, microns(thin[0]), 10);
        assertEquals(347, microns(thick[0]), 10);
        assertTrue(microns(thin[0]) < microns(thick[0]));
    }

    @Test
    public void statusIconTellsWhatIsMissing() {
        AppHarness.license("L-1", "Мастер", true);
        detector = Detector.plugIn(app);
        // Unplugged and uncalibrated, the icon shows the missing calibration rather than the
        // missing detector.
        detector.unplug();
        activity = Measuring.open();
        Measuring.until("no calibration", () -> icon(activity.readyButton) == R.drawable.ic_izmerenie_no_calibr);
        // Closed here because activity is reassigned below, and leave closes only the last one.
        Measuring.close(activity);

        detector.plug();
        // Calibrating needs the detector plugged, so it is plugged, calibrated, then unplugged
        // again.
        Measuring.calibrate(app, detector);
        detector.unplug();
        activity = Measuring.open();
        Measuring.until("no detector", () -> icon(activity.readyButton) == R.drawable.ic_izmerenie_no_datchik);
        // With no detector, the value reads zero; plugging it back returns the screen to the
        // starting text.
        assertEquals("0.0 мкм", activity.valueText.getText().toString());
        detector.plug();
        Measuring.until("the start", () -> activity.valueText.getText().toString().equals(app.getString(R.string.starting)));
    }

    @Test
    public void unitChosenInSettingsShowsEverywhere() {
        AppHarness.license("L-1", "Мастер", true);
        // Unit 1 shows millimetres, so the empty value reads "0.0 мм" and the 250 µm leftover
        // "0.25 мм".
        new CalibrationStore(app).saveParam("EdIzmer", 1, "", false, 0.0);
        leftover(250, "Fe", 11, R.string.kapot);
        activity = Measuring.open();
        Measuring.until("the unit", () -> activity.valueText.getText().toString().equals("0.0 мм"));
        assertEquals("0.25 мм", text(row(0), R.id.txt_izmerenieEditLog_density));
    }

    @Test
    public void tapsOnTheCarPicturesChooseThePart() {
        AppHarness.license("L-1", "Мастер", true);
        activity = Measuring.open();
        // With no part tapped, the custom element image is shown.
        assertEquals(R.drawable.ic_w_custom_element, image(activity.selectedPartImage));

        activity.findViewById(R.id.btn_kapot).performClick();
        assertEquals(R.drawable.ic_w_kapot, image(activity.selectedPartImage));
        assertEquals(R.drawable.ic_kapot, icon(activity.frontContainer));
        assertEquals(app.getString(R.string.kapot), SpectrumMonitor.currentLog.selectedItemName);

        // Each rotate press comes before the part button of that view is clicked.
        activity.rotateFrontButton.performClick();
        activity.findViewById(R.id.btn_back_bagazhnik).performClick();
        assertEquals(R.drawable.ic_w_bagazhnik, image(activity.selectedPartImage));
        activity.rotateSideButton.performClick();
        activity.findViewById(R.id.btn_side_dver_zad_levi).performClick();
        assertEquals(R.drawable.ic_w_back_left_door, image(activity.selectedPartImage));
        assertEquals(R.drawable.ic_side_back_left_door, icon(activity.sideContainer));

        // The edit button returns both image and selected name to the custom element.
        activity.editButton.performClick();
        assertEquals(R.drawable.ic_w_custom_element, image(activity.selectedPartImage));
        assertEquals(app.getString(R.string.custom_element), SpectrumMonitor.currentLog.selectedItemName);
    }

    @Test
    public void eachLockedReadingIsLoggedOnceWithItsPart() {
        calibrated("Мастер");
        activity = Measuring.open();
        activity.findViewById(R.id.btn_kapot).performClick();
        Measuring.ready(activity);
        // The save button stays hidden until a reading is logged.
        assertEquals(View.INVISIBLE, activity.saveButton.getVisibility());

        String[] shown = measure(activity, detector, Detector.FE, 200);
        // Without an l_data row the base text is empty, though m_hist still records Fe.
        assertEquals("", shown[1]);
        // One row with lh_id 0, part 11, min below max, empty termalData and a density equal to
        // the shown value parsed back, so the table holds exactly what was displayed.
        assertEquals(List.of("0|Fe|" + app.getString(R.string.kapot) + "|11|1||" + microns(shown[0])),
                AppHarness.column("SELECT lh_id || '|' || mh_osnov || '|' || h_text || '|' || img || '|' || (min < max) || '|' || termalData || '|' || mh_density FROM m_hist"));
        assertEquals(View.VISIBLE, activity.saveButton.getVisibility());
        assertEquals(shown[0], text(row(0), R.id.txt_izmerenieEditLog_density));
        assertEquals(app.getString(R.string.kapot), text(row(0), R.id.txt_izmerenieEditLog_partName));
        GraphFragment graph = graphTab();
        assertEquals(1, graph.data.size());
        assertEquals(11, (int) graph.data.get(0).position);
        // The graph shows its maximum rounded to whole microns.
        assertEquals(String.valueOf(Math.round(microns(shown[0]))), graph.maxValueView.getText().toString());
    }

    @Test
    public void savingMovesTheLogUnderItsName() {
        calibrated("Мастер");
        activity = Measuring.open();
        Measuring.ready(activity);
        measure(activity, detector, Detector.FE, 200);

        activity.saveButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.sname);
        // The name is prefilled with today's date and "_", so appending gives the name that is
        // saved.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date()) + "_", name.getText().toString());
        name.append("капот");
        ((EditText) dialog.findViewById(R.id.notes)).setText("после ремонта");
        dialog.findViewById(R.id.btn_save).performClick();

        assertFalse(dialog.isShowing());
        List<String> saved = AppHarness.column("SELECT lh_id || '|' || lh_name || '|' || lh_comment FROM l_hist");
        assertEquals(1, saved.size());
        assertTrue(saved.get(0), saved.get(0).endsWith("_капот|после ремонта"));
        // The readings now carry the l_hist id, so none are left unsaved: log and graph empty and
        // the save button hides.
        assertEquals(List.of(saved.get(0).split("\\|")[0]), AppHarness.column("SELECT lh_id FROM m_hist"));
        assertEquals(0, logTab().items.size());
        assertEquals(0, graphTab().data.size());
        assertEquals(View.INVISIBLE, activity.saveButton.getVisibility());
    }

    @Test
    public void logTabShowsDetailsDeletesAndKeepsItsColumns() {
        AppHarness.license("L-1", "Мастер", true);
        leftover(150, "Fe", 11, R.string.kapot);
        leftover(300, "Al", 8, R.string.front_bamper);
        activity = Measuring.open();

        // Rows follow insertion order, so row 1 is the bumper reading.
        row(1).findViewById(R.id.txt_izmerenieEditLog_density).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.front_bamper), ((TextView) details.findViewById(R.id.log_element_name)).getText().toString());
        assertEquals(R.drawable.ic_front_bamper, image(details.findViewById(R.id.img_carWithSelectedPart)));
        details.findViewById(R.id.btn_popupNazad).performClick();

        // Deleting row 0 removes the 150 Fe reading from table, list and graph together.
        row(0).findViewById(R.id.btn_izmerenieEditLog_delete).performClick();
        assertEquals(List.of("300.0|Al|8"), AppHarness.column("SELECT mh_density || '|' || mh_osnov || '|' || img FROM m_hist"));
        assertEquals(1, logTab().items.size());
        assertEquals(1, graphTab().data.size());

        logTab().settingsButton.performClick();
        // The popup's time button hides the time column; after a close and reopen it stays hidden
        // while density stays visible.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popupVremyaIzmereniya).performClick();
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.txt_izmerenieEditLog_time).getVisibility());
        assertEquals("Al", text(row(0), R.id.txt_izmerenieEditLog_osnov));
        Measuring.close(activity);
        activity = Measuring.open();
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.txt_izmerenieEditLog_time).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.txt_izmerenieEditLog_density).getVisibility());
    }

    @Test
    public void hundredUnsavedReadingsAtMostWithListAndTableInStep() {
        calibrated("Мастер");
        // Densities 1 to 100, the most the log holds.
        for (int i = 1; i <= 100; i++) leftover(i, "Fe", 11, R.string.kapot);
        activity = Measuring.open();
        assertEquals(100, logTab().items.size());
        Measuring.ready(activity);

        double value = microns(measure(activity, detector, Detector.FE, 200)[0]);
        // A new reading keeps the count at 100 and raises the minimum to 2: the oldest, density 1,
        // is dropped from the table, and the list drops its first item and appends the new one
        // last.
        assertEquals(List.of("100", "2"), AppHarness.column("SELECT count(*) FROM m_hist UNION ALL SELECT min(mh_density) FROM m_hist"));
        assertEquals(100, logTab().items.size());
        assertEquals(2.0, logTab().items.get(0).densityValue, 0);
        assertEquals(value, logTab().items.get(99).densityValue, 0);
    }

    @Test
    public void adminTabShowsTheInsideAndTunesIt() {
        calibrated("Administrator");
        activity = Measuring.open();
        // An Administrator licence puts an admin tab in front of the graph and log tabs.
        assertEquals(List.of(app.getString(R.string.admin), app.getString(R.string.grafik), app.getString(R.string.log)), IzmerenieActivity.pagerAdapter.titles);
        AdminFragment admin = (AdminFragment) IzmerenieActivity.pagerAdapter.fragments.get(0);
        Measuring.until("the debug texts", () -> admin.dateText.getText().toString().startsWith("Stage:0 StableZero:"));

        admin.adminButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.Switch_VolumeControl)).performClick();
        // One click on the switch turns the volume check off.
        assertFalse(SpectrumMonitor.volumeCheckEnabled);
        ((EditText) dialog.findViewById(R.id.MedianaDropCount)).setText("3");
        dialog.findViewById(R.id.btn_set_mediana).performClick();
        // A drop count of 3 gives a frame size of 9.
        assertEquals(9, (int) SpectrumMonitor.frameSize);
        // Text that is no whole number leaves the count, and a step that is no number the step, as they were.
        for (String typed : new String[]{"", "2.5"}) {
            ((EditText) dialog.findViewById(R.id.MedianaDropCount)).setText(typed);
            dialog.findViewById(R.id.btn_set_mediana).performClick();
        }
        assertEquals(9, (int) SpectrumMonitor.frameSize);
        EditText step = dialog.findViewById(R.id.freq_step);
        step.setText("");
        // Done on an empty step keeps the step at 1.0.
        step.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1.0, admin.step, 0);
        Measuring.until("the debug dialog", () -> admin.opsCountText.getText().toString().startsWith("iOps:"));
        // Once a positive zero exists at index 0, state is forced to 1 and the loop run 1100 ms;
        // applying the frequency and amplitude sets state back to 0.
        Measuring.until("a new zero", () -> SpectrumMonitor.current.get(0) > 0);
        SpectrumMonitor.state = 1;
        Measuring.run(1100);
        dialog.findViewById(R.id.apply_freq_amp).performClick();
        assertEquals(0, (int) SpectrumMonitor.state);
    }

    @Test
    public void flashButtonSwitchesTheTorch() {
        AppHarness.license("L-1", "Мастер", true);
        // With the flash feature present the button is visible; torch support is added to the
        // camera's parameters before the first press.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        activity = Measuring.open();
        assertEquals(View.VISIBLE, activity.flashButton.getVisibility());
        Camera.Parameters parameters = activity.camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        activity.camera.setParameters(parameters);

        activity.flashButton.performClick();
        Measuring.until("the torch on", () -> icon(activity.flashButton) == R.drawable.flash_on);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
        activity.flashButton.performClick();
        Measuring.until("the torch off", () -> icon(activity.flashButton) == R.drawable.flash_off);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.camera.getParameters().getFlashMode());

        // A camera with neither torch nor flash is let go, for the app and for others.
        Camera camera = activity.camera;
        // Only OFF is supported now, so the press releases the camera instead of switching modes.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        activity.flashButton.performClick();
        Measuring.until("the camera let go", () -> shadowOf(camera).isReleased());
    }

    @Test
    public void backReturnsToTheFirstScreenAndEndsTheThermalThread() throws InterruptedException {
        AppHarness.license("L-1", "Мастер", true);
        activity = Measuring.open();
        // Taken before going back; join waits at most two seconds for it to end.
        Thread thermal = activity.chartUpdateThread;
        activity.measureBackButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(FirstActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        thermal.join(2000);
        assertFalse(thermal.isAlive());
    }
}
