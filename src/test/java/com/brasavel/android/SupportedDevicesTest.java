/*
 * Tests the supported-phone screen opened from the start screen's btn_spisokTelefonov, with its
 * list served by AppHarness.server. The first test walks from groups to one group's models, opens
 * a model's status dialog and goes back twice. Each step is read from the same ListView through
 * rows built by its adapter. The second test recreates the activity with the list shown and
 * expects the start screen again.
 */
package com.brasavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.screens.StartFragment;
import app.screens.SupportedDevicesFragment;

/** J14: the supported-phone list from the server (supported_full_list): groups, models, a model's status; back walks up. */
@RunWith(RobolectricTestRunner.class)
public class SupportedDevicesTest {

    /**
     * Reads txt_item_SD from a freshly built row for every adapter position.
     */
    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_item_SD)).getText().toString());
        return texts;
    }

    @Test
    public void phoneListWalksGroupsModelsAndBack() {
        AppHarness.install();
        AppHarness.server();
        FirstActivity activity = AppHarness.first();
        // The start screen's button is INVISIBLE as written; its handler stands.
        AppHarness.shown(activity).getView().findViewById(R.id.btn_spisokTelefonov).performClick();
        SupportedDevicesFragment phones = (SupportedDevicesFragment) AppHarness.shown(activity);
        ListView list = phones.listView;
        assertEquals(List.of("Samsung", "Xiaomi"), rows(list));

        // The same ListView object is read after the tap, so the chosen group's models replace the
        // groups in place.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(List.of("Redmi Note 8"), rows(list));
        list.getAdapter().getView(0, null, list).performClick();
        // A model tap opens an alert whose title is the model and whose message is its status
        // text, compared verbatim including the newline.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Redmi Note 8", shadowOf(dialog).getTitle().toString());
        assertEquals("Статус-does not work\nthe microphone input filters the echo",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The first back restores the group rows in the same list; the second leaves the phone
        // screen for the start screen.
        activity.onBackPressed();
        assertEquals(List.of("Samsung", "Xiaomi"), rows(list));
        activity.onBackPressed();
        assertTrue(AppHarness.shown(activity) instanceof StartFragment);
    }

    @Test
    public void screenMadeAnewByTheFrameworkLetsTheAppStartAgain() {
        AppHarness.install();
        AppHarness.server();
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
        FirstActivity activity = controller.get();
        AppHarness.shown(activity).getView().findViewById(R.id.btn_spisokTelefonov).performClick();
        assertTrue(AppHarness.shown(activity) instanceof SupportedDevicesFragment);
        // The process is restored with the list shown: the activity is made anew from its saved state.
        activity = controller.recreate().get();
        assertTrue(AppHarness.shown(activity) instanceof StartFragment);
    }
}
