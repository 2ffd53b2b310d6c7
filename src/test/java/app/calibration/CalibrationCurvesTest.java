/*
 * Robolectric tests of Calibration and CalibrationStore against the database that AppHarness
 * prepares. setUp loads two tones at 1000 and 2000, each with the filter pair 0.5 and 0.25, and
 * sets air values and air minimums, which saveCalibration writes into the fl rows. f1 and f2 hold
 * the frequencies in the form the controller reports them, so the expected strings match its
 * formatting.
 */
package app.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ProgressBar;

import com.brasavel.android.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.calibration2.ResultLog;
import app.calibration2.ToneController;

/** The calibration's stored curves: which etalons a run uses, how a table is parsed and saved. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationCurvesTest {
    Context context = RuntimeEnvironment.getApplication();
    String f1, f2;

    @Before
    public void setUp() {
        AppHarness.install();
        AppState.toneController = new ToneController(context);
        AppState.toneController.loadTones(new ArrayList<>(List.of(1000.0, 2000.0)),
                new ArrayList<>(List.of(new ArrayList<>(List.of(0.5, 0.25)), new ArrayList<>(List.of(0.5, 0.25)))));
        f1 = String.valueOf(AppState.toneController.getFrequency(0));
        f2 = String.valueOf(AppState.toneController.getFrequency(1));
        // These become fl_c and fl_zc of the fl rows checked below: 100.0 and 1.0 for the first
        // tone, 200.0 and 2.0 for the second.
        Calibration.values = new ArrayList<>(List.of(100.0, 200.0));
        Calibration.airMinimums = new ArrayList<>(List.of(1.0, 2.0));
    }

    @Test
    public void distinctEtalonIndexesAreActiveSortedAndMoreThanTenMicronsApart() {
        Calibration.etalons = new ResultLog();
        // Trace: the active etalons sorted by micron are 1 (0), 2 (5), 3 (12), 5 (20) and 0 (50).
        // 5 is within 10 of 0 and 20 within 10 of 12, so only 1, 3 and 0 stay. Index 4 (30) is
        // inactive and ignored.
        double[] microns = {50, 0, 5, 12, 30, 20};
        for (int i = 0; i < microns.length; i++) Calibration.etalons.add(-1L, i + 1, "Q", microns[i], i != 4);
        assertArrayEquals(new Integer[]{1, 3, 0}, Calibration.getDistinctEtalonIndexes());
    }

    @Test
    public void saveCalibrationReplacesEverythingOrOneBase() {
        CalibrationStore store = new CalibrationStore(context);
        ArrayList<Integer> microns = new ArrayList<>(List.of(10, 20));
        ArrayList<ArrayList<Double>> nops = new ArrayList<>(List.of(new ArrayList<>(List.of(1.5, 2.5)), new ArrayList<>(List.of(3.5, 4.5))));
        ArrayList<String> fl = new ArrayList<>(List.of(f1, f2));
        // A row under o_id 9 that the mode 1 save must wipe.
        CalibrationStore.db.execSQL("INSERT INTO calibr (micron, fl_f, o_id, nops) VALUES (1, 1, 9, 1.0)");

        // Mode 1: calibr and fl are replaced, fl rows from the tones.
        store.saveCalibration(microns, nops, fl, 1, 1);
        // Each micron's nops row pairs with fl by position: micron 10 gets 1.5 and 2.5, micron 20
        // gets 3.5 and 4.5, all under o_id 1. The o_id 9 row is gone.
        assertEquals(List.of("10|1|1.5", "10|1|2.5", "20|1|3.5", "20|1|4.5"), AppHarness.column("SELECT micron || '|' || o_id || '|' || nops FROM calibr ORDER BY nops"));
        assertEquals(List.of(f1 + "|1.0|100.0|1.0|0.5|0.25", f2 + "|1.0|200.0|2.0|0.5|0.25"),
                AppHarness.column("SELECT fl_f || '|' || fl_a || '|' || fl_c || '|' || fl_zc || '|' || fl_tk || '|' || fl_tb FROM fl ORDER BY fl_f"));

        // Mode 0: only the rows of that base are replaced; fl stays.
        store.saveCalibration(microns, nops, fl, 0, 2);
        store.saveCalibration(new ArrayList<>(List.of(30)), new ArrayList<>(List.of(new ArrayList<>(List.of(5.5, 6.5)))), fl, 0, 1);
        // Trace: the o_id 2 save adds four rows for base 2 next to base 1's four; the o_id 1 save
        // then replaces base 1's rows with two rows for micron 30.
        assertEquals(List.of("1|30", "1|30", "2|10", "2|10", "2|20", "2|20"), AppHarness.column("SELECT o_id || '|' || micron FROM calibr ORDER BY o_id, micron"));
        // Two fl rows, as the mode 1 save left them.
        assertEquals("2", AppHarness.column("SELECT count(*) FROM fl").get(0));
    }

    @Test
    public void loadCalibrationReadsIntegerMicronRowsOfDoublesOnly() {
        ProgressBar progress = new ProgressBar(context);
        // The last cell is a format placeholder, so one template gives both the valid and the
        // invalid replies.
        String table = "{\"10\":{\"" + f1 + "\":1.5,\"" + f2 + "\":2.5},\"20\":{\"" + f1 + "\":3.5,\"" + f2 + "\":%s}}";
        String reply = "{\"calibration_data\":{\"error\":\"\",\"fl\":[\"" + f1 + "\",\"" + f2 + "\"],\"mkmc\":2,\"otkl\":\"1.25\",\"calibr_table\":" + table + "}}";

        CalibrationClient.responseText = String.format(reply, "4.5");
        // Expected back below as the Measuring.VRange parameter.
        SpectrumMonitor.frameSize = 13;
        assertTrue(Calibration.loadCalibration(context, progress, 1, 0));
        assertEquals(List.of("10|1.5", "10|2.5", "20|3.5", "20|4.5"), AppHarness.column("SELECT micron || '|' || nops FROM calibr ORDER BY nops"));
        assertEquals(List.of("1.25"), AppHarness.column("SELECT p_value_text FROM params WHERE p_name = 'otkl'"));
        assertEquals(List.of("13"), AppHarness.column("SELECT p_value_integer FROM params WHERE p_name = 'Measuring.VRange'"));
        assertTrue(Calibration.osnovCache.hasPositive);

        // A JSON integer where a double belongs, or no fl, stores nothing.
        CalibrationClient.responseText = String.format(reply, "4");
        assertFalse(Calibration.loadCalibration(context, progress, 0, 0));
        CalibrationClient.responseText = String.format(reply, "4.5").replace("\"fl\":[\"" + f1 + "\",\"" + f2 + "\"]", "\"fl\":[]");
        assertFalse(Calibration.loadCalibration(context, progress, 0, 2));
        // Four rows, as the first load stored them: neither failed load removed anything.
        assertEquals("4", AppHarness.column("SELECT count(*) FROM calibr").get(0));

        // A table for a frequency that no tone plays can't be saved: the load says so, and the
        // stored table stays.
        CalibrationClient.responseText = String.format(reply, "4.5").replace(f2, "999.0");
        assertFalse(Calibration.loadCalibration(context, progress, 1, 0));
        // The replace hits both the fl list and the table keys, and the rows from the first load
        // are still there.
        assertEquals(List.of("10|1.5", "10|2.5", "20|3.5", "20|4.5"), AppHarness.column("SELECT micron || '|' || nops FROM calibr ORDER BY nops"));
    }
}
