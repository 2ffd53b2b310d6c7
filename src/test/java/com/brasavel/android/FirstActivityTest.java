/*
 * Checks that every FirstActivity start builds the part readings and the unit names, then routes
 * to a first screen by the StartW text parameter or the fromIzmerenieEdit extra. After each StartW
 * value is taken it reads back as "", so the request is consumed once. One CalibrationStore
 * instance sets parameters between the successive first() calls. With the ed_izmer table emptied,
 * the start falls back to a single "Def" unit and shows an error toast ending in " - 002".
 */
package com.brasavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.calibration.Calibration;
import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import app.screens.CalibrationFragment;
import app.screens.MeasurementListFragment;
import app.screens.SettingsFragment;
import app.screens.StartFragment;

import com.brasavel.android.Fragments.IzmerenieActivity;

/** J2: FirstActivity builds the car parts and the unit table, then routes by StartW. */
@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    @Test
    public void startWPicksTheFirstScreen() {
        AppHarness.install();
        CalibrationStore store = new CalibrationStore(RuntimeEnvironment.getApplication());

        assertTrue(AppHarness.shown(AppHarness.first()) instanceof StartFragment);
        // Fourteen part readings are built, with index 12 holding the label asserted here.
        assertEquals(14, SpectrumMonitor.readings.size());
        assertEquals("Крыша", SpectrumMonitor.readings.get(12).label);
        assertEquals(List.of("мкм", "мм", "мил"), Calibration.configStore.names);

        // With the extra set, the start opens the measurement list instead of StartFragment.
        assertTrue(AppHarness.shown(AppHarness.first(new Intent().putExtra("fromIzmerenieEdit", true))) instanceof MeasurementListFragment);

        store.saveParam("StartW", 0, "setup", false, 0.0);
        assertTrue(AppHarness.shown(AppHarness.first()) instanceof SettingsFragment);
        assertEquals("", store.getTextParam("StartW"));

        store.saveParam("StartW", 0, "meas", false, 0.0);
        // "meas" starts IzmerenieActivity and finishes this one rather than showing a fragment
        // here.
        FirstActivity first = AppHarness.first();
        assertTrue(first.isFinishing());
        assertEquals(IzmerenieActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", store.getTextParam("StartW"));

        // "calibr" opens Settings, which takes the request and starts the calibration.
        store.saveParam("StartW", 0, "calibr", false, 0.0);
        assertTrue(AppHarness.shown(AppHarness.first()) instanceof CalibrationFragment);
        assertEquals("", store.getTextParam("StartW"));

        // With no unit rows: an error toast and the "Def" unit.
        store.db.delete("ed_izmer", null, null);
        AppHarness.first();
        assertEquals(List.of("Def"), Calibration.configStore.names);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" - 002"));
    }
}
