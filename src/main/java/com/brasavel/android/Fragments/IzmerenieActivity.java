/*
 * Runs the measurement screen: a background thread wakes about every 20 ms and posts uiUpdateTask
 * to the main thread, and measureSemaphore lets only one such post be outstanding at a time. Each
 * tick reads static state in SpectrumMonitor, Calibration, AppState and LicenseManager. From it
 * the tick picks a readiness status and updates the value text, the progress bar and the
 * ready-button image. On the first positive reading of a measurement it inserts one m_hist row and
 * appends it to the graph and log tabs. Car-part buttons on two swappable panels, front/back and
 * left/right, set the selected part in SpectrumMonitor.currentLog, which every stored record
 * copies; onCreate builds views, tabs, receivers and both threads, and exitMeasuring tears the
 * session down and returns to FirstActivity.
 */
package com.brasavel.android.Fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import c.b.a.a.ViewUtils;
import app.calibration.AppState;
import app.calibration.Calibration;
import app.calibration.CalibrationStore;
import app.calibration.PermissionHelper;
import app.calibration.Regression;
import app.calibration.SpectrumMonitor;
import app.calibration.TabPagerAdapter;
import app.calibration.VersionInfo;
import app.calibration2.LicenseManager;
import app.calibration2.LogHistory;
import app.core.measure.data.ThermalData;
import app.calibration2.ThermalReader;
import app.calibration2.TrackInfo;
import app.screens.AdminFragment;
import app.screens.DismissDialogListener;
import app.screens.FlashOffRunnable;
import app.screens.FlashOnRunnable;
import app.screens.GraphFragment;
import app.screens.MeasurementLogFragment;
import app.screens.SaveMeasurementListener;

import com.google.android.material.tabs.TabLayout;
import com.brasavel.android.Data.Storage;
import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * The activity is its own click listener for every button, including the part buttons that are
 * re-created each time a panel is inflated. The static fields below (pagerAdapter, viewPager,
 * saveButton, headsetReceiver) belong to the class, not the instance, so they are reassigned by
 * whichever instance last ran onCreate.
 */
public class IzmerenieActivity extends AppCompatActivity implements View.OnClickListener, FirstActivity.BackPressedListener {

    /**
     * Created in onCreate; there it only supplies the stored "otkl" text that the admin readout
     * appends.
     */
    private CalibrationStore storageHelper;

    /**
     * Tab order is fixed in onCreate: AdminFragment only when LicenseManager.admin is set, then
     * GraphFragment, then MeasurementLogFragment. uiUpdateTask fetches tabs by position, so it
     * depends on that order.
     */
    public static TabPagerAdapter pagerAdapter;
    public static ViewPager viewPager;
    public TabLayout tabLayout;
    public Camera camera;
    public Camera.Parameters cameraParameters;
    public Dialog saveDialog;

    public Button correctZeroButton;
    public Button measureBackButton;
    public Button editButton, readyButton, rotateFrontButton,
            rotateSideButton, flashButton;

    public TextView editHintText, valueText, feText, chargeAlertText;
    public ProgressBar progressBar;
    /**
     * Set at the end of every tick to the value chosen for that tick; it is nonzero only on the
     * state-2 path, and a positive value triggers recording.
     */
    public Double lastMeasured = 0.0;
    public String frontBackSide;
    public String leftRightSide;
    public ImageView selectedPartImage;
    public static Button saveButton;
    public Thread zeroUpdateThread, chartUpdateThread;

    public String otklText = "";
    public boolean flashOn = false;
    /**
     * Latch for recording. It becomes true once a positive value is stored and false only when a
     * tick yields exactly 0. A state-2 result that stays positive over many 20 ms ticks is
     * therefore stored once, not once per tick.
     */
    public Boolean stopped = false;
    /**
     * Re-entry guard for uiUpdateTask; when it is set the task body is skipped, but the semaphore
     * is still released at the end of run.
     */
    public Boolean busy = false;
    public final Handler uiHandler = new Handler();

