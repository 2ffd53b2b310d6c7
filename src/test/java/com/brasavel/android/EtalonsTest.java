/*
 * Robolectric tests that add etalons two ways: by typing a code through the QR menu's manual
 * entry, and by typing a nominal on the manual screen. Each test then reads the etalons back from
 * the etalons table and from the rendered list rows. Both tests start from inMillimetres, so
 * values in list rows and dialogs carry millimetres. typeCode drives the menu, rows renders each
 * adapter row to its text, and answer reads the latest alert's message before pressing a button.
 * The code test first points the client at a port with no listener, then at the harness server,
 * and repeats the code to check that only missing etalons are added.
 */
package com.brasavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.calibration.Calibration;
import app.calibration.CalibrationClient;
import app.calibration.CalibrationStore;
import app.calibration2.ParallelLists;
import app.screens.EnterQrFragment;
import app.screens.EtalonsFragment;
import app.screens.ManualEtalonFragment;
import app.screens.QrMenuFragment;

/** J8: etalons by a typed code (getetalonsbyqrcode, after a ping) and by a typed nominal; list, toggle, delete. */
@RunWith(RobolectricTestRunner.class)
public class EtalonsTest {

    /** A first start with the unit "мм" chosen in the settings. */
    static FirstActivity inMillimetres() {
        // install comes first for fresh harness state; the static etalons list is cleared so none
        // from an earlier test carries into this start.
        AppHarness.install();
        Calibration.etalons = null;
        // Index 1 of the unit table; FirstActivityTest shows the names in the order "мкм", "мм",
        // "мил", so 1 picks millimetres.
        new CalibrationStore(org.robolectric.RuntimeEnvironment.getApplication()).saveParam("EdIzmer", 1, "", false, 0d);
        return AppHarness.first();
    }

    /**
     * Types code only if the entry screen actually appeared, else returns what is shown so the
     * caller can assert on it; after OK it returns QrMenuFragment when no server answers and
     * EtalonsFragment when one does.
     */
    static Fragment typeCode(FirstActivity activity, String code) {
        activity.replaceFragment(new QrMenuFragment());
        AppHarness.shown(activity).getView().findViewById(R.id.btn_vvestiVruchnuyu).performClick();
        // Lets the main looper run the fragment change the click posted, before the shown fragment
        // is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Fragment shown = AppHarness.shown(activity);
        if (!(shown instanceof EnterQrFragment)) return shown;
        ((EditText) shown.getView().findViewById(R.id.editText_enterQR)).setText(code);
        shown.getView().findViewById(R.id.btn_enterQR_ok).performClick();
        return AppHarness.shown(activity);
    }

