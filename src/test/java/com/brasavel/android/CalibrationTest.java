/*
 * Runs calibration from Settings in two ways. In one, feed writes a modelled reading into the
 * monitor's static lists and calls runStep directly. In the other, a whole run uses the simulated
 * detector while the app's own threads work, and until drives the main looper until the screen
 * shows the next prompt. setUp points the client at the StubServer, installs, adds an active
 * licence and six etalons; tearDown resets the static started flag and the pulse count. The
 * helpers must run in order: airAndPlate before etalons, runOnTheDetector before measuring, and
 * leave after each measuring screen.
 */
package com.brasavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.brasavel.android.Fragments.IzmerenieActivity;

import app.calibration.AppState;
import app.calibration.Calibration;
import app.calibration.CalibrationClient;
import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import app.calibration2.CalibrationController;
import app.calibration2.ParallelLists;
import app.screens.CalibrationFragment;
import app.screens.SettingsFragment;
import stubs.detector.Detector;
import stubs.server.StubServer;

/** J12: calibration from Settings: air, the base plate, each etalon, the server's table, the stored curves, measuring on them; abort and failures. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * Readings of the two channels in air and on the bare base plate; feed blends between them by
     * thickness.
     */
    static final double[] AIR = {5000, 4000}, BASE = {9000, 7000};
    /**
     * Six etalon thicknesses in µm, stored as etalons 1 to 6 in this order.
     */
    static final double[] MICRONS = {20, 50, 100, 200, 350, 500};
    StubServer server;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = AppHarness.server();
        // The server instance is shared across tests, so the requests it stored are cleared here.
        server.stored.clear();
        AppHarness.install();
        AppHarness.license("QR-1", "Тест", true);
        for (int i = 0; i < MICRONS.length; i++) {
            ContentValues row = new ContentValues();
            row.put("nomber", i + 1);
            row.put("qrcode", "ET-1");
            row.put("micron", MICRONS[i]);
            row.put("active", true);
            CalibrationStore.db.insert("etalons", null, row);
        }
    }

    @After
    public void tearDown() {
        CalibrationFragment.calibrationStarted = false;
        // Static fields that would otherwise carry one test's run into the next.
        SpectrumMonitor.pulseCount = 0;
    }

    /**
     * Settings → Calibrate, then the buttons of the dialogs an administrator is shown: the screen
     * the run starts on (with no detector plugged in no worker runs, and a test feeds the readings).
     */
    CalibrationFragment open(int... dialogButtons) {
        new CalibrationStore(context).saveParam("StartW", 0, "setup", false, 0.0);
        FirstActivity activity = AppHarness.first();
        AppHarness.shown(activity).getView().findViewById(R.id.btn_kalibrovka).performClick();
        // Each id is clicked on the latest dialog in turn, so the ids must follow the order the
        // dialogs appear in.
        for (int button : dialogButtons) ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return (CalibrationFragment) AppHarness.shown(activity);
    }

    static CalibrationController session() {
        return Calibration.measurementSession;
    }

    static void press(View button) {
        button.performClick();
        // Lets work posted by the click run for 200 ms of looper time, then clears the pulse
        // count.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        SpectrumMonitor.pulseCount = 0;
    }

    /** What the monitor reads on a coating of this thickness (infinite: air), one settled reading per step call. */
    static void feed(double micron) {
        for (int i = 0; i < CalibrationController.STEP_READINGS; i++) {
            ArrayList<Double> reading = new ArrayList<>();
            // The reading decays from BASE at 0 µm toward AIR as the thickness grows. At 300 µm,
            // channel 0 reads 5000 + 4000 × e^-1 ≈ 6472; an infinite thickness gives exactly AIR.
            for (int f = 0; f < AIR.length; f++) reading.add(AIR[f] + (BASE[f] - AIR[f]) * Math.exp(-micron / 300));
            SpectrumMonitor.gated = reading;
            SpectrumMonitor.averages = new ArrayList<>(reading);
            // Advanced so each step sees a reading newer than the last one it used.
            SpectrumMonitor.lastReadFinish++;
            session().runStep();
        }
    }

    /** Air, then the base plate through the plate dialog, up to the first etalon's prompt. */
    static void airAndPlate(CalibrationFragment fragment) {
        press(fragment.calibrateButton);
        // Air readings first, then one step that brings up the plate dialog, whose plate button
        // moves the run on.
        feed(Double.POSITIVE_INFINITY);
        session().runStep();
        press(session().heatDialog.findViewById(R.id.btn_plate));
        session().runStep();
        // Cleared again before the base-plate readings, as press does after each click.
        SpectrumMonitor.pulseCount = 0;
        feed(0);
        session().runStep();
        press(session().heatDialog.findViewById(R.id.btn_plate));
        session().runStep();
    }

    /** Each etalon: prompt, Calibrate pressed, its readings (readingAsAir: that etalon reads like air). */
    static void etalons(CalibrationFragment fragment, int readingAsAir) {
        fragment.measureThread = new Thread();
        for (int i = 0; i < MICRONS.length; i++) {
            assertEquals(View.VISIBLE, fragment.calibrateButton.getVisibility());
            assertEquals("Etalons", session().nextState);
            assertTrue(fragment.msg1Text.getText().toString().contains("эталон № " + (i + 1) + " (" + MICRONS[i]));
            press(fragment.calibrateButton);
            // With readingAsAir at -1 no index matches, so every etalon reads its own thickness.
            feed(i == readingAsAir ? Double.POSITIVE_INFINITY : MICRONS[i]);
        }
    }

    JSONObject aborted() throws JSONException {
        // The first stored request must hold the abort data.
        return ((JSONObject) server.stored.get(0)).getJSONObject("CalibrAbortedData");
    }

    /** Runs the main looper (and its clock) beside the app's own threads until the screen shows what the user waits for. */
    static void until(String what, BooleanSupplier shown) throws InterruptedException {
        // Polls every 10 ms for up to 60 s of wall time, advancing the looper 10 ms each pass; on
        // timeout the message includes the session's step log.
        for (long end = System.currentTimeMillis() + 60_000; !shown.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what + " not shown; states " + (session() == null ? "-" : session().stepLog.text));
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A whole run on the detector over this base, from the calibration screen just opened to the
     * restart it ends with (the worker writes StartW "meas"); the run is returned.
     */
    static CalibrationController runOnTheDetector(CalibrationFragment fragment, Detector detector, int base) throws InterruptedException {
        FirstActivity screen = (FirstActivity) fragment.getActivity();
        // Cleared so the later wait for the restart sees only the activity this run starts.
        shadowOf(screen.getApplication()).clearNextStartedActivities();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the headset receiver is registered 1 s after resume
        fragment.calibrateButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick(); // the equalizer warning
        until("the plate dialog", () -> session().heatDialog != null && session().heatDialog.isShowing());
        CalibrationController run = session();
        // The tones are the ping's fl, one each, on FFT bins; the air readings were taken with them.
        assertEquals(List.of(2497.8515625, 602.9296875), AppState.toneController.getFrequencies());
        detector.plate(base, 0);
        run.heatDialog.findViewById(R.id.btn_plate).performClick();
        // Closing after the plate press brings the plate dialog up again, and the second plate
        // press continues the run.
        run.heatDialog.findViewById(R.id.btn_close).performClick();
        until("the plate dialog again", () -> run.heatDialog.isShowing());
        run.heatDialog.findViewById(R.id.btn_plate).performClick();
        for (int i = 0; i < MICRONS.length; i++) {
            String prompt = "эталон № " + (i + 1) + " (" + MICRONS[i];
            until(prompt, () -> fragment.calibrateButton.getVisibility() == View.VISIBLE && fragment.msg1Text.getText().toString().contains(prompt));
            // The detector gets the etalon before the press, so the readings taken after the press
            // are of that thickness.
            detector.plate(base, MICRONS[i]);
            fragment.calibrateButton.performClick();
            // One press applies the prompt once: the button stays hidden until the next prompt.
            until("the press applied", () -> {
                assertEquals(View.INVISIBLE, fragment.calibrateButton.getVisibility());
                // The press is applied once nextState is empty.
                return session().nextState.isEmpty();
            });
        }
        until("the restart", () -> shadowOf(screen).peekNextStartedActivity() != null);
        return run;
    }

    /** The restart opens measuring (launcher, then FirstActivity for StartW "meas"); returned once it is ready, in air. */
    static IzmerenieActivity measuring(Activity from, Detector detector) throws Exception {
        Activity measuring = from;
        IzmerenieActivity.measureSemaphore.drainPermits(); // held until the first frame is laid out, as Measuring.open does
        // Follows each started activity in turn, building it from its intent and idling the looper
        // in between, until one starts nothing more.
        for (Intent next; (next = shadowOf(measuring).getNextStartedActivity()) != null; ShadowLooper.idleMainLooper())
            measuring = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Released after 100 ms of looper time so measuring can begin.
        IzmerenieActivity.measureSemaphore.release();
        assertTrue(measuring instanceof IzmerenieActivity);
        TextView value = measuring.findViewById(R.id.txt_MMValue);
        detector.air();
        String starting = measuring.getString(R.string.starting);
        // Waits first for the starting text and then for any other text, so the ready check cannot
        // pass before measuring has begun.
        until("measuring starting", () -> value.getText().toString().equals(starting));
        until("measuring ready", () -> !value.getText().toString().equals(starting));
        return (IzmerenieActivity) measuring;
    }

    /** Back leaves measuring; its refresh thread ends after one more pass. */
    static void leave(IzmerenieActivity measuring) throws InterruptedException {
        measuring.onBackPressed();
        // About 200 ms of looper and wall time, for the refresh thread's last pass.
        for (int i = 0; i < 20; i++, Thread.sleep(10)) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    @Test
    @Config(shadows = Detector.Speaker.class)
    public void wholeRunOnTheDetectorStoresCurvesThatMeasuringThenReads() throws Exception {
        Detector detector = Detector.plugIn(context);
        CalibrationFragment fragment = open();
        CalibrationController run = runOnTheDetector(fragment, detector, Detector.FE);
        // The run ends by writing StartW as meas, so the next start opens measuring.
        assertEquals("meas", new CalibrationStore(context).getTextParam("StartW"));
        assertEquals(List.of("wait_for_plate", "button_presed", "wait_button_end", "end"), run.heater.stateMachine.text);
        // The two channels' history rows differ, so each channel kept its own samples.
        assertNotEquals(SpectrumMonitor.primaryHistory.rows.get(0), SpectrumMonitor.primaryHistory.rows.get(1));

        // The stored curve, of the main tone alone (the server picks it): its air value and, at
        // each etalon, 10000 / (mean reading - air).
        assertEquals(List.of("1"), AppHarness.column("SELECT fl_f > 2497 FROM fl"));
        assertEquals(481, Integer.parseInt(AppHarness.column("SELECT count(*) FROM calibr").get(0)));
        // The third etalon, 100 µm, matches the calibr row selected below.
        ArrayList<Double> readings = Calibration.DataStore.primary.get(0).get(CalibrationController.etalonIndexes[2]);
        assertEquals(10, readings.size());
        double nops = Double.parseDouble(AppHarness.column("SELECT nops FROM calibr WHERE micron = 100").get(0));
        assertEquals(10000 / (CalibrationController.mean(readings) - Double.parseDouble(AppHarness.column("SELECT fl_c FROM fl").get(0))), nops, 1e-4);

        // Measuring on the stored curve: a thin coating, and one between the two thickest etalons.
        IzmerenieActivity measuring = measuring(fragment.getActivity(), detector);
        for (double coating : new double[]{150, 420})
            assertEquals(coating, IzmerenieActivityTest.microns(Measuring.measure(measuring, detector, Detector.FE, coating)[0]), 5);
        leave(measuring);
    }

    @Test
    @Config(shadows = Detector.Speaker.class)
    public void secondRunInTheSameProcessPlaysEachToneOnce() throws Exception {
        AppHarness.license("QR-2", "Administrator", true);
        Detector detector = Detector.plugIn(context);
        // An administrator licence brings up two dialogs, answered here with the FE base and then
        // full calibration.
        CalibrationFragment fragment = open(R.id.button_fe, R.id.button_ct_full);
        runOnTheDetector(fragment, detector, Detector.FE);
        leave(measuring(fragment.getActivity(), detector));

        // Back in Settings, the administrator calibrates Al in the same run of the app.
        fragment = open(R.id.button_al, R.id.button_ct_full);
        runOnTheDetector(fragment, detector, Detector.AL);
        IzmerenieActivity measuring = measuring(fragment.getActivity(), detector);
        // In air the main tone reads the air level of the calibration again; a plate on Al reads right.
        int main = AppState.toneController.selected;
        // The main tone's air average must lie within 5% of the air value stored by the
        // calibration.
        assertEquals(Calibration.values.get(main), SpectrumMonitor.averages.get(main), Calibration.values.get(main) * 0.05);
        assertEquals(150, IzmerenieActivityTest.microns(Measuring.measure(measuring, detector, Detector.AL, 150)[0]), 5);
        leave(measuring);
    }

    @Test
    public void unansweredRequestIsKeptAndSentLaterBackAbortsWithTheData() throws Exception {
        CalibrationFragment fragment = open();
        airAndPlate(fragment);
        etalons(fragment, -1);
        // No server answers: the list points at a loopback port nothing listens on.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CalibrationClient.serverList = new ParallelLists(new String[]{"http://127.0.0.1:" + closed.getLocalPort() + "/"}, new Boolean[]{false});
        }
        // The last step cannot reach the server, and the run exits.
        session().runStep();
        assertEquals("EXIT", session().currentState());
        CalibrationStore store = new CalibrationStore(context);
        assertEquals(CalibrationClient.requestJson, store.getTextParam("CalibrUnsended"));
        // The kept air zero equals AIR, the readings fed in air.
        assertEquals("[5000,4000]", store.getTextParam("CU_ZC"));

        // Back after the run: the abort data at once, with the calibration data rebuilt.
        AppHarness.server();
        fragment.onBackPressed();
        // The abort request carries the calibration data.
        assertTrue(aborted().getJSONObject("CalibrData").has("calibr_data"));
        assertEquals("setup", store.getTextParam("StartW"));

        // Opening calibration again offers the kept data; Use sends it and stores the table.
        fragment = open();
        // Use on the kept-data dialog sends the kept request again.
        press(ShadowDialog.getLatestDialog().findViewById(R.id.btn_try));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Waits up to 200 × 20 ms = 4 s for the run to finish.
        for (int i = 0; i < 200 && !session().currentState().equals("FINISHED"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("FINISHED", session().currentState());
        assertEquals("481", AppHarness.column("SELECT count(*) FROM calibr").get(0));
        // Sending successfully clears the kept request.
        assertEquals("", new CalibrationStore(context).getTextParam("CalibrUnsended"));
        assertEquals(0.1, store.getDoubleParam("Measuring.iOpsAmplifer"), 1e-9); // the kept tolerance
    }

    @Test
    public void keptDataPollingEndsWithTheScreen() throws InterruptedException {
        new CalibrationStore(context).saveParam("CalibrUnsended", 0, "{}", false, 0.0);
        CalibrationFragment fragment = open();
        Thread poll = fragment.pollThread;
        // A kept request starts a polling thread when the screen opens.
        assertTrue(poll.isAlive());
        ((FirstActivity) fragment.getActivity()).replaceFragment(new SettingsFragment());
        ShadowLooper.idleMainLooper();
        // Replacing the screen must end the thread within 1 s.
        poll.join(1000);
        assertFalse(poll.isAlive());
    }

    @Test
    public void breakEndsTheRunAndRefusedReadingsRestartIt() {
        CalibrationFragment fragment = open();
        press(fragment.calibrateButton);
        feed(Double.POSITIVE_INFINITY);
        session().runStep();
        // Break in the plate dialog ends the run.
        press(session().heatDialog.findViewById(R.id.btn_break));
        session().runStep();
        assertEquals("EXIT", session().currentState());

        fragment = open();
        airAndPlate(fragment);
        // Etalon index 3, 200 µm, reads like air, so its readings are refused.
        etalons(fragment, 3);
        session().runStep();
        assertEquals("Restart", session().currentState());
        assertEquals(context.getString(R.string.calibr_refused), ShadowToast.getTextOfLatestToast());
        // A refused run stores no curve rows.
        assertEquals("0", AppHarness.column("SELECT count(*) FROM calibr").get(0));
    }

    @Test
    public void backDuringARunAsksThenAbortSendsTheDataAndOpensSettings() throws Exception {
        CalibrationFragment fragment = open();
        press(fragment.calibrateButton);
        assertTrue(session().isRunning());
        fragment.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Negative keeps the run going and sends nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(server.stored.isEmpty());
        assertTrue(session().isRunning());

        fragment.onBackPressed();
        // Positive aborts the run: the abort data is sent, StartW returns to setup and the
        // launcher starts again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(aborted().has("Etap-EtapName"));
        assertEquals("setup", new CalibrationStore(context).getTextParam("StartW"));
        assertEquals(PermissionsActivity.class.getName(), shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }
}