    /**
     * Posted to uiHandler, which is created with the activity on the main thread, so all view
     * updates here run on the UI thread. The release at the end of run lets zeroUpdateThread
     * acquire again and post the next tick.
     */
    public final Runnable uiUpdateTask = new Runnable() {
        @Override
        public void run() {
            if (!busy) {
                busy = true;
                float[] elements = SpectrumMonitor.floatBuffer;
                // Called before any SpectrumMonitor field is read, so every value displayed or
                // stored below comes from this tick's update.
                SpectrumMonitor.updateReadings(IzmerenieActivity.this);
                // Admin-only diagnostics: builds text for the AdminFragment views and the stage
                // hint, and touches no measurement state.
                if (LicenseManager.admin) {
                    String adminInfo = "Volume:" + String.valueOf(AppState.getVolume(IzmerenieActivity.this));
                    adminInfo += " Amplifer_k:" + AppState.toneController.getVolumes().toString() + " Redmi_k" + String.format("%.3f", SpectrumMonitor.scale) + "\n";
                    adminInfo += "Speed:" + String.format("%.6f", SpectrumMonitor.averageRatio) + " Mes/sec:" + String.format("%.2f", SpectrumMonitor.readsPerSecond) + "\n";
                    String opsInfo;
                    // The per-tone reads below use SpectrumMonitor.selected as an index, so they
                    // run only when at least one tone exists; with none, placeholder dashes are
                    // shown instead.
                    if (AppState.toneController.toneCount() > 0) {
                        opsInfo = "iOps:" + String.format("%.2f", SpectrumMonitor.averages.get(SpectrumMonitor.selected));
                        String mini = String.format("%.2f", SpectrumMonitor.minimums.get(SpectrumMonitor.selected));
                        // The formatted minimum is cut to its first 10 characters when longer.
                        opsInfo += " MiniOps:" + ((mini.length() > 10) ? mini.substring(0, 10) : mini);
                        opsInfo += " MaxiOps:" + String.format("%.2f", SpectrumMonitor.holdValues.get(SpectrumMonitor.selected));
                        opsInfo += "DetectiOpsByTimeLimit = " + String.valueOf(SpectrumMonitor.timedOut);
                        opsInfo += " otkl=" + otklText;
                    } else {
                        opsInfo = "iOps: --";
                        opsInfo += " MiniOps: --";
                        opsInfo += " MaxiOps: --";
                    }
                    adminInfo += opsInfo;
                    // Position 0 holds the AdminFragment exactly when admin is set, which this
                    // branch requires, so the cast matches the tab order built in onCreate.
                    AdminFragment adminFragment = (AdminFragment) pagerAdapter.instantiateItem(viewPager, 0);
                    String avgStr = ViewUtils.formatValues(SpectrumMonitor.averages, 3);
                    String stateInfo = "Stage:" + String.valueOf(SpectrumMonitor.state) +
                            " StableZero:" + ViewUtils.formatValues(SpectrumMonitor.current, 3);
                    String lostAverages = "LostDetectiOps:" + String.valueOf(SpectrumMonitor.idle) +
                            " DetectedNOps:" + ViewUtils.formatValues(SpectrumMonitor.ratios, 2);
                    TextView opsText = adminFragment.operationsText;
                    // All four views must exist before writing; until the fragment has built its
                    // layout they are null and the texts are simply skipped for this tick.
                    if (opsText != null && adminFragment.dateText != null && adminFragment.dateText2 != null && adminFragment.dateText3 != null) {
                        opsText.setText(
                                avgStr + "   DetectedNOps:" + ViewUtils.formatValues(SpectrumMonitor.savedValues, 3) +
                                        " Freq:" + ViewUtils.formatValues(AppState.toneController.getFrequencies(), 3)
                        );
                        adminFragment.dateText.setText(stateInfo);
                        adminFragment.dateText2.setText(lostAverages);
                        adminFragment.dateText3.setText(adminInfo);
                    }
                    // dialog and opsCountText are checked together, so this extended readout is
                    // written only while both exist.
                    if (adminFragment.dialog != null && adminFragment.opsCountText != null) {
                        String dialogInfo;
                        if (AppState.toneController.toneCount() > 0) {
                            dialogInfo = "iOps:" + ViewUtils.formatValues(SpectrumMonitor.averages, 3) +
                                    "DetectedNOps:" + ViewUtils.formatValues(SpectrumMonitor.savedValues, 2) +
                                    " Freq:" + ViewUtils.formatValues(AppState.toneController.getFrequencies(), 3) +
                                    "\nDetectedNOps:" + ViewUtils.formatValues(SpectrumMonitor.ratios, 2) +
                                    "\nStage:" + String.valueOf(SpectrumMonitor.state) +
                                    " LastStableZero:" + ViewUtils.formatValues(SpectrumMonitor.current, 3) +
                                    " OLDNOps:" + String.format("%.0f", SpectrumMonitor.computeScale(
                                    SpectrumMonitor.current.get(AppState.toneController.selected).doubleValue(),
                                    SpectrumMonitor.gated.get(AppState.toneController.selected).doubleValue())) +
                                    "\nLastDetectedIOps: " + SpectrumMonitor.previous.toString() +
                                    " AnalogSin: " + String.format("%.4f", SpectrumMonitor.spectra.get(AppState.toneController.selected)[1]);
                        } else {
                            dialogInfo = "no freq";
                        }
                        adminFragment.opsCountText.setText(dialogInfo);
                    }
                    // Modes 1 and 3 show progress as fullWindowCount over the size of
                    // primaryWindows, for example "Этап № 1 (4 / 10)" when 4 of 10 windows are
                    // full.
                    if (SpectrumMonitor.mode == 1 || SpectrumMonitor.mode == 3) {
                        String progress = String.valueOf(SpectrumMonitor.fullWindowCount) +
                                " / " + String.valueOf(SpectrumMonitor.primaryWindows.size());
                        editHintText.setText("Этап № " + String.valueOf(SpectrumMonitor.mode) + " (" + progress + ")");
                    }
                }
                Button gotovIzmeriniakButton; // Кнопка "Готово к измерению"
                gotovIzmeriniakButton = readyButton;
                // Only hides the alert here; showing it again happens on the ready measuring path
                // below, so the alert appears only while a measurement can run.
                if (chargeAlertText.getVisibility() == View.VISIBLE && !SpectrumMonitor.charging) {
                    chargeAlertText.setVisibility(View.INVISIBLE);
                }
                // Status codes: 1 when PermissionHelper.allGranted is false, 2 when
                // Calibration.osnovStatus is not 1, 3 when AppState.headsetState is not 1, and 0
                // when all three pass. The initial 4 survives only if a check throws, and it
                // selects the default branch with the unknown-error image.
                Integer status = 4;
                try {
                    if (!PermissionHelper.allGranted()) {
                        status = 1;
                    } else if (Calibration.osnovStatus != 1) {
                        status = 2;
                    } else if (AppState.headsetState != 1) {
                        status = 3;
                    } else {
                        status = 0;
                    }
                } catch (Exception e) {
                }
                // Zero on every path except state 2, where it takes SpectrumMonitor.targetValue.
                double measured;
                if (status != 0) {
                    switch (status) {
                        case 1:
                            valueText.setText(Calibration.configStore.formatCurrent(0.0d, false));
                            feText.setText("");
                            SpectrumMonitor.setButtonBackground(IzmerenieActivity.this, gotovIzmeriniakButton, R.drawable.ic_izmerenie_no_permissions);
                            break;
                        case 2:
                            valueText.setText(Calibration.configStore.formatCurrent(0.0d, false));
                            feText.setText("");
                            SpectrumMonitor.setButtonBackground(IzmerenieActivity.this, gotovIzmeriniakButton, R.drawable.ic_izmerenie_no_calibr);
                            break;
                        case 3:
                            valueText.setText(Calibration.configStore.formatCurrent(0.0d, false));
                            feText.setText("");
                            SpectrumMonitor.setButtonBackground(IzmerenieActivity.this, gotovIzmeriniakButton, R.drawable.ic_izmerenie_no_datchik);
                            break;
                        default:
                            // The default case, reached only when a check threw, is the one case
                            // that passes true as the second formatCurrent argument and leaves
                            // feText unchanged.
                            valueText.setText(Calibration.configStore.formatCurrent(0.0d, true));
                            SpectrumMonitor.setButtonBackground(IzmerenieActivity.this, gotovIzmeriniakButton, R.drawable.ic_izmerenie_unknown_error);
                            break;
                    }
                    measured = 0.0d;
                } else {
                    // The measuring path runs when the list is empty or the selected tone's value
                    // is nonzero. A value of exactly 0.0 shows the "starting" text instead, and
                    // exitMeasuring refills the list with zeros, so each new session starts there.
                    // The size test guards the get against an empty list.
                    if (SpectrumMonitor.current.size() <= 0 || SpectrumMonitor.current.get(SpectrumMonitor.selected).doubleValue() != 0.0d) {
                        if (SpectrumMonitor.charging && chargeAlertText.getVisibility() == View.INVISIBLE) {
                            chargeAlertText.setVisibility(View.VISIBLE);
                        }
                        // State 0: no measurement in progress. The progress bar shows the drift of
                        // the smoothing window, and the button shows the ready image.
                        if (SpectrumMonitor.state == 0) {
                            Calibration.osnovCache.title = "";
                            SpectrumMonitor.SmoothingWindow sw = SpectrumMonitor.smoothingWindow;
                            if (sw != null) {
                                int count = sw.values.size();
                                int percentValue;
                                // The regression needs more than 5 samples; with 5 or fewer the
                                // bar shows 0.
                                if (count > 5) {
                                    Regression regression = new Regression();
                                    int[] index = regression.indices(count);
                                    double[] line = regression.fitLine(index, sw.values);
                                    Calibration.OsnovSet osnovSet = Calibration.osnovCache;
                                    // Reference level is the intercept raised by a fraction of
                                    // itself: line[1] * (1 + 1 / pollIntervalMs). For example,
                                    // intercept 200 and pollIntervalMs 100 give 202.
                                    Double valueHigh = line[1] / SpectrumMonitor.pollIntervalMs * 1.0 + line[1];
                                    double startScale = SpectrumMonitor.computeScale(line[1], valueHigh);
                                    // Uses line[0] as slope and line[1] as intercept, so this is
                                    // the fitted value at the last sample index.
                                    double endValue = index[index.length - 1] * line[0] + line[1];
                                    double endScale = SpectrumMonitor.computeScale(endValue, valueHigh);
                                    // Drift as progress: the scale change from the first to the
                                    // last fitted point, divided by the window factor and by
                                    // 0.0025. For example, a change of 0.01 with factor 2 gives
                                    // 0.005 / 0.0025 = 2. ProgressBar.setProgress clamps to the
                                    // bar's range.
                                    percentValue = (int) Math.round(Math.abs(startScale - endScale) / sw.factor.doubleValue() / 0.0025);
                                } else {
                                    percentValue = 0;
                                }
                                progressBar.setProgress(percentValue);
                            }
                            // Keeping traceEnabled true through states 0 and 1 lets the first
                            // state-2 tick run the one-time result display below.
                            SpectrumMonitor.traceEnabled = true;
                            // The second argument is true exactly when targetValue is negative.
                            valueText.setText(Calibration.configStore.formatCurrent(SpectrumMonitor.targetValue, !(SpectrumMonitor.targetValue >= 0.0)));
                            feText.setText("");
                            SpectrumMonitor.setButtonBackground(IzmerenieActivity.this, gotovIzmeriniakButton, R.drawable.ic_izmerenie_redy);
                            // Stamped only in state 0. State 1 shows the live value only once more
                            // than 1000 ms have passed since the last state-0 tick.
                            SpectrumMonitor.lastUpdate = System.currentTimeMillis();
                            measured = 0.0d;
                        } else {
                            progressBar.setProgress(0);
                            // When finished is set, the target is shown with the non-stop image
                            // and nothing is recorded, since measured stays 0.
                            if (SpectrumMonitor.finished) {
                                valueText.setText(Calibration.configStore.formatCurrent(SpectrumMonitor.targetValue, !(SpectrumMonitor.targetValue >= 0.0)));
                                SpectrumMonitor.setButtonBackground(IzmerenieActivity.this, gotovIzmeriniakButton, R.drawable.ic_izmerenie_non_stop);
                                measured = 0.0d;
                            } else {
                                if (SpectrumMonitor.state == 1) {
                                    SpectrumMonitor.traceEnabled = true;
                                    if (SpectrumMonitor.lastUpdate + 1000L < System.currentTimeMillis()) {
                                        SpectrumMonitor.showValue(valueText);
                                        if (LicenseManager.combinedLimits.isAlEnabled()) {
                                            feText.setText(Calibration.osnovCache.title);
                                        }
                                        SpectrumMonitor.setButtonBackground(IzmerenieActivity.this, gotovIzmeriniakButton, R.drawable.ic_izmerenie_in_progress);
                                    }
                                }
                                // State 2 runs once with traceEnabled set: it shows the result,
                                // stamps pendingTime, clears traceEnabled and arms alarmEnabled.
                                // Later ticks switch the button to the finish image once more than
                                // 500 ms have passed.
                                if (SpectrumMonitor.state == 2) {
                                    if (SpectrumMonitor.traceEnabled) {
                                        // An in-band, non-negative target shows the formatted
                                        // target. Otherwise, while ready is false, the live value
                                        // is shown; if neither holds, the texts are left
                                        // unchanged.
                                        if (SpectrumMonitor.inBand && SpectrumMonitor.targetValue >= 0.0d) {
                                            if (LicenseManager.combinedLimits.isAlEnabled()) {
                                                feText.setText(Calibration.osnovCache.title);
                                            }
                                            valueText.setText(Calibration.configStore.formatCurrent(SpectrumMonitor.targetValue, !(SpectrumMonitor.targetValue >= 0.0)));
                                        } else if (!SpectrumMonitor.ready) {
                                            SpectrumMonitor.showValue(valueText);
                                            if (LicenseManager.combinedLimits.isAlEnabled()) {
                                                feText.setText(Calibration.osnovCache.title);
                                            }
                                        }
                                        SpectrumMonitor.pendingTime = System.currentTimeMillis();
                                        SpectrumMonitor.traceEnabled = false;
                                        SpectrumMonitor.alarmEnabled = true;
                                    } else if (SpectrumMonitor.alarmEnabled && System.currentTimeMillis() - SpectrumMonitor.pendingTime > 500L) {
                                        SpectrumMonitor.setButtonBackground(IzmerenieActivity.this, gotovIzmeriniakButton, R.drawable.ic_izmerenie_finish);
                                    }
                                    // Assigned on every state-2 tick, not only the first; the
                                    // stopped latch is what keeps it from being recorded
                                    // repeatedly.
                                    measured = SpectrumMonitor.targetValue;
                                } else {
                                    measured = 0.0d;
                                }
                            }
                        }
                    } else {
                        valueText.setText(R.string.starting);
                        feText.setText("");
                        SpectrumMonitor.setButtonBackground(IzmerenieActivity.this, gotovIzmeriniakButton, R.drawable.ic_izmerenie_in_progress);
                        measured = 0.0d;
                    }
                }
                lastMeasured = measured;
                // Records only a positive value that has not been stored yet. A zero tick re-arms
                // the latch; a negative value neither records nor re-arms it.
                if (lastMeasured > 0.0d && !stopped) {
                    int selctedIndex = AppState.toneController.selected;
                    String osnovTitle = Calibration.osnovCache.title;
                    LogHistory logHistory = SpectrumMonitor.currentLog;
                    IzmerenieActivity izmerenieActivity = IzmerenieActivity.this;
                    Double density = lastMeasured;
                    // min and max are the current and gated values of the selected tone at the
                    // moment of recording.
                    double min = SpectrumMonitor.current.get(selctedIndex).doubleValue();
                    double max = SpectrumMonitor.gated.get(selctedIndex).doubleValue();
                    ThermalReader thermalReader = SpectrumMonitor.thermalReader;
                    String thermalData;
                    // If reading the zones throws, an empty ThermalData is stored in its place, so
                    // a record is still written.
                    try {
                        thermalData = new ThermalData(thermalReader.zoneTypes, thermalReader.temperatures).asText();
                    } catch (Exception e) {
                        thermalData = new ThermalData().asText();
                    }
                    new CalibrationStore(izmerenieActivity);
                    String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                    Long logId = 0L;
                    String itemName = logHistory.selectedItemName;
                    Integer itemIndex = logHistory.selectedItem;
                    // One m_hist row per measurement; "img" receives the selected part index and
                    // "h_text" its label, both taken from currentLog.
                    ContentValues values = new ContentValues();
                    values.put("lh_id", logId);
                    values.put("mh_time", time);
                    values.put("mh_density", density);
                    values.put("mh_osnov", osnovTitle);
                    values.put("h_text", itemName);
                    values.put("img", itemIndex);
                    values.put("min", Double.valueOf(min));
                    values.put("max", Double.valueOf(max));
                    values.put("termalData", thermalData);
                    // The insert's return value becomes the record's id in the in-memory log, so
                    // log entries and table rows can be matched by id.
                    logHistory.addRecord(CalibrationStore.db.insert("m_hist", null, values), time, density, osnovTitle,
                            logHistory.selectedItemName, logHistory.selectedItem, min, max, thermalData);
                    // keep at most 100 unsaved records
                    int recordCount = logHistory.unsavedLog.count();
                    // Removes from index 0, the oldest record, once per surplus record; for
                    // example, 103 records lead to three deletions.
                    if (recordCount > 100) {
                        for (int i2 = 0; i2 < recordCount - 100; i2++) {
                            logHistory.deleteItem(izmerenieActivity, 0);
                        }
                    }
                    // With the admin tab first, the log tab is at 2; without it, at 1. The graph
                    // tab always sits just before the log tab.
                    int logTabIndex;
                    if (LicenseManager.admin) {
                        logTabIndex = 2;
                    } else {
                        logTabIndex = 1;
                    }

                    GraphFragment graphRef = (GraphFragment) pagerAdapter.instantiateItem(viewPager, logTabIndex - 1);
                    graphRef.loadGraph();

                    MeasurementLogFragment logFragment = (MeasurementLogFragment) pagerAdapter.instantiateItem(viewPager, logTabIndex);
                    // The row is appended only while the log fragment's list view exists.
                    if (logFragment.listView != null) {
                        if (logFragment.items == null) {
                            logFragment.items = new ArrayList<>();
                        }
                        // The adapter is static and created once, over the items list of the
                        // fragment present at that time.
                        if (MeasurementLogFragment.sharedAdapter == null) {
                            MeasurementLogFragment.sharedAdapter = logFragment.new LogAdapter(logFragment.items, logFragment.getContext());
                        }
                        ArrayList<TrackInfo> list = logFragment.items;
                        LogHistory.LogData log = SpectrumMonitor.currentLog.unsavedLog;
                        // The last entry is the record just added by addRecord; its label and icon
                        // come from readings at the stored part index.
                        int last = log.ids.size() - 1;
                        list.add(new TrackInfo(log.ids.get(last), log.times.get(last),
                                log.densityValues.get(last), log.osnov.get(last),
                                SpectrumMonitor.readings.get(log.carElements.get(last).intValue()).label,
                                SpectrumMonitor.readings.get(log.carElements.get(last).intValue()).blackIcon));
                        // the 100-record cap above dropped the oldest records: drop their rows too
                        while (list.size() > log.count()) list.remove(0);
                        logFragment.listView.setAdapter(MeasurementLogFragment.sharedAdapter);
                        MeasurementLogFragment.sharedAdapter.notifyDataSetChanged();
                    }
                    // A count of exactly 1 means this record is the first unsaved one, so the save
                    // button is shown only on the transition from empty; updateSaveButton hides it
                    // again when the log empties.
                    if (SpectrumMonitor.currentLog.unsavedLog.count() == 1) {
                        saveButton.setVisibility(View.VISIBLE);
                    }
                    stopped = true;
                } else if (lastMeasured == 0.0d) {
                    stopped = false;
                }
                busy = false;
            }
            // Released whether or not the body ran, so a skipped tick still lets the next one be
            // scheduled.
            measureSemaphore.release();
        }
    };
    /**
     * One permit, with fair ordering. zeroUpdateThread acquires before each post and uiUpdateTask
     * releases after it runs, so at most one tick is queued or running and ticks are spaced by at
     * least 20 ms plus the task's own run time.
     */
    public static final Semaphore measureSemaphore = new Semaphore(1, true);
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "status" extra is BatteryManager.EXTRA_STATUS, and 2 is BATTERY_STATUS_CHARGING.
            // SpectrumMonitor.charging is therefore true only while the battery reports charging.
            // The charge alert text follows this flag.
            SpectrumMonitor.charging = intent.getIntExtra("status", -1) == 2;
        }
    };
    /**
     * Static so the delayed runnables in onPause and onResume can reach it through the class. It
     * is registered in onResume and unregistered in onPause, and both actions are delayed.
     */
    public static HeadsetPlugReceiver headsetReceiver;
    /**
     * These fields are reassigned each time a panel layout is inflated, so they always refer to
     * the buttons currently on screen.
     */
    public Button frontKrishaButton, hoodButton, frontBumperButton;
    public Button rightRearFenderButton, rightRearDoorButton, rightFrontDoorButton, rightFrontFenderButton;
    public Button backRoofButton, trunkButton, backBumperButton;
    public Button leftRearFenderButton, leftRearDoorButton, leftFrontDoorButton, leftFrontFenderButton;
    /**
     * Each container holds one inflated panel as child 0, which is swapped on each redraw. Its
     * background shows either the plain view or the highlighted part.
     */
    public LinearLayout frontContainer;
    public LinearLayout sideContainer;

    static {
        // Runs once, when the class is first loaded, before any instance is created.
        Storage.SaveMe();
    }

    /**
     * Returns true and hides the button when nothing is unsaved; the save click treats true as
     * "nothing to save" and opens no dialog.
     */
    public static Boolean updateSaveButton() {
        if (SpectrumMonitor.currentLog.unsavedLog.count() == 0) {
            saveButton.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    /**
     * param names the face being left: "front" inflates the back panel and "back" the front panel,
     * so passing frontBackSide flips the view. An empty param is replaced by the opposite of the
     * current face, which redraws the face already shown.
     */
    public void showFrontOrBack(String param) {
        int part = 0;
        if (param == "" && (frontBackSide == "back" || frontBackSide == "front")) {
            if (frontBackSide == "back") {
                param = "front";
            } else if (frontBackSide == "front") {
                param = "back";
            }
        }
        // If the selected part lies on the face just drawn, its highlighted drawable replaces the
        // plain background via showFrontPart; otherwise the method returns with the plain face.
        Integer id = SpectrumMonitor.currentLog.selectedItem;
        switch (param) {
            case "front":
                LayoutInflater inflater = LayoutInflater.from(this);
                LinearLayout newContainer = (LinearLayout) inflater.inflate(R.layout.linear_layout_car_back, frontContainer, false);
                backRoofButton = newContainer.findViewById(R.id.btn_back_krisha);
                trunkButton = newContainer.findViewById(R.id.btn_back_bagazhnik);
                backBumperButton = newContainer.findViewById(R.id.btn_back_bamper);
                frontContainer.setBackground(getDrawable(R.drawable.ic_back));
                backRoofButton.setOnClickListener(this);
                trunkButton.setOnClickListener(this);
                backBumperButton.setOnClickListener(this);
                if (frontContainer.getChildAt(0) != null) {
                    frontContainer.removeViewAt(0);
                }
                frontContainer.addView(newContainer);
                frontBackSide = "back";
                // The back face holds parts 9, 10 and 12. Part 12 exists on both faces and uses
                // the roof drawable of the face shown.
                if (id == 9 || id == 10 || id == 12) {
                    part = id == 12 ? R.drawable.ic_back_krisha : SpectrumMonitor.readings.get(id).fullImage;
                } else return;
                break;
            case "back":
                LayoutInflater inflater2 = LayoutInflater.from(this);
                LinearLayout frontLayout = (LinearLayout) inflater2.inflate(R.layout.linear_layout_car_front, frontContainer, false);
                frontKrishaButton = frontLayout.findViewById(R.id.btn_front_krisha);
                hoodButton = frontLayout.findViewById(R.id.btn_kapot);
                frontBumperButton = frontLayout.findViewById(R.id.btn_front_bamper);
                frontContainer.setBackground(getDrawable(R.drawable.ic_front_front));
                frontKrishaButton.setOnClickListener(this);
                hoodButton.setOnClickListener(this);
                frontBumperButton.setOnClickListener(this);
                if (frontContainer.getChildAt(0) != null) {
                    frontContainer.removeViewAt(0);
                }
                frontContainer.addView(frontLayout);
                frontBackSide = "front";
                // The front face holds parts 8, 11 and 12.
                if (id == 8 || id == 11 || id == 12) {
                    part = id == 12 ? R.drawable.ic_front_krisha : SpectrumMonitor.readings.get(id).fullImage;
                } else return;
                break;
            default:
                // Unknown values, including an empty param before frontBackSide is set, return
                // without changing the panel.
                return;
        }
        showFrontPart(part, id);
    }

    /**
     * Same scheme as showFrontOrBack: "left" inflates the right-side panel (parts 0 to 3) and
     * "right" the left-side panel (parts 4 to 7). Unlike showFrontOrBack, an unknown value throws,
     * so leftRightSide must be set, as onCreate does, before an empty param is passed.
     */
    public void showLeftOrRight(String param) {
        int part = 0;

        if (param == "" && (leftRightSide == "right" || leftRightSide == "left")) {
            if (leftRightSide == "right") {
                param = "left";
            } else if (leftRightSide == "left") {
                param = "right";
            }
        }
        Integer id = SpectrumMonitor.currentLog.selectedItem;
        switch (param) {
            case "left":
                LayoutInflater inflater = LayoutInflater.from(this);
                LinearLayout newContainer = (LinearLayout) inflater.inflate(R.layout.linear_layout_car_side_right, sideContainer, false);
                rightRearFenderButton = newContainer.findViewById(R.id.btn_side_krilo_zad_pravi);
                rightRearDoorButton = newContainer.findViewById(R.id.btn_side_dver_zad_pravi);
                rightFrontDoorButton = newContainer.findViewById(R.id.btn_side_dver_pered_pravi);
                rightFrontFenderButton = newContainer.findViewById(R.id.btn_side_krilo_pered_pravi);

                sideContainer.setBackground(getDrawable(R.drawable.ic_side_right));
                rightRearFenderButton.setOnClickListener(this);
                rightRearDoorButton.setOnClickListener(this);
                rightFrontDoorButton.setOnClickListener(this);
                rightFrontFenderButton.setOnClickListener(this);
                if (sideContainer.getChildAt(0) != null) {
                    sideContainer.removeViewAt(0);
                }
                sideContainer.addView(newContainer);
                leftRightSide = "right";
                // Only a selected part from 0 to 3 is highlighted on the right-side panel; any
                // other part leaves the plain background.
                if (id >= 0 && id <= 3) {
                    part = SpectrumMonitor.readings.get(id).fullImage;
                } else {
                    return;
                }
                break;
            case "right":
                LayoutInflater inflater2 = LayoutInflater.from(this);
                LinearLayout leftLayout = (LinearLayout) inflater2.inflate(R.layout.linear_layout_car_side_left, sideContainer, false);
                leftRearFenderButton = leftLayout.findViewById(R.id.btn_side_krilo_zad_levi);
                leftRearDoorButton = leftLayout.findViewById(R.id.btn_side_dver_zad_levi);
                leftFrontDoorButton = leftLayout.findViewById(R.id.btn_side_dver_pered_levi);
                leftFrontFenderButton = leftLayout.findViewById(R.id.btn_side_krilo_pered_levi);

                sideContainer.setBackground(getDrawable(R.drawable.ic_side_left));
                leftRearFenderButton.setOnClickListener(this);
                leftRearDoorButton.setOnClickListener(this);
                leftFrontDoorButton.setOnClickListener(this);
                leftFrontFenderButton.setOnClickListener(this);
                if (sideContainer.getChildAt(0) != null) {
                    sideContainer.removeViewAt(0);
                }
                sideContainer.addView(leftLayout);
                leftRightSide = "left";
                if (id >= 4 && id <= 7) {
                    part = SpectrumMonitor.readings.get(id).fullImage;
                } else {

                    return;
                }
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + param);
        }
        showSidePart(part, id);
    }

    /**
     * Part buttons set a drawable and a part index, then fall through to the panel update at the
     * end; every other button returns from inside the switch.
     */
    @Override
    public void onClick(View v) {
        int part = 0;
        int id = 0;
        switch (v.getId()) {
            case R.id.btn_flash:
                if (!flashOn) {
                    Thread swapFlashOn = new Thread(new FlashOnRunnable(this));
                    swapFlashOn.start();
                } else {
                    Thread swapFlashOf = new Thread(new FlashOffRunnable(this));
                    swapFlashOf.start();
                }
                return;

            case R.id.btn_rotate_front_back:
                showFrontOrBack(frontBackSide);
                return;
            case R.id.btn_rotate_left_right:
                showLeftOrRight(leftRightSide);
                return;

            case R.id.btn_gotovKIzmereniyu:
                return;

            case R.id.txt_izmerenie_edit:
                // When admin is set and the tone controller has stopRequested, a tap on the hint
                // advances the mode and clears the window count. Modes 1 and 3 restart the tone
                // sequence from index -1 with autoAdvance; otherwise the tap clears the part
                // selection.
                if (LicenseManager.admin && AppState.toneController.stopRequested) {
                    SpectrumMonitor.mode++;
                    SpectrumMonitor.fullWindowCount = 0;
                    if (SpectrumMonitor.mode == 1 || SpectrumMonitor.mode == 3) {
                        AppState.toneController.index = -1;
                        AppState.toneController.autoAdvance = true;
                        AppState.toneController.advance();
                    }
                    editHintText.setText("Этап № " + String.valueOf(SpectrumMonitor.mode));
                } else {
                    resetSelection();
                }
                return;
            case R.id.btn_izmerenie_edit:
                resetSelection();
                return;

            case R.id.btn_correct_zero:
                return;
            case R.id.btn_kapot:
                part = R.drawable.ic_kapot;
                id = 11;
                break;
            case R.id.btn_side_krilo_pered_pravi:
                part = R.drawable.ic_side_front_right_krilo;
                id = 0;
                break;
            case R.id.btn_side_dver_pered_pravi:
                part = R.drawable.ic_side_front_right_door;
                id = 1;
                break;
            case R.id.btn_side_dver_zad_pravi:
                part = R.drawable.ic_side_back_right_door;
                id = 2;
                break;
            case R.id.btn_side_krilo_zad_pravi:
                part = R.drawable.ic_side_back_right_krilo;
                id = 3;
                break;
            case R.id.btn_front_krisha:
                part = R.drawable.ic_front_krisha;
                id = 12;
                break;
            case R.id.btn_front_bamper:
                part = R.drawable.ic_front_bamper;
                id = 8;
                break;
            case R.id.btn_back_krisha:
                part = R.drawable.ic_back_krisha;
                id = 12;
                break;
            case R.id.btn_back_bagazhnik:
                part = R.drawable.ic_bagazhnik;
                id = 10;
                break;
            case R.id.btn_back_bamper:
                part = R.drawable.ic_back_bamper;
                id = 9;
                break;
            case R.id.btn_side_krilo_pered_levi:
                part = R.drawable.ic_side_front_left_krilo;
                id = 4;
                break;
            case R.id.btn_side_dver_pered_levi:
                part = R.drawable.ic_side_front_left_door;
                id = 5;
                break;
            case R.id.btn_side_dver_zad_levi:
                part = R.drawable.ic_side_back_left_door;
                id = 6;
                break;
            case R.id.btn_side_krilo_zad_levi:
                part = R.drawable.ic_side_back_left_krilo;
                id = 7;
                break;
            case R.id.btn_izmerenie_back:
                exitMeasuring();
                return;
            case R.id.btn_izmerenie_save:
                // Nothing unsaved means no dialog is built; the save button is hidden in the same
                // call.
                if (updateSaveButton()) {
                    return;
                }
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View dialogLayout = inflater.inflate(R.layout.dialog_save_mesuring, null);
                Button buttonBack = dialogLayout.findViewById(R.id.btn_back);
                Button buttonSave = dialogLayout.findViewById(R.id.btn_save);
                EditText etNotes = dialogLayout.findViewById(R.id.notes);
                EditText etName = dialogLayout.findViewById(R.id.sname);

                etName.requestFocus();

                Date currentTime = new Date();
                SimpleDateFormat today = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                String todayStr = today.format(currentTime);
                // Prefills the name with today's date and an underscore, for example "2024.01.31_"
                // on that day, and places the cursor after it for typing.
                etName.setText(todayStr + '_');
                etName.setSelection(etName.getText().length());

                buttonBack.setOnClickListener(new DismissDialogListener(this));
                buttonSave.setOnClickListener(new SaveMeasurementListener(this, etName, etNotes));
                this.saveDialog = new Dialog(this);
                this.saveDialog.setContentView(dialogLayout);
                this.saveDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                this.saveDialog.setCancelable(true);
                this.saveDialog.show();
                return;

            default:
                // Any view id without a case throws, so each view given this listener must have a
                // case.
                throw new IllegalStateException("Unexpected value: " + v.getId());
        }
        // parts 0..7 are on the sides, 8..12 on the front or back
        if (id > 7) {
            showFrontPart(part, id);
        } else {
            showSidePart(part, id);
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_izmerenie);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SpectrumMonitor.loadDefaultLog(this);
        SpectrumMonitor.loadLogFields(this);
        SpectrumMonitor.currentLog.unsaved = true;
        VersionInfo.check(this);
        PermissionHelper.licenseStore.load(this);
        LicenseManager.recomputeLimits();

        Calibration.loadOsnovs(this);
        SpectrumMonitor.initBuffers();
        // The pulse size is twice the frame size, for example 2048 when frameSize is 1024.
        SpectrumMonitor.adjustPulse(SpectrumMonitor.frameSize.intValue() * 2);

        storageHelper = new CalibrationStore(this);

        otklText = storageHelper.getTextParam("otkl");
        saveButton = findViewById(R.id.btn_izmerenie_save);
        measureBackButton = findViewById(R.id.btn_izmerenie_back);
        correctZeroButton = findViewById(R.id.btn_correct_zero);
        editButton = findViewById(R.id.btn_izmerenie_edit);
        flashButton = findViewById(R.id.btn_flash);
        editHintText = findViewById(R.id.txt_izmerenie_edit);
        valueText = findViewById(R.id.txt_MMValue);
        feText = findViewById(R.id.txt_Fe);
        chargeAlertText = findViewById(R.id.txt_chargeAlert);
        readyButton = findViewById(R.id.btn_gotovKIzmereniyu);
        rotateFrontButton = findViewById(R.id.btn_rotate_front_back);
        rotateSideButton = findViewById(R.id.btn_rotate_left_right);
        selectedPartImage = findViewById(R.id.img_carSelectedPart);
        frontContainer = findViewById(R.id.linearlayout_front);
        sideContainer = findViewById(R.id.linearLayout_side);
        progressBar = findViewById(R.id.progressbar_dreif);
        progressBar.setProgress(0);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);

        saveButton.setOnClickListener(this);
        measureBackButton.setOnClickListener(this);
        correctZeroButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        editHintText.setOnClickListener(this);
        readyButton.setOnClickListener(this);
        rotateFrontButton.setOnClickListener(this);
        rotateSideButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current status
        // right after registration. exitMeasuring (or onDestroy) unregisters it, so it must run
        // only once per instance.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        Context context = getApplicationContext();
        boolean hasCameraFlash = context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // The flash button is hidden when the device reports no flash; otherwise the camera is
        // opened here and released in onPause or onStop.
        if (!hasCameraFlash) {
            flashButton.setVisibility(View.INVISIBLE);
        } else {
            camera = Camera.open();
        }

        IzmerenieActivity.pagerAdapter =
                new TabPagerAdapter(getSupportFragmentManager());

        // Tabs must be added in this order, because uiUpdateTask fetches them by position.
        if (LicenseManager.admin) {
            AdminFragment adminFragment = new AdminFragment();
            String adminTitle = getResources().getString(R.string.admin);
            IzmerenieActivity.pagerAdapter.fragments.add(adminFragment);
            IzmerenieActivity.pagerAdapter.titles.add(adminTitle);
        }
        GraphFragment graphFragment = new GraphFragment();
        String graphTitle = getResources().getString(R.string.grafik);
        IzmerenieActivity.pagerAdapter.fragments.add(graphFragment);
        IzmerenieActivity.pagerAdapter.titles.add(graphTitle);
        MeasurementLogFragment logFragment = new MeasurementLogFragment();
        String logTitle = getResources().getString(R.string.log);
        IzmerenieActivity.pagerAdapter.fragments.add(logFragment);
        IzmerenieActivity.pagerAdapter.titles.add(logTitle);

        viewPager.setAdapter(IzmerenieActivity.pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Starts on the right-side panel and the front face. This also sets leftRightSide and
        // frontBackSide, which the empty-param redraws in resetSelection need.
        showLeftOrRight("left");
        showFrontOrBack("back");
        // The zero-correction button is hidden, and its click case does nothing.
        correctZeroButton.setVisibility(View.INVISIBLE);

        updateSaveButton();
        headsetReceiver = new
                HeadsetPlugReceiver();
        Intent headsetNotification = new Intent(Intent.ACTION_HEADSET_PLUG);
        // The intent carries no "state" extra, so state reads as -1 and headsetState becomes 0
        // with all tones paused until a real headset broadcast arrives.
        headsetReceiver.onReceive(this, headsetNotification);

        // Tick loop: take the semaphore, sleep 20 ms, post uiUpdateTask. It ends when the field is
        // set to null or the sleep is interrupted, and other exceptions are swallowed so the loop
        // continues. The inner while runs once, since a normal sleep breaks out of it.
        if (zeroUpdateThread == null) {
            zeroUpdateThread = new Thread() {
                @Override
                public void run() {
                    while (zeroUpdateThread != null) {
                        try {
                            measureSemaphore.acquire();
                            int delay = 20; // milliseconds
                            while (true) {
                                try {
                                    sleep(delay);
                                    break;
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                            uiHandler.post(uiUpdateTask);
                        } catch (Exception e) {

                        }
                    }
                }
            };
            this.zeroUpdateThread.start();
        }
        // The thermal zones are read every 200 ms. The loop runs until the field is null (set when
        // the screen is left) or the sleep is interrupted, and any other exception is ignored so the
        // loop continues.
        if (chartUpdateThread == null) {
            chartUpdateThread = new Thread() {
                public void run() {
                    while (chartUpdateThread != null) {
                        try {
                            int delay = 200; // milliseconds
                            try {
                                sleep(delay);
                            } catch (InterruptedException e) {
                                break;
                            }
                            // The record path snapshots this reader's zoneTypes and temperatures
                            // into ThermalData.
                            SpectrumMonitor.thermalReader.readThermalZones();
                        } catch (Exception e) {
                        }

                    }
                }
            };
            chartUpdateThread.start();
        }
        // Runs after the panels and their side fields were set up above, because its empty-param
        // redraws depend on them.
        resetSelection();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The teardown is scheduled only when no permission is missing, the case in which onResume
        // registers the headset receiver.
        try {
            if (PermissionHelper.countMissing().intValue() == 0) {
                 // After 500 ms: unregister the headset receiver, mark the monitor paused, pause
                 // tones and stop capture. unregisterReceiver throws IllegalArgumentException for
                 // a receiver that is not registered, and the catch absorbs that along with any
                 // other failure.
                 new Handler().postDelayed(
                        new Runnable() {
                            public void run()   {
                                try {
                                    IzmerenieActivity.this.unregisterReceiver(IzmerenieActivity.headsetReceiver);
                                    SpectrumMonitor.paused = true;
                                    AppState.toneController.pauseAll();
                                    AppState.audioCapture.stopCapture();
                                    AppState.toneController.getFrequency(AppState.toneController.selected);
                                } catch (Exception e) {
                                }
                            }
                        }, 500L);
            }
        } catch (Exception e) {
        }
        // The camera is released and the flash state reset on every pause, so the flash icon shows
        // off when the screen returns.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        flashOn = false;
        flashButton.
                setBackground(getResources().getDrawable(R.drawable.flash_off));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * iPart indexes readings. The selected name and index are kept together in currentLog, and
     * each stored record copies both.
     */
    public void setSelectedPart(int iPart) {
        selectedPartImage.setImageDrawable(
                getResources().getDrawable(SpectrumMonitor.readings.get(iPart).whiteIcon));
        SpectrumMonitor.currentLog.selectedItemName = SpectrumMonitor.readings.get(iPart).label;
        SpectrumMonitor.currentLog.selectedItem = iPart;
    }

    /**
     * Redraws both panels through the empty-param path, then selects readings entry 13, which lies
     * outside both panel ranges (0 to 7 and 8 to 12).
     */
    public void resetSelection() {

        showLeftOrRight("");
        showFrontOrBack("");
        selectedPartImage.setImageDrawable(
                getResources().getDrawable(SpectrumMonitor.readings.get(13).whiteIcon));
        SpectrumMonitor.currentLog.selectedItemName = SpectrumMonitor.readings.get(13).label;
        SpectrumMonitor.currentLog.selectedItem = 13;
    }

    public IzmerenieActivity() {
    }

    /**
     * Setting zeroUpdateThread and chartUpdateThread to null stops the refresh and thermal loops.
     * The per-tone lists are rebuilt with one zero per tone, so the next session begins on the
     * "starting" path.
     */
    public void exitMeasuring() {
        // Unregistering the battery receiver here means onDestroy must skip it. finish() makes
        // isFinishing true, and onDestroy tests exactly that.
        unregisterReceiver(batteryReceiver);
        // headsetState 0 keeps any later tick out of status 0, so nothing can be measured or
        // recorded while leaving.
        AppState.headsetState = 0;
        AppState.toneController.pauseAll();
        SpectrumMonitor.volumeCheckEnabled = true;
        zeroUpdateThread = null;
        chartUpdateThread = null;
        SpectrumMonitor.targetValue = 0.0d;
        SpectrumMonitor.pulseCount = 0;
        SpectrumMonitor.state = 0;

        // Both lists get one 0.0 per tone, for example [0.0, 0.0, 0.0] with three tones.
        Calibration.values = ViewUtils.createFilledList(AppState.toneController.toneCount(), 0.0d);
        SpectrumMonitor.current = ViewUtils.createFilledList(AppState.toneController.toneCount(), 0.0d);
        SpectrumMonitor.trendTracker.reset();

        Intent i = new Intent(IzmerenieActivity.this, FirstActivity.class);
        finish();
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Back does the full teardown instead of the default back handling.
        exitMeasuring();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroyed without exitMeasuring (e.g. recreated by the system): the receiver and the
        // threads are let go here instead.
        if (!isFinishing()) {
            unregisterReceiver(batteryReceiver);
            zeroUpdateThread = null;
            chartUpdateThread = null;
        }
    }

    /**
     * Only the "state" extra is read. A value of 1 sets headsetState to 1 and regenerates all
     * tones; any other value, including a missing extra, sets 0 and pauses them. headsetState 1 is
     * required for the measuring status in uiUpdateTask.
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                if (state != 1) {
                    AppState.headsetState = 0;
                    AppState.toneController.pauseAll();
                } else {
                    AppState.headsetState = 1;
                    LicenseManager.admin.booleanValue();
                    AppState.toneController.regenerateAll(false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The single & evaluates both permission checks. Registration runs 1000 ms later;
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current plug state
        // right away, then monitoring resumes.
        if (PermissionHelper.countMissing().intValue() == 0 & PermissionHelper.allGranted()) {
                new Handler().postDelayed(
                        new Runnable() {
                            public void run()   {
                                IntentFilter intentFilter =
                                        new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                                IzmerenieActivity.this.registerReceiver(IzmerenieActivity.headsetReceiver, intentFilter);
                                SpectrumMonitor.paused = false;
                            }
                        }, 1000L);
        }
    }

    /**
     * Selects the part, redraws the side panel through the empty-param path, then shows the
     * highlighted drawable on the front panel. Part ids 0 to 7 belong only to the side panel and 8
     * to 12 only to the front/back panel, so the side redraw finds no side part to highlight and
     * the mutual calls stop after one level.
     */
    public void showFrontPart(int part, int id) {
        setSelectedPart(id);
        showLeftOrRight("");
        frontContainer.setBackground(getDrawable(part));
    }

    /**
     * Mirror of showFrontPart for side parts: the front/back redraw finds nothing to highlight for
     * ids 0 to 7, so the calls end there.
     */
    public void showSidePart(int part, int id) {
        setSelectedPart(id);
        showFrontOrBack("");
        sideContainer.setBackground(getDrawable(part));
    }
}
