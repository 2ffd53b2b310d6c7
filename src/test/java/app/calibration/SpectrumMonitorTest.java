/*
 * Drives SpectrumMonitor's static state through a simulated detector. updateUntil repeats readings
 * updates until a condition holds. locked uses it to set a plate, wait through Track to Locked,
 * keep the target value, then wait in air for the return to Idle. The first test must set up in
 * order before any update: install, plug in, calibrate, load the curves, init the buffers, start
 * the tones. The second test builds the tracker and buffer classes directly on static lists it
 * sets by hand, since both tests share the monitor's static fields.
 */
package app.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.calibration2.CalibrationController;

import com.brasavel.android.AppHarness;
import com.brasavel.android.Measuring;
import stubs.detector.Detector;

/** The rules under a reading: the gate, the Idle/Track/Locked machine and the lookup in the curves. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Detector.Speaker.class)
public class SpectrumMonitorTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set whenever an update leaves the machine in Track; locked clears it before each plate, so
     * it shows that this lock passed through Track.
     */
    boolean tracked;

    /** Updates as the measuring screen's frames do, about one audio buffer apart, until the condition holds. */
    void updateUntil(String what, BooleanSupplier condition) {
        // At most 60 updates, 100 ms apart. The condition is checked after each update, so a
        // condition that is already true still costs exactly one update.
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
        // Waits for Idle with the idle flag clear: the reading is back in air, which is not the
        // unplugged state the first test checks.
        updateUntil("return to idle", () -> SpectrumMonitor.state == SpectrumMonitor.State.Idle && !SpectrumMonitor.idle);
        // Leaving the lock resets the target to -1, the same value an out-of-band reading leaves.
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
        // While unplugged, fifteen single updates (the condition is always true) leave one-channel
        // lists holding 0.0.
        for (int i = 0; i < 15; i++) updateUntil("update", () -> true);
        assertTrue(SpectrumMonitor.idle);
        assertEquals(List.of(0.0), SpectrumMonitor.gated);
        assertEquals(List.of(0.0), SpectrumMonitor.current);

        detector.plug();
        updateUntil("zero in air", Measuring::zeroTaken);
        // Once the air zero is taken, gated follows the averages and the air reading is out of
        // band.
        assertEquals(SpectrumMonitor.averages, SpectrumMonitor.gated);
        assertFalse(SpectrumMonitor.inBand);

        // Each lock must land within 10 µm of the plated thickness. The Al plates that follow
        // check that the curve used follows the base under the plate.
        assertEquals(200, locked(detector, Detector.FE, 200), 10);
        assertEquals("Fe", Calibration.osnovCache.title);
        assertEquals(347, locked(detector, Detector.AL, 347), 10);
        assertEquals(123, locked(detector, Detector.AL, 123), 10);
        assertEquals("Al", Calibration.osnovCache.title);

        // 1500 µm lies past the curve. The machine still locks, but the reading is out of band, no
        // target is set, and the display shows a bound instead of a number.
        detector.plate(Detector.FE, 1500);
        updateUntil("lock beyond the curve", () -> SpectrumMonitor.state == SpectrumMonitor.State.Locked);
        assertFalse(SpectrumMonitor.inBand);
        assertEquals(-1, SpectrumMonitor.targetValue, 0);
        TextView shown = new TextView(app);
        SpectrumMonitor.showValue(shown);
        assertEquals(">1000.0 мкм", shown.getText().toString());

        // Back in Track over the same plate (lifted and set down again): a reading equal to the
        // last one, though boxed anew, is no change, so the machine returns to Idle.
        updateUntil("idle beyond the curve", () -> SpectrumMonitor.state == SpectrumMonitor.State.Idle);
        // Up to six tries. Each sets the current reading to a new Double equal to the last gated
        // one and forces Track; if gated changed in the meantime, the plate reading drifted and
        // the try repeats.
        for (int tries = 0; ; tries++) {
            double last = SpectrumMonitor.gated.get(0);
            SpectrumMonitor.current.set(0, Double.valueOf(last));
            SpectrumMonitor.state = SpectrumMonitor.State.Track;
            updateUntil("Track left", () -> SpectrumMonitor.state != SpectrumMonitor.State.Track);
            // gated.get(0) is unboxed against a double here, so this compares values, not objects.
            if (SpectrumMonitor.gated.get(0) == last) break;
            assertTrue(tries < 5);
        }
        assertEquals(SpectrumMonitor.State.Idle, (int) SpectrumMonitor.state);
    }

    @Test
    public void buffersKeepEachChannelApart() {
        long now = System.currentTimeMillis();
        SpectrumMonitor.state = SpectrumMonitor.State.Idle;
        SpectrumMonitor.idle = false;
        // Channel 0 starts at 0.0 and channel 1 at 500.0, with frames and averages set to match.
        SpectrumMonitor.current = new ArrayList<>(List.of(0.0, 500.0));
        SpectrumMonitor.averages = new ArrayList<>(List.of(0.0, 500.0));
        SpectrumMonitor.frames = new ArrayList<>(List.of(new double[]{0}, new double[]{500}));
        // The second channel has a value before the first: each gets its own tracker.
        SpectrumMonitor.Tracker tracker = new SpectrumMonitor.Tracker(2);
        tracker.advance();
        // After one advance the 0.0 channel holds no sample and the 500.0 channel holds one.
        assertEquals(List.of(0, 1), List.of(tracker.trackers.get(0).count(), tracker.trackers.get(1).count()));

        // A steady series ending in a jump: the jump is trimmed whole and the fit still predicts.
        for (int i = 0; i < 8; i++) tracker.trackers.get(0).add(500.0, i < 7 ? 10.0 : 20.0, now - 700 + i * 100L, true);
        SpectrumMonitor.current.set(0, 480.0);
        // The prediction 5000 ms ahead is 500, although the current reading was set to 480.
        assertEquals(500, tracker.predictValues(5000).get(0), 1e-6);
        SpectrumMonitor.idle = true;

        // Recent samples all older than two seconds are all dropped.
        SpectrumMonitor.RecentSamples recent = new SpectrumMonitor.RecentSamples();
        // The time, frame and history lists are parallel, so one entry goes into each.
        recent.times.add(now - 3000);
        recent.frames.add(new short[0]);
        recent.history.add(new ArrayList<>());
        recent.evictOld();
        assertTrue(recent.times.isEmpty());

        // Each history row keeps its own channel's samples.
        Calibration.measurementSession = new CalibrationController(app, new View(app));
        SpectrumMonitor.HistoryBuffer history = new SpectrumMonitor.HistoryBuffer(2);
        history.append(new ArrayList<>(List.of(1.0, 2.0)));
        Calibration.measurementSession = null;
        // The expected rows hold Integers, and List.equals compares elements with equals, so this
        // passes only if append stores each channel's value as an Integer.
        assertEquals(List.of(List.of(1), List.of(2)), history.rows);
    }
}