    /**
     * Builds each row from the adapter with no recycled view, so the texts follow the adapter's
     * current data rather than what the ListView laid out.
     */
    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_item_etalon)).getText().toString());
        return texts;
    }

    /**
     * The message is read before the click because the click dismisses the dialog; idling
     * afterwards lets posted list refreshes run before the caller checks.
     */
    static String answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    @Test
    public void typedCodeAddsItsEtalonsOnce() throws IOException {
        FirstActivity activity = inMillimetres();
        int closed;
        // Port 0 yields a free port, and closing the socket at once leaves nothing listening
        // there, so the first request gets no response.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // One server entry; the Boolean array runs parallel to the URL array.
        CalibrationClient.serverList = new ParallelLists(new String[] {"http://127.0.0.1:" + closed + "/"}, new Boolean[] {false});
        assertTrue(typeCode(activity, "ET3579") instanceof QrMenuFragment);
        assertEquals(activity.getString(R.string.no_server_response), ShadowToast.getTextOfLatestToast());

        AppHarness.server();
        EtalonsFragment etalons = (EtalonsFragment) typeCode(activity, "ET3579");
        // micron holds the nominal in microns, and list rows divide by 1000 in millimetres, e.g.
        // 1010.0 shows as "1.01 мм".
        assertEquals(List.of("ET3579 1 48.0 1", "ET3579 2 97.0 1", "ET3579 3 196.0 1", "ET3579 4 497.0 1", "ET3579 5 1010.0 1"),
                AppHarness.column("SELECT qrcode || ' ' || nomber || ' ' || micron || ' ' || active FROM etalons ORDER BY e_id"));
        assertEquals(List.of("0.048 мм", "0.097 мм", "0.196 мм", "0.497 мм", "1.01 мм"), rows(etalons.listView));

        // Tapping a row and confirming only deactivates it: 48.0 stays in the table with active 0.
        etalons.listView.getAdapter().getView(0, null, etalons.listView).performClick();
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(": 0.048\n"));
        // The row's cancel button asks about deleting with the value in the chosen unit;
        // confirming removes 97.0 from the table, leaving four rows, the inactive one still
        // listed.
        etalons.listView.getAdapter().getView(1, null, etalons.listView).findViewById(R.id.btn_etalon_cancel).performClick();
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).endsWith(" 0.097 мм?"));
        assertEquals(List.of("48.0 0", "196.0 1", "497.0 1", "1010.0 1"), AppHarness.column("SELECT micron || ' ' || active FROM etalons ORDER BY e_id"));
        assertEquals(4, etalons.listView.getAdapter().getCount());

        // The same code again: the 4 left are duplicates, the deleted one comes back.
        typeCode(activity, "ET3579");
        // With one of the five codes new and the rest stored, etalons_dubl_t2 is shown and the row
        // count returns to 5.
        assertEquals(activity.getString(R.string.etalons_dubl_t2), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.MsgTxt)).getText().toString());
        assertEquals(5, AppHarness.column("SELECT e_id FROM etalons").size());
        typeCode(activity, "ET3579");
        // Once all five are stored, etalons_dubl_t1 is shown instead and nothing is added.
        assertEquals(activity.getString(R.string.etalons_dubl_t1), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.MsgTxt)).getText().toString());
        assertEquals(5, AppHarness.column("SELECT e_id FROM etalons").size());
    }

    @Test
    public void typedNominalIsStoredInMicronsWithinRange() {
        FirstActivity activity = inMillimetres();
        activity.replaceFragment(new ManualEtalonFragment());
        ManualEtalonFragment manual = (ManualEtalonFragment) AppHarness.shown(activity);
        List<String> toasts = new ArrayList<>();
        // In millimetres "0.1" becomes 100 µm and "2.5" 2500 µm and are accepted, while "0.0005"
        // (0.5 µm) and "12" (12000 µm) are refused.
        for (String typed : new String[] {"0.1", "0.0005", "12", "2.5"}) {
            manual.nominalInput.setText(typed);
            manual.getView().findViewById(R.id.btn_enterEtalonNominal_ok).performClick();
            // The latest toast is read after each click, so a click that showed no toast would
            // repeat the previous text.
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        String added = activity.getString(R.string.etalon_dobavlen), refused = activity.getString(R.string.out_of_range);
        assertEquals(List.of(added, refused, refused, added), toasts);
        // round(micron, 6) drops floating residue of the unit conversion, so 0.1 mm compares as
        // exactly "100".
        assertEquals(List.of("100", "2500"), AppHarness.column("SELECT round(micron, 6) FROM etalons ORDER BY e_id"));
        assertEquals(List.of("0.1 мм", "2.5 мм"), rows(manual.etalonList));

        // Tapping the 2.5 row and confirming sets its active to 0, as the final query shows; the
        // 0.1 row is then deleted through its own button.
        manual.etalonList.getAdapter().getView(1, null, manual.etalonList).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        View row = manual.etalonList.getAdapter().getView(0, null, manual.etalonList);
        row.findViewById(R.id.btn_etalon_cancel).performClick();
        assertEquals("Удалить эталон 0.1 мм?", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(List.of("2500.0 0"), AppHarness.column("SELECT round(micron, 6) || ' ' || active FROM etalons"));
        assertEquals(List.of("2.5 мм"), rows(manual.etalonList));
    }
}
