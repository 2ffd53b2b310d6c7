/*
 * Helpers that prepare and drive the measuring screen. calibrate stores Fe and Al curves and the
 * measuring params through the app's own CalibrationStore, using levels read from a Detector
 * through SpectrumMonitor. open goes from the main menu to IzmerenieActivity and lets its
 * measuring thread start. run and until advance the paused main looper in real time while that
 * thread works, ready and measure wait on what the screen shows, and close stops the threads. The
 * static measuring field carries the thread from open to close, so open must come first.
 */
package com.brasavel.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.calibration.AppState;
import app.calibration.Calibration;
import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import app.calibration2.ToneController;
import app.screens.MainMenuFragment;
import app.screens.SelectMaterialFragment;
import com.brasavel.android.Fragments.IzmerenieActivity;
import stubs.detector.Detector;

/** What comes before measuring: a calibration stored as the app stores it, the screen opened from the main menu; and the waiting. */
public final class Measuring {
    /**
     * The calibration thicknesses: 0 to 1000 microns in steps of 10, which makes 101 levels.
     */
    static final int[] MICRONS = new int[101];
    static {
        for (int i = 0; i < MICRONS.length; i++) MICRONS[i] = i * 10;
    }

    /**
     * Curves for Fe and Al at one tone, as Calibration.loadCalibration stores a finished
     * calibration: the echo over each plate is read through the detector and the app's own DFT, and
     * CalibrationStore.saveCalibration writes fl and calibr; then the measuring params.
     */
    public static void calibrate(Context context, Detector detector) {
        AppState.getVolume(context);
        AppState.setVolume(context, AppState.maxVolume);
        ToneController tones = AppState.toneController = new ToneController(context);
        // A single tone, so every level below holds a one-value list and the frequency list holds
        // one string.
        tones.loadTones(new ArrayList<>(List.of(3000.0)), new ArrayList<>(List.of(new ArrayList<>(List.of(1.0, 0.0)))));
        tones.regenerateAll(false);
        detector.air();
        // The air reading is the baseline. Each curve point is 10000 divided by how far a plate's
        // level differs from it: a plate reading air plus 40 stores 250.
        double air = level(detector);
        // The static Calibration values and air minimums are set to this one-tone air state before
        // anything is saved.
        Calibration.values = new ArrayList<>(List.of(air));
        Calibration.airMinimums = new ArrayList<>(List.of(0.0));
        ArrayList<Integer> levels = new ArrayList<>();
        ArrayList<ArrayList<Double>> fe = new ArrayList<>(), al = new ArrayList<>();
        for (int microns : MICRONS) {
            levels.add(microns);
            detector.plate(Detector.FE, microns);
            fe.add(new ArrayList<>(List.of(10000 / (level(detector) - air))));
            detector.plate(Detector.AL, microns);
            al.add(new ArrayList<>(List.of(10000 / (level(detector) - air))));
        }
        // The probe is left in air, so the first reading taken on the measuring screen starts off
        // any plate.
        detector.air();
        // The frequency is read back from the controller rather than taken from the literal, so
        // the stored string is the one the controller plays.
        ArrayList<String> frequencies = new ArrayList<>(List.of(String.valueOf(tones.getFrequency(0))));
        CalibrationStore store = new CalibrationStore(context);
        store.saveCalibration(levels, fe, frequencies, 1, 0);
        store.saveCalibration(levels, al, frequencies, 0, 1);
        store.saveParam("otkl", 0, "1.5", false, 0.0);
        store.saveParam("ZeroAmplifer", 0, "", false, 2.0);
        store.saveParam("Audio.Volume", AppState.maxVolume, "", false, 0.0);
        store.saveParam("Measuring.Redmi_k", 0, "", false, 1.0);
        store.saveParam("Measuring.VRange", 7, "", false, 0.0);
        store.saveParam("Measuring.MedianaDropCount", 2, "", false, 0.0);
        store.saveParam("Measuring.iOpsAmplifer", 0, "", false, 1.0);
        // The same air level that anchors the curves is saved as the measuring air constant.
        store.saveParam("Measuring.AirConst", 0, "", false, air);
        tones.stopAll();
    }

