/*
 * Loads the stored column choice after a first start, then checks that setVisible drives the
 * layout params. A shown column gets a nonzero width; a hidden one gets zero width and zero
 * weight, so a LinearLayout gives it no space.
 */
package app.calibration2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calibration.SpectrumMonitor;
import com.brasavel.android.AppHarness;

/** The log columns' layout, as loaded from the stored column choice. */
@RunWith(RobolectricTestRunner.class)
public class ColumnVisibilityTest {

    @Test
    public void shownIconColumnTakesSpaceAndHiddenOnesNone() {
        AppHarness.install();
        SpectrumMonitor.loadLogFields(RuntimeEnvironment.getApplication());
        ColumnVisibility columns = SpectrumMonitor.logFields;
        columns.setVisible(0, true);
        columns.setVisible(1, false);
        assertNotEquals(0, columns.getLayoutParams(0).width);
        LinearLayout.LayoutParams hidden = columns.getLayoutParams(1);
        assertEquals(0, hidden.width);
        assertEquals(0, hidden.weight, 0);
    }
}
