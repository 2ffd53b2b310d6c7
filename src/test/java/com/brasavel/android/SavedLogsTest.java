/*
 * Drives the saved-log screens end to end under Robolectric and checks both the views and the
 * l_hist and m_hist tables through AppHarness.column. The helpers write readings straight into
 * m_hist with lh_id 0 and save them through the measuring screen's Save dialog. They then reach
 * the saved-log list from the main menu. Each test then acts through row taps, the row popup's
 * buttons, alert dialogs and the edit screen. reading writes through the static
 * CalibrationStore.db, so every test first runs the harness setup (install, license, first).
 */
package com.brasavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.Reference;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.calibration.CalibrationClient;
import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import app.calibration2.LogHistory;
import app.calibration2.ParallelLists;
import app.core.measure.data.ThermalData;
import app.screens.GraphFragment;
import app.screens.MainMenuFragment;
import app.screens.MeasurementListFragment;
import app.screens.MeasurementLogFragment;
import com.brasavel.android.Fragments.IzmerenieActivity;

/** J11: saved logs (list, open with notes, share, rename, delete, delete one reading). */
@RunWith(RobolectricTestRunner.class)
public class SavedLogsTest {

    /** One reading as the measuring screen logs it (IzmerenieActivity.uiUpdateTask): an m_hist row with lh_id 0. */
    static void reading(String time, double microns, String osnov, int part, String thermal) {
        ContentValues values = new ContentValues();
        values.put("lh_id", 0L);
        values.put("mh_time", time);
        values.put("mh_density", microns);
        values.put("mh_osnov", osnov);
        // part indexes SpectrumMonitor.readings, so it must lie inside that list or get throws;
        // the same number is stored as img, which a loaded log reports back as carElements (11,
        // 11, 12 for the first log).
        values.put("h_text", SpectrumMonitor.readings.get(part).label);
        values.put("img", part);
        // Every reading gets the same bounds, which is why the loadLog test expects minValues of
        // all 0.5 and maxValues of all 0.75.
        values.put("min", 0.5);
        values.put("max", 0.75);
        values.put("termalData", thermal);
        // The row id that insert returns is ignored, so a failed insert (-1) shows up only in
        // later assertions.
        CalibrationStore.db.insert("m_hist", null, values);
    }

    /** The measuring screen's Save dialog (SaveMeasurementListener) keeps the unsaved readings as a log. */
    static void save(String name, String notes) {
        // saveButton is read as a static field of IzmerenieActivity, so the screen is built and
        // set up before the click.
        IzmerenieActivity screen = Robolectric.buildActivity(IzmerenieActivity.class).setup().get();
        IzmerenieActivity.saveButton.performClick();
        // The latest dialog is the Save dialog the click just opened; its sname and notes fields
        // receive the log's name and notes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sname)).setText(name);
        ((EditText) dialog.findViewById(R.id.notes)).setText(notes);
        dialog.findViewById(R.id.btn_save).performClick();
        screen.findViewById(R.id.btn_izmerenie_back).performClick();
    }

    /** Two logs: "Audi" (bonnet Fe 120, bonnet Al 250, roof Fe 80) and "BMW" (door Fe 95); the app open on its main menu. */
    static FirstActivity twoLogs() {
        // A Standard licence is set active before any screen or reading, and every helper below
        // relies on this setup.
        AppHarness.install();
        AppHarness.license("K1", "Standard", true);
        AppHarness.first();
        // The first three readings (two on part 11, one on part 12) go into the first log; the
        // fourth is saved alone as the second. m_hist thus holds four rows, the count the delete
        // test checks.
        reading("10:00:01", 120.0, "Fe", 11, new ThermalData().asText());
        reading("10:00:02", 250.0, "Al", 11, new ThermalData().asText());
        reading("10:00:03", 80.0, "Fe", 12, new ThermalData().asText());
        save("Audi", "left side repainted");
        reading("11:00:01", 95.0, "Fe", 1, new ThermalData().asText());
        save("BMW", "");
        // A FirstActivity is taken after both saves and switched to the main menu, whose
        // btn_moiIzmereniya button opens the saved-log list.
        FirstActivity activity = AppHarness.first();
        activity.replaceFragment(new MainMenuFragment());
        AppHarness.shown(activity).getView().findViewById(R.id.btn_moiIzmereniya).performClick();
        return activity;
    }

