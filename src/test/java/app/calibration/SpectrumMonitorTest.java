package app.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.brasavel.android.AppHarness;
import com.brasavel.android.Measuring;
import stubs.detector.Detector;

/** The rules under a reading: the gate, the Idle/Track/Locked machine and the lookup in the curves. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Detector.Speaker.class)
public class SpectrumMonitorTest {
    Application app = RuntimeEnvironment.getApplication();
    boolean tracked;

    /** Updates as the measuring screen's frames do, about one audio buffer apart, until the condition holds. */
    void updateUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 60; i++) {
            SpectrumMonitor.updateReadings(app);
            tracked |= SpectrumMonitor.state == SpectrumMonitor.State.Track;
            if (condition.getAsBoolean()) return;
            Measuring.run(100);
        }
        throw new AssertionError("no " + what);
    }

    double locked(Detector detector, int base, double microns) {
        detector.plate(base, microns);
        tracked = false;
        updateUntil("lock", () -> SpectrumMonitor.state == SpectrumMonitor.State.Locked);
        assertTrue(tracked);
        double target = SpectrumMonitor.targetValue;
        detector.air();
        updateUntil("return to idle", () -> SpectrumMonitor.state == SpectrumMonitor.State.Idle && !SpectrumMonitor.idle);
        assertEquals(-1, SpectrumMonitor.targetValue, 0);
        return target;
    }

    @Test
    public void gateTracksLocksAndLooksUpTheCurves() {
        AppHarness.install();
        Detector detector = Detector.plugIn(app);
        Measuring.calibrate(app, detector);
        AppHarness.first();
        Calibration.loadOsnovs(app);
        SpectrumMonitor.initBuffers();
        SpectrumMonitor.state = SpectrumMonitor.State.Idle;
        SpectrumMonitor.adjustPulse(SpectrumMonitor.frameSize * 2);
        AppState.toneController.regenerateAll(false);

        detector.unplug();
        for (int i = 0; i < 15; i++) updateUntil("update", () -> true);
        assertTrue(SpectrumMonitor.idle);
        assertEquals(List.of(0.0), SpectrumMonitor.gated);
        assertEquals(List.of(0.0), SpectrumMonitor.current);

        detector.plug();
        updateUntil("zero in air", Measuring::zeroTaken);
        assertEquals(SpectrumMonitor.averages, SpectrumMonitor.gated);
        assertFalse(SpectrumMonitor.inBand);

        assertEquals(200, locked(detector, Detector.FE, 200), 10);
        assertEquals("Fe", Calibration.osnovCache.title);
        assertEquals(347, locked(detector, Detector.AL, 347), 10);
        assertEquals(123, locked(detector, Detector.AL, 123), 10);
        assertEquals("Al", Calibration.osnovCache.title);

        detector.plate(Detector.FE, 1500);
        updateUntil("lock beyond the curve", () -> SpectrumMonitor.state == SpectrumMonitor.State.Locked);
        assertFalse(SpectrumMonitor.inBand);
        assertEquals(-1, SpectrumMonitor.targetValue, 0);
        TextView shown = new TextView(app);
        SpectrumMonitor.showValue(shown);
        assertEquals(">1000.0 мкм", shown.getText().toString());
    }
}
