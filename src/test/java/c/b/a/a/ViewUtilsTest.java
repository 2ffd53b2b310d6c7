/*
 * Checks two list helpers: maxValue on a list with no value at or above zero, and estimatePeriod
 * on a spiky series. The estimatePeriod result must be as long as the first tone's envelope, so a
 * calibration session and a generated tone must be in place first.
 */
package c.b.a.a;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.calibration.AppState;
import app.calibration.Calibration;
import app.calibration2.CalibrationController;
import app.calibration2.ToneController;
import com.brasavel.android.AppHarness;

/** The list helpers that the prediction and the envelope fit rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    @Test
    public void maxValueOfNegativesIsTheLargest() {
        // All three values are negative, so the result must come from the list itself.
        assertEquals(-1.5, ViewUtils.maxValue(new ArrayList<>(List.of(-3.0, -1.5, -2.0))), 0);
    }

    @Test
    public void periodIsFoundWhenTheDataEndsOutsideAPeak() {
        AppHarness.install();
        Calibration.measurementSession = new CalibrationController(RuntimeEnvironment.getApplication(), new View(RuntimeEnvironment.getApplication()));
        AppState.toneController = new ToneController(RuntimeEnvironment.getApplication());
        AppState.toneController.loadTones(new ArrayList<>(List.of(2500.0)), new ArrayList<>(List.of(new ArrayList<>(List.of(1.0, 0.0)))));
        AppState.toneController.tones.get(0).generate(true, false);
        // Spikes every 45 samples, then a last sample that rises, so the data ends below the
        // threshold with no peak open.
        ArrayList<Double> values = new ArrayList<>();
        // Spikes fall only at indices 10 and 55, since the loop stops before index 100.
        for (int i = 0; i < 100; i++) values.add(i % 45 == 10 ? 10001.0 : 1.0);
        values.add(2.0);
        assertEquals(AppState.toneController.getEnvelope(0).size(), ViewUtils.estimatePeriod(values).size());
        // Cleared so later tests start without a session.
        Calibration.measurementSession = null;
    }
}
