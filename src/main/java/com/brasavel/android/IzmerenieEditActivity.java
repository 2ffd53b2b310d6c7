/*
 * Shows one saved measurement record, chosen by the lh_id extra. The record is loaded into
 * SpectrumMonitor.currentLog and shown on two ViewPager tabs, a graph and a log, while the note
 * field writes each edit straight into the l_hist table. The share button starts a Share job on
 * its own thread. That job reshapes the record's thermal data into per-key columns, sends it with
 * CalibrationClient and offers the returned id through a share intent. Leaving by the back key or
 * the back button reopens FirstActivity with the fromIzmerenieEdit flag, so it shows the
 * measurement list.
 */
package com.brasavel.android;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import c.b.a.a.ViewUtils;
import app.calibration.CalibrationClient;
import app.calibration.CalibrationStore;
import app.calibration.PermissionHelper;
import app.calibration.SpectrumMonitor;
import app.calibration.TabPagerAdapter;
import app.calibration.VersionInfo;
import app.calibration2.JsonMap;
import app.calibration2.LogHistory;
import app.calibration2.ThermalReader;
import app.screens.GraphFragment;
import app.screens.MeasurementLogFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class IzmerenieEditActivity extends AppCompatActivity implements View.OnClickListener, FirstActivity.BackPressedListener {

    /**
     * Share job that onClick runs on a thread of its own, since it waits for the server. It
     * reshapes the current record, sends it, and offers the returned id through a share intent;
     * its toasts go to the UI thread. The progress toast is cancelled either way.
     */
    private class Share implements Runnable{
                    /**
                     * Created and shown on the UI thread before the job starts; the job cancels it
                     * once the request has succeeded or failed.
                     */
                    private final Toast progressToast;
                    /**
                     * The outer activity, needed to post toasts through runOnUiThread from the
                     * worker thread.
                     */
                    private final IzmerenieEditActivity thisActivity;
                    /**
                     * Error texts are read from resources on the UI thread in onClick and passed
                     * in ready-made.
                     */
                    private final String parseErrorText;
                    private final String shareErrorText;

                    Share(Toast progressToast, IzmerenieEditActivity thisActivity, String parseErrorText, String shareErrorText) {
                        this.progressToast = progressToast;
                        this.thisActivity = thisActivity;
                        this.parseErrorText = parseErrorText;
                        this.shareErrorText = shareErrorText;
                    }

                    @Override
                    public void run() {
                        // Initialize new calibration client
                        final CalibrationClient calibrationClient = new CalibrationClient();
                        // Used below only to pick the key each parsed value is stored under.
                        final ThermalReader thermalReader = SpectrumMonitor.thermalReader;
                        final JsonMap savedData = SpectrumMonitor.currentLog.savedLog.toJson();

                        // Copy the record; its thermal data strings become maps of values
                        JsonMap shareData = new JsonMap(savedData);
                        // keys and values are held as two parallel lists, so the thermal entry is
                        // removed at one index from both. It is then put back as an empty list to
                        // be filled.
                        if (shareData.containsKey("termalData")) {
                            int keyIndex = shareData.keys.indexOf("termalData");
                            // containsKey reported the key but the key list has no match, so the
                            // two views of the map disagree and the job stops.
                            if (keyIndex == -1) {
                                throw new IllegalArgumentException("Key found exception");
                            }
                            try {
                                shareData.keys.remove(keyIndex);
                                shareData.values.remove(keyIndex);
                            } catch (Exception e) {
                                throw new IllegalArgumentException("Integrity violation");
                            }
                            shareData.putChecked("termalData", new ArrayList<>(), Boolean.TRUE, Boolean.FALSE);
                            // Raw strings are read from savedData, since the entry in shareData
                            // was just replaced with an empty list.
                            ArrayList rawRecords = (ArrayList) savedData.get("termalData");
                            for (int i = 0; i < rawRecords.size(); i++) {
                                String record = (String) rawRecords.get(i);
                                JsonMap parsed = new JsonMap();
                                // Each entry looks like "name":value,
                                while (record.contains("\"")) {
                                    int quoteIndex = record.indexOf("\"");
                                    String withoutQuote = record.replaceFirst("\"", "");
                                    // Removing the opening quote shifts the name's start to
                                    // quoteIndex, so the substring runs from there to the closing
                                    // quote.
                                    String name = withoutQuote.substring(quoteIndex, withoutQuote.indexOf("\""));
                                    record = record.replaceFirst("\"" + name + "\"", "");
                                    // If the number can't be read, the value stays 0.0 and is
                                    // still stored for that name.
                                    float value = 0.0F;
                                    try {
                                        int colonIndex = record.indexOf(":");
                                        String withoutColon = record.replaceFirst(":", "");
                                        value = Float.valueOf(withoutColon.substring(colonIndex, withoutColon.indexOf(",")));
                                        try {
                                            record = record.replaceFirst(":" + String.valueOf(value) + ",", "");
                                        } catch (Exception ignored) {
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    // Stored under the key returned by uniqueKey, not under the raw
                                    // name.
                                    parsed.put(thermalReader.uniqueKey(parsed, name), value);
                                }
                                ((ArrayList) shareData.get("termalData")).add(parsed);
                            }
                        }

                        // Turn the list of maps into one list of values per key
                        ArrayList records = (ArrayList) shareData.get("termalData");
                        // Example: records {a:1, b:2} and {a:3} give columns a = [1, 3] and b =
                        // [2, 0]. The first pass gathers every key seen in any record. The second
                        // gives each key one value per record, with 0.0 where a record lacks it,
                        // so every list has records.size() entries.
                        JsonMap columns = new JsonMap();
                        for (int i = 0; i < records.size(); i++) {
                            for (String key : ((JsonMap) records.get(i)).getKeys()) {
                                columns.putChecked(key, new ArrayList<>(), Boolean.FALSE, Boolean.FALSE);
                            }
                        }
                        // The key order is taken once from columns and used for every record, so
                        // all lists line up by record position.
                        ArrayList<String> columnKeys = columns.getKeys();
                        for (int i = 0; i < records.size(); i++) {
                            for (String key : columnKeys) {
                                float value = ((JsonMap) records.get(i)).containsKey(key)
                                        ? ((Float) ((JsonMap) records.get(i)).get(key)).floatValue() : 0.0F;
                                ((ArrayList) columns.get(key)).add(Float.valueOf(value));
                            }
                        }
                        // The per-record list is replaced by the columns map, and that shape is
                        // what gets sent.
                        shareData.replace("termalData", columns);

                        boolean shareOk = false;

                        // Load share data
                        try {
                            // The request is described through static CalibrationClient fields set
                            // before the task starts. responseText is emptied first and, after the
                            // task, parsed below as the server's answer.
                            CalibrationClient.shareData = shareData;
                            CalibrationClient.responseText = "";
                            CalibrationClient.requestType = "share";
                            calibrationClient.currentTask = calibrationClient.new RequestTask();
                            calibrationClient.currentTask.execute(new String[0]);

                            // Wait for the response
                            try {

                                // get() blocks until the task finishes and returns its result
                                // text.
                                final String responseText = calibrationClient.currentTask.get();
                                // The static request type and license code are reset once the
                                // answer is in.
                                CalibrationClient.requestType = "";
                                CalibrationClient.licenseCode = "";

                                shareOk = responseText == "share ok";
                            } catch (final InterruptedException | ExecutionException ignored) {
                            }
                        } catch (final Exception e) {
                            // Any other failure while starting the request shows a fixed toast.
                            // shareOk stays false, so the share-error toast below follows as well.
                            thisActivity.runOnUiThread(() -> Toast.makeText(CalibrationClient.appContext, "2131755138 093728",
                                           Toast.LENGTH_LONG).show());
                        }

                        if (shareOk) {
                            progressToast.cancel();
                            try {
                                // Example: an answer {"share":{"id":42}} gives shareId 42, which
                                // is appended as the id query value of the shared link.
                                final JSONObject response = new JSONObject(CalibrationClient.responseText);
                                final JSONObject share = response.getJSONObject("share");
                                final long shareId = share.getLong("id");

                                Intent sendIntent = new Intent();
                                // ACTION_SEND with type text/plain lets the user pick any app that
                                // accepts shared text.
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        "http://www.device-maker.example/components/com_jshopping/files/files_products/19019_supported/share.php?id=" +
                                        String.valueOf(shareId));
                                sendIntent.setType("text/plain");
                                startActivity(sendIntent);
                            } catch (final JSONException e) {
                                // A missing share object or id, or text that is not JSON, ends
                                // here.
                                thisActivity.runOnUiThread(() -> Toast.makeText(thisActivity, parseErrorText, Toast.LENGTH_LONG).show());
                            }
                        } else {
                            progressToast.cancel();
                            thisActivity.runOnUiThread(() -> Toast.makeText(thisActivity, shareErrorText, Toast.LENGTH_LONG).show());
                        }
                    }
                }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_izmerenie_edit);

        LinearLayout upButtons = (LinearLayout) findViewById(R.id.UpButtons);
        shareButton = (Button) findViewById(R.id.btn_share);
        editButton = (Button) findViewById(R.id.btn_edit);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        backButton = (Button) findViewById(R.id.btn_izmerenieEdit_back);
        zametki = (EditText) findViewById(R.id.editText_zametki);

        PermissionHelper.licenseStore.load(IzmerenieEditActivity.this);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        shareButton.setOnClickListener(IzmerenieEditActivity.this);
        editButton.setOnClickListener(IzmerenieEditActivity.this);
        deleteButton.setOnClickListener(IzmerenieEditActivity.this);
        backButton.setOnClickListener(IzmerenieEditActivity.this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A missing extra yields -1; ids below zero are treated as no record.
        logId = getIntent().getLongExtra("lh_id", -1L);
        if (logId < 0L) {
            ViewUtils.showToast(this, getResources().getString(R.string.err_reading) + " 87");
            // openFirstActivity closes this screen and returns to the measurement list, after the
            // error toast with code 87.
            openFirstActivity();
        }

        // Load the current log record
        SpectrumMonitor.loadLog(this, logId);

        // The record was just read from storage, so it is marked unsaved = false and counts as
        // unchanged.
        SpectrumMonitor.loadLogFields(this);
        SpectrumMonitor.currentLog.unsaved = false;

        VersionInfo.init(this);

        PermissionHelper.licenseStore.load(IzmerenieEditActivity.this);
        PermissionHelper.licenseStore.isAdmin();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // fragments and titles are parallel lists: index 0 is the graph tab and index 1 the log
        // tab, so each title is added together with its fragment.
        pagerAdapter = new TabPagerAdapter(fragmentManager);

        GraphFragment graphFragment = new GraphFragment();
        String graphTitle = getResources().getString(R.string.grafik);
        pagerAdapter.fragments.add(graphFragment);
        pagerAdapter.titles.add(graphTitle);
        MeasurementLogFragment logTabFragment = new MeasurementLogFragment();
        String logTitle = getResources().getString(R.string.log);
        pagerAdapter.fragments.add(logTabFragment);
        pagerAdapter.titles.add(logTitle);

        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager makes one tab per adapter page and takes the tab labels from the
        // adapter's titles.
        tabLayout.setupWithViewPager(viewPager);

        // The note is filled before the watcher is attached, so loading the text does not write it
        // back to the database.
        zametki.setText(SpectrumMonitor.currentLog.savedLog.comment);

        zametki.addTextChangedListener(new TextWatcher() {
            // Every edit writes the whole note into lh_comment of the row where lh_id equals
            // savedLog.lhId.
            public void afterTextChanged(Editable s) {
                // Save the note as the record's comment
                LogHistory currentLog = SpectrumMonitor.currentLog;
                String text = s.toString();
                // The new instance is not kept; the update goes through the static
                // CalibrationStore.db.
                new CalibrationStore(IzmerenieEditActivity.this);
                ContentValues values = new ContentValues();
                values.put("lh_comment", text);
                // Example: with lhId 7 this updates lh_comment of the l_hist row whose lh_id is 7,
                // and no other row.
                CalibrationStore.db.update("l_hist", values, "lh_id = ?",
                        new String[]{String.valueOf(currentLog.savedLog.lhId)});
            }
            // Only afterTextChanged does work; the other two callbacks are empty because
            // TextWatcher requires them.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }
    /**
     * The back key takes the same path as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        openFirstActivity();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
                // Shown at the top of the screen while the server is contacted; Share cancels it
                // after the request.
                final Toast progressToast = Toast.makeText(
                        IzmerenieEditActivity.this,
                        getResources().getString(R.string.check_server_connect),
                        Toast.LENGTH_LONG);
                progressToast.setGravity(Gravity.TOP, 0, 0);
                progressToast.show();

                // Both errors use the err_share text and are told apart by suffix: 119 when the
                // answer can't be parsed, 45697 when sharing failed.
                final String parseErrorText = getResources().getString(R.string.err_share) + " 119";
                final String shareErrorText = getResources().getString(R.string.err_share) + " 45697";
                final IzmerenieEditActivity thisActivity = IzmerenieEditActivity.this;

                // Runs on a thread of its own, so the screen is not held while it waits for the server.
                new Thread(new Share(progressToast, thisActivity, parseErrorText, shareErrorText)).start();

                break;

            case R.id.btn_izmerenieEdit_back:
                openFirstActivity();
                finish();

                break;
        }
    }
    /**
     * The fromIzmerenieEdit extra makes FirstActivity open MeasurementListFragment instead of
     * StartFragment.
     */
    public void openFirstActivity() {
        final Intent intent = new Intent(IzmerenieEditActivity.this, FirstActivity.class);
        intent.putExtra("fromIzmerenieEdit", true);
        finish();
        startActivity(intent);
    }
    public Button shareButton;
    public Button editButton;
    public Button deleteButton;
    public Button backButton;
    public EditText zametki;
    /**
     * Static, so the pager and its adapter can be reached from other classes without a reference
     * to this activity; each onCreate overwrites them.
     */
    public static ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Boxed Long holding the lh_id extra, or -1 when none was given.
     */
    public Long logId;
    public static TabPagerAdapter pagerAdapter;

}