    static double level(Detector detector) {
        // Reads one buffer of SpectrumMonitor.bufferSize samples from the detector and runs it
        // through the app's spectrum routine. The first bin, divided by 100, is the level.
        short[] pcm = new short[SpectrumMonitor.bufferSize];
        detector.readInShortArray(pcm, 0, pcm.length, true);
        return SpectrumMonitor.computeSpectrum(pcm, true)[0] / 100;
    }

    /**
     * Written by open and read by close. Being static, it holds one measuring screen's thread at a
     * time.
     */
    static Thread measuring;

    /** The main menu's measuring button (the licence gate passed by a licence row the test wrote). */
    public static IzmerenieActivity open() {
        FirstActivity first = AppHarness.first();
        first.replaceFragment(new SelectMaterialFragment());
        MainMenuFragment menu = (MainMenuFragment) AppHarness.shown(first);
        menu.rootView.findViewById(R.id.btn_izmerenie).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        // The measuring thread waits on its permit until the screen's first frame is laid out, as
        // on a phone; here the looper's clock stands still, so its first post would come first.
        IzmerenieActivity.measureSemaphore.drainPermits();
        IzmerenieActivity activity = Robolectric.buildActivity(IzmerenieActivity.class, next).setup().get();
        // The thread is kept before its permit is released, so close can still interrupt it after
        // the activity clears its own reference.
        measuring = activity.zeroUpdateThread;
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The one permit lets the measuring thread start now that the first layout has run.
        IzmerenieActivity.measureSemaphore.release();
        return activity;
    }

    /** Lets the measuring thread run for about this long, running what it posts. */
    public static void run(long millis) {
        // The deadline is in wall time, because the measuring thread runs on its own and ignores
        // the looper's clock.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the main looper's clock on 20 ms, running what the thread posted,
            // then sleeps 5 ms to give the thread time to work.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the measuring thread until what a user sees meets the condition. */
    public static void until(String what, BooleanSupplier condition) {
        // Allows twenty seconds of wall time. The condition is checked before each 50 ms run, so a
        // condition already met returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            run(50);
        }
    }

    /** The drawable a view's background was made from. */
    public static int icon(View view) {
        // Compares by resource id, which Robolectric's drawable shadow records when the drawable
        // is loaded.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Waits until the screen says ready and the zero is taken in air (the probe held off any plate). */
    public static void ready(IzmerenieActivity activity) {
        until("the zero in air", () -> icon(activity.readyButton) == R.drawable.ic_izmerenie_redy && zeroTaken());
    }

    public static boolean zeroTaken() {
        // The zero counts as taken when no pulse is counted, the monitor is not idle, and the
        // first stored minimum equals the current first value.
        return SpectrumMonitor.pulseCount == 0 && !SpectrumMonitor.idle && SpectrumMonitor.minimums.get(0).equals(SpectrumMonitor.current.get(0));
    }

    /** The probe on a plate until the reading locks, then lifted into air: the value and base texts shown. */
    public static String[] measure(IzmerenieActivity activity, Detector detector, int base, double microns) {
        detector.plate(base, microns);
        // The finish icon marks a locked reading, and both texts are copied at that moment.
        until("a locked reading", () -> icon(activity.readyButton) == R.drawable.ic_izmerenie_finish);
        String[] shown = {activity.valueText.getText().toString(), activity.feText.getText().toString()};
        detector.air();
        // The value text going back to dashes confirms the probe is in air, so the next measure
        // starts from air.
        until("the probe in air", () -> activity.valueText.getText().toString().startsWith("---"));
        return shown;
    }

    /** Leaves the screen by its back button and ends its threads. */
    public static void close(IzmerenieActivity activity) {
        activity.chartUpdateThread = null;
        // exitMeasuring runs only while the screen still holds its zero thread.
        if (activity.zeroUpdateThread != null) activity.exitMeasuring();
        // The interrupt wakes the thread from any wait, and the join gives it up to 2 s to end.
        measuring.interrupt();
        try {
            measuring.join(2000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Runs what the ending threads posted to the main looper.
        ShadowLooper.idleMainLooper();
    }
}