    /**
     * Builds a fresh row view for position from the list's adapter and clicks it; callers then
     * click the popup buttons on the returned fragment.
     */
    static MeasurementListFragment tapRow(FirstActivity activity, int position) {
        MeasurementListFragment list = (MeasurementListFragment) AppHarness.shown(activity);
        list.listView.getAdapter().getView(position, null, list.listView).performClick();
        return list;
    }

    /**
     * Each name comes from the textView_izmeneniya of a newly built row, so the order is the
     * adapter's order, which the tests expect to be save order.
     */
    static List<String> names(MeasurementListFragment list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.listView.getAdapter().getCount(); i++)
            names.add(((TextView) list.listView.getAdapter().getView(i, null, list.listView).findViewById(R.id.textView_izmeneniya)).getText().toString());
        return names;
    }

    /** The popup's "open" on a row: the edit screen started with the log's id. */
    static IzmerenieEditActivity open(FirstActivity activity, int position) {
        tapRow(activity, position).openButton.performClick();
        // The open button does not show the edit screen itself; it queues an Intent, which is
        // built here into the activity the system would start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        IzmerenieEditActivity screen = Robolectric.buildActivity(IzmerenieEditActivity.class, intent).setup().get();
        // Runs the work queued on the main looper so the edit screen's pages are filled before the
        // caller reads them.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Reads the TextView with the given id from every row of the log's list, in adapter order.
     */
    static List<String> logColumn(MeasurementLogFragment log, int id) {
        List<String> texts = new ArrayList<>();
        ListView list = log.listView;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void theListShowsEachSavedLogByName() {
        FirstActivity activity = twoLogs();
        MeasurementListFragment list = (MeasurementListFragment) AppHarness.shown(activity);
        assertEquals(List.of("Audi", "BMW"), names(list));
        // The list's emptyText holds the my_measurements string even while rows exist; only its
        // text is checked, not its visibility.
        assertEquals(activity.getString(R.string.my_measurements), list.emptyText.getText().toString());
        list.backButton.performClick();
        assertTrue(AppHarness.shown(activity) instanceof MainMenuFragment);

        // Each visit closes its query: the list shown again leaves open only what its store opens.
        // Only guards opened since the first look count, so the finalizer closing older ones does
        // not change the result; the test's own store is kept reachable for the same reason.
        Set<?> guards = ReflectionHelpers.getStaticField(ShadowCloseGuard.class, "openCloseGuards");
        // With an empty "before", this copies every guard open right now, the baseline that later
        // counts subtract.
        Set<Object> before = openedSince(guards, Set.of());
        new CalibrationStore(activity);
        SQLiteDatabase storeDb = CalibrationStore.db;
        // store is how many guards one CalibrationStore opens; showing the list again must add
        // exactly that many more, its own store's, and none left by its query. With one guard per
        // store, the count after the list appears must be 2.
        int store = openedSince(guards, before).size();
        activity.replaceFragment(new MeasurementListFragment());
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(2 * store, openedSince(guards, before).size());
        // The fence follows the final count, so storeDb and its guard cannot be collected before
        // the assertion.
        Reference.reachabilityFence(storeDb);
    }

    /**
     * The copy is made while holding the set's own lock, so a guard added or removed on another
     * thread cannot disturb the iteration; the returned set belongs to the caller.
     */
    static Set<Object> openedSince(Set<?> guards, Set<Object> before) {
        synchronized (guards) {
            Set<Object> opened = new HashSet<>(guards);
            opened.removeAll(before);
            return opened;
        }
    }

    @Test
    public void anOpenedLogShowsItsReadingsInTheCurrentUnitAndKeepsItsNotes() {
        FirstActivity activity = twoLogs();
        // Unit 1 is stored before the screen is opened, so the log is shown in millimetres from
        // its first load.
        new CalibrationStore(activity).saveParam("EdIzmer", 1, "", false, 0d); // millimetres, as the settings spinner stores it
        activity = AppHarness.first(new Intent().putExtra("fromIzmerenieEdit", true));
        IzmerenieEditActivity screen = open(activity, 0);

        assertEquals("left side repainted", screen.zametki.getText().toString());
        MeasurementLogFragment log = (MeasurementLogFragment) IzmerenieEditActivity.pagerAdapter.getItem(1);
        // Expected texts use the same double arithmetic and string conversion, so the screen must
        // print 0.001 × microns exactly as Java's default conversion does, rounding included.
        assertEquals(List.of(0.001 * 120 + " мм", 0.001 * 250 + " мм", 0.001 * 80 + " мм"), logColumn(log, R.id.txt_izmerenieEditLog_density));
        assertEquals(List.of("10:00:01", "10:00:02", "10:00:03"), logColumn(log, R.id.txt_izmerenieEditLog_time));
        GraphFragment graph = (GraphFragment) IzmerenieEditActivity.pagerAdapter.getItem(0);
        // Two rows because the first log's readings cover two parts, 11 and 12.
        assertEquals(2, graph.recyclerView.getAdapter().getItemCount()); // bonnet, roof
        // A row holder bound again to the other part shows that part's bars alone.
        GraphFragment.BarAdapter.BarViewHolder row = (GraphFragment.BarAdapter.BarViewHolder) graph.adapter.onCreateViewHolder(graph.recyclerView, 0);
        // One holder is bound to row 0 and then to row 1; equal counts mean the second bind
        // dropped the first part's bars instead of adding to them.
        graph.adapter.onBindViewHolder(row, 0);
        graph.adapter.onBindViewHolder(row, 1);
        assertEquals(row.indices.size(), row.progressContainer.getChildCount());
        // 250 is the largest of the log's three readings.
        assertEquals("250", graph.maxValueView.getText().toString());

        screen.zametki.setText("left side repainted, roof original");
        // Only typing, no save click, is needed: the first log's lh_comment already holds the new
        // notes, while the second log's stays empty.
        assertEquals(List.of("left side repainted, roof original", ""), AppHarness.column("SELECT lh_comment FROM l_hist ORDER BY lh_id"));

        screen.findViewById(R.id.btn_izmerenieEdit_back).performClick();
        // Going back starts an activity and finishes the edit screen; building FirstActivity from
        // that intent must land on the saved-log list.
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertTrue(screen.isFinishing());
        FirstActivity again = AppHarness.first(back);
        assertTrue(AppHarness.shown(again) instanceof MeasurementListFragment);
    }

    @Test
    public void shareSendsTheLogWithItsThermalColumnsAndOffersTheLink() throws Exception {
        AppHarness.install();
        AppHarness.license("K1", "Standard", true);
        AppHarness.first();
        // "cpu" is listed twice, so the first reading carries three values under two distinct zone
        // names; the second carries only one cpu value.
        ArrayList<String> zones = new ArrayList<>(List.of("cpu", "cpu", "battery"));
        reading("09:00:01", 110.0, "Fe", 0, new ThermalData(zones, new ArrayList<>(List.of(41.5f, 45f, 30.25f))).asText());
        reading("09:00:02", 130.0, "Fe", 0, new ThermalData(new ArrayList<>(List.of("cpu")), new ArrayList<>(List.of(39f))).asText());
        save("Golf", "");
        FirstActivity activity = AppHarness.first(new Intent().putExtra("fromIzmerenieEdit", true));
        IzmerenieEditActivity screen = open(activity, 0);
        // The server's stored list collects every log the app posts, in arrival order.
        stubs.server.StubServer server = AppHarness.server();

        screen.shareButton.performClick();
        // The connecting toast appears at the click, before any answer arrives.
        assertEquals(screen.getString(R.string.check_server_connect), ShadowToast.getTextOfLatestToast());
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        Measuring.until("the link offered", () -> {
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && Intent.ACTION_SEND.equals(next.getAction());
        });
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The link's id equals the number of entries stored after this share, e.g. id 1 after the
        // first share to a fresh server.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("share.php?id=" + server.stored.size()));
        JSONObject shared = (JSONObject) server.stored.get(server.stored.size() - 1);
        assertEquals("Golf", shared.getString("name"));
        // Removing ".0" makes the comparison independent of how JSON prints whole doubles, so
        // 110.0 compares as 110.
        assertEquals("[110,130]", shared.getJSONArray("density_value").toString().replace(".0", ""));
        // "cpu":41.5,"cpu":45.0,"battery":30.25, : a repeated zone gets its own column; a zone a reading lacks reads 0.
        JSONObject thermal = shared.getJSONObject("termalData");
        assertEquals("[41.5,39]", thermal.getJSONArray("cpu").toString().replace(".0", ""));
        // The second cpu value goes under the key "cpu_": 45 from the first reading, then 0
        // because the second reading has one cpu value only.
        assertEquals("[45,0]", thermal.getJSONArray("cpu_").toString().replace(".0", ""));
        assertEquals("[30.25,0]", thermal.getJSONArray("battery").toString().replace(".0", ""));

        // A server that takes the request and never answers: the screen is not held while it waits.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Port 0 binds any free port; the socket accepts connections but nothing ever reads or
            // replies. It becomes the only entry in serverList.
            CalibrationClient.serverList = new ParallelLists(new String[] {"http://127.0.0.1:" + silent.getLocalPort() + "/"}, new Boolean[] {false});
            screen.shareButton.performClick();
            // After 100 ms of main-looper time the latest toast is still the connecting one, so
            // the click returned without waiting on the reply.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals(screen.getString(R.string.check_server_connect), ShadowToast.getTextOfLatestToast());
        }
        // The server gone, the share fails.
        Measuring.until("the share error", () -> (screen.getString(R.string.err_share) + " 45697").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void renameStoresTheNameAndAnEmptyNameKeepsTheDialogOpen() {
        FirstActivity activity = twoLogs();
        MeasurementListFragment list = tapRow(activity, 1);
        list.renameButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's view is the name field itself, prefilled with the tapped log's current
        // name.
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals("BMW", name.getText().toString());

        name.setText("   ");
        // A name of blanks only is refused: the dialog stays up and l_hist is unchanged.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(List.of("Audi", "BMW"), AppHarness.column("SELECT lh_name FROM l_hist ORDER BY lh_id"));

        // The trailing blank is trimmed before storing.
        name.setText("BMW X5 ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("Audi", "BMW X5"), AppHarness.column("SELECT lh_name FROM l_hist ORDER BY lh_id"));
        // The list already shows the new name without being reopened.
        assertEquals(List.of("Audi", "BMW X5"), names(list));
    }

    @Test
    public void deleteRemovesTheLogWithItsReadingsAndCancelOnlyCloses() {
        FirstActivity activity = twoLogs();
        MeasurementListFragment list = tapRow(activity, 0);
        list.deleteButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancel only dismisses; both logs and all four readings remain.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dismissal and any work the button posted before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("Audi", "BMW"), AppHarness.column("SELECT lh_name FROM l_hist ORDER BY lh_id"));
        assertEquals("4", AppHarness.column("SELECT count(*) FROM m_hist").get(0));

        tapRow(activity, 0).deleteButton.performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("BMW"), AppHarness.column("SELECT lh_name FROM l_hist"));
        // Deleting the first log also removed its three readings from m_hist, leaving only the
        // second log's 95.
        assertEquals(List.of("95"), AppHarness.column("SELECT mh_density FROM m_hist"));
        assertEquals(List.of("BMW"), names(list));
    }

    @Test
    public void deletingOneReadingOfAnOpenedLogRefreshesItsListAndGraph() {
        FirstActivity activity = twoLogs();
        // An Administrator licence is made active after the logs are saved and before the log is
        // opened.
        AppHarness.license("ADM1", "Administrator", true); // an admin: the saved-log screen still has no admin tab
        IzmerenieEditActivity screen = open(activity, 0);
        MeasurementLogFragment log = (MeasurementLogFragment) IzmerenieEditActivity.pagerAdapter.getItem(1);
        // Deletes the first row, the reading of 120, through its own delete button.
        log.listView.getAdapter().getView(0, null, log.listView).findViewById(R.id.btn_izmerenieEditLog_delete).performClick();

        // The remaining readings stay in insert order by mh_id; the second log's 95 is untouched.
        assertEquals(List.of("250", "80", "95"), AppHarness.column("SELECT mh_density FROM m_hist ORDER BY mh_id"));
        assertEquals(List.of("10:00:02", "10:00:03"), logColumn(log, R.id.txt_izmerenieEditLog_time));
        assertEquals(List.of("Al", "Fe"), logColumn(log, R.id.txt_izmerenieEditLog_osnov));
        GraphFragment graph = (GraphFragment) IzmerenieEditActivity.pagerAdapter.getItem(0);
        // The graph's maximum is recomputed from what is left, now 250.
        assertEquals("250", graph.maxValueView.getText().toString());
        // The RecyclerView creates its row views only after a measure and layout, here at 1000 by
        // 400.
        graph.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        graph.recyclerView.layout(0, 0, 1000, 400);
        // A bar's tab background is a ColorDrawable only for an iron reading, so the expected list
        // is false for the Al bar and true for the Fe one.
        List<Boolean> ironBars = new ArrayList<>(); // bonnet Al 250, roof Fe 80: a bar not on iron is grey
        for (int i = 0; i < graph.recyclerView.getChildCount(); i++) {
            ViewGroup bars = graph.recyclerView.getChildAt(i).findViewById(R.id.linearlayout_progresses);
            for (int j = 0; j < bars.getChildCount(); j++)
                ironBars.add(bars.getChildAt(j).findViewById(R.id.tab).getBackground() instanceof ColorDrawable);
        }
        assertEquals(List.of(false, true), ironBars);
    }

    @Test
    public void loadLogFillsTheUnsavedLogForIdZeroAndTheSavedLogForASavedId() {
        FirstActivity activity = twoLogs();
        // A fifth reading with lh_id 0 and hand-written thermal text stays unsaved next to the two
        // saved logs.
        reading("12:00:01", 60.0, "Fe", 4, "\"cpu\":40.0,");
        long audi = Long.parseLong(AppHarness.column("SELECT lh_id FROM l_hist WHERE lh_name = 'Audi'").get(0));

        // Id 0 fills unsavedLog with the single unsaved reading and leaves savedLog empty.
        SpectrumMonitor.loadLog(activity, 0L);
        LogHistory unsaved = SpectrumMonitor.currentLog;
        assertEquals(List.of(60.0), unsaved.unsavedLog.densityValues);
        assertEquals(List.of("\"cpu\":40.0,"), unsaved.unsavedLog.thermalData);
        assertEquals(0, (int) unsaved.savedLog.count());

        // A saved id does the reverse: savedLog holds that log's name, comment and readings in
        // order, and unsavedLog is empty.
        SpectrumMonitor.loadLog(activity, audi);
        LogHistory.LogData saved = SpectrumMonitor.currentLog.savedLog;
        assertEquals(0, (int) SpectrumMonitor.currentLog.unsavedLog.count());
        assertEquals(audi, (long) saved.lhId);
        assertEquals("Audi", saved.name);
        assertEquals("left side repainted", saved.comment);
        assertEquals(List.of(120.0, 250.0, 80.0), saved.densityValues);
        assertEquals(List.of("Fe", "Al", "Fe"), saved.osnov);
        assertEquals(List.of(11, 11, 12), saved.carElements);
        assertEquals(List.of(0.5, 0.5, 0.5), saved.minValues);
        assertEquals(List.of(0.75, 0.75, 0.75), saved.maxValues);
    }
}
