/*
 * Runs an Android sound calibration screen. On view creation it builds the tone generator and the
 * measurement session, watches headset and charging broadcasts, and offers to resume unsent saved
 * data. The calibrate button pings the server, loads the returned tone frequencies and filters,
 * resets the static measurement state shared through Calibration, SpectrumMonitor,
 * CalibrationController and AppState, and starts a worker thread. The worker and the main thread
 * hand off through Calibration.dataStore.lock: the worker acquires it and posts updateTask, which
 * runs one step and releases it. The worker's exit states and the back button end in
 * exitCalibration, which may send abort data, tears down shared state and restarts the app.
 */
package app.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.calibration.AppState;
import app.calibration.Calibration;
import app.calibration.CalibrationClient;
import app.calibration.CalibrationStore;
import app.calibration.PermissionHelper;
import app.calibration.SpectrumMonitor;
import app.calibration2.AudioCapture;
import app.calibration2.CalibrationController;
import app.calibration2.ErrorLog;
import app.calibration2.JsonMap;
import app.calibration2.ToneController;

import c.b.a.a.ViewUtils;

import com.brasavel.android.Data.Storage;
import com.brasavel.android.FirstActivity;
import com.brasavel.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nearly all fields are public and several are static, so the nested thread and listener classes,
 * and other classes, read and write them directly rather than through methods.
 */
public class CalibrationFragment extends Fragment implements FirstActivity.BackPressedListener
{
    public View rootView;
    /**
     * Set to true by UseSavedDataRunnable. While it is true, updateTask skips readiness and pause
     * handling and only calls runStep on each post.
     */
    public static boolean calibrationStarted;
    /**
     * Reassigned whenever a CalibrationStore is needed: on view creation, on each button press and
     * on the warning's OK. UseSavedDataRunnable reads the stored resume values through whatever
     * instance is current.
     */
    public static CalibrationStore settings;

    /**
     * Static so that onPause and onResume can unregister and register the same instance that
     * onCreateView created.
     */
    public static HeadsetReceiver headsetReceiver;
    public class HeadsetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
            {
                // A plug state of exactly 1 resumes tone generation. Any other value, including
                // the -1 default when the extra is absent, counts as unplugged and pauses all
                // tones. isReady and buildErrorMessage both read AppState.headsetState.
                if (intent.getIntExtra("state", -1) != 1)
                {
                    AppState.headsetState = 0;
                    AppState.toneController.pauseAll();
                }
                else
                {
                    AppState.headsetState = 1;
                    AppState.toneController.regenerateAll(false);
                }
            }
        }
    }

    /**
     * Created by a click only when no measurement is pending. The delayed runnable of that same
     * click cancels it once the server ping returns.
     */
    public static Toast toast;

    public CalibrationFragment()
    {
        // Called once per fragment instance. exitCalibration and StatusPollThread later call
        // Storage.RestoryMe.
        Storage.SaveMe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_calibration, container, false);

        // Sets FLAG_KEEP_SCREEN_ON on the activity window so the display stays on while the
        // measurement loops run.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.msg1Text = (TextView) this.rootView.findViewById(R.id.Msg1);
        this.msg2Text = (TextView) this.rootView.findViewById(R.id.Msg2);
        this.msg3Text = (TextView) this.rootView.findViewById(R.id.Msg3);
        this.microText = (TextView) this.rootView.findViewById(R.id.txtMicro);
        this.submenuText = (TextView) this.rootView.findViewById(R.id.Submenu);
        this.calibrateButton = (Button) this.rootView.findViewById(R.id.btn_kalibrovat);
        ProgressBar progressBar = (ProgressBar) this.rootView.findViewById(R.id.CalibrationProgressBar);

        // The submenu text is visible only when the shared data store reports that a calibration
        // has already started.
        if(Calibration.dataStore.started)
        {
            this.submenuText.setVisibility(View.VISIBLE);
        }
        else
        {
            this.submenuText.setVisibility(View.INVISIBLE);
        }

        Context context = getContext();
        // A new ToneController replaces the shared one on every view creation. The headset
        // receiver, onResume and the button handler all act on AppState.toneController, so it must
        // exist before any of them runs.
        AppState.toneController = new ToneController(context);

        try
        {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // battery state. A registration failure is logged as calfr_002 and the view still
            // builds.
            getActivity().registerReceiver(chargeReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        catch (Exception e)
        {
            this.errorLogger.add(e, "calfr_002");
        }
        // This direct call passes an intent without EXTRA_STATUS, so status reads -1. The charge
        // alert is therefore hidden if SpectrumMonitor.charging was true.
        this.chargeReceiver.onReceive(getContext(), new Intent(Intent.ACTION_BATTERY_CHANGED));

        this.paused = false;
        // clearMessages runs first, so restoreMessages writes four empty strings into the message
        // views. Any labels left over from an earlier run are dropped.
        this.clearMessages();
        this.restoreMessages();

        // A new session is built on every view creation and replaces any earlier one held in
        // Calibration.measurementSession.
        Calibration.measurementSession = new CalibrationController(getContext(),this.rootView);

        settings = new CalibrationStore(getContext());

        // Non-empty text under CalibrUnsended opens a dialog with three choices. Cancel only
        // closes it. Delete closes it and removes the stored text. Use resumes with that text.
        String savedData = settings.getTextParam("CalibrUnsended");
        if(!savedData.isEmpty())
        {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.dialog_calibr_no_serv, null);
            Button btnNo = (Button) popupView.findViewById(R.id.btn_exit);
            Button btnDelete = (Button) popupView.findViewById(R.id.btn_save);
            Button btnUse = (Button) popupView.findViewById(R.id.btn_try);
            TextView fileNameTextView= (TextView) popupView.findViewById(R.id.err_text);
            btnNo.setText(getContext().getResources().getString(R.string.cancel));
            btnDelete.setText(getContext().getResources().getString(R.string.del));
            btnUse.setText(getContext().getResources().getString(R.string.use));;
            fileNameTextView.setText(getContext().getResources().getString(R.string.calibr_have_data));


            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CalibrationFragment.this.savedDataDialog.dismiss();
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CalibrationFragment.this.savedDataDialog.dismiss();
                    settings.deleteParam("CalibrUnsended");
                }
            });

            // Started only when unsent data exists. It refreshes device ports every 200 ms until
            // pollThread is cleared or the thread is interrupted, as onDestroyView does. Other
            // exceptions are ignored, so one failed refresh does not end polling.
            if(this.pollThread == null) {
                this.pollThread = new Thread() {
                    public void run() {
                        while (pollThread != null) {
                            try {
                                Thread.sleep(200);
                                SpectrumMonitor.thermalReader.readThermalZones();
                            } catch (InterruptedException e) {
                                break;
                            } catch (Exception e) {

                            }
                        }
                    }
                };
                this.pollThread.start();
            }
            // The listener keeps the text read above, so the resume uses the value seen when the
            // dialog was built.
            btnUse.setOnClickListener(new UseSavedDataListener(CalibrationFragment.this, savedData));

            // The dialog is cancelable, so the back key also dismisses it without touching the
            // stored data.
            this.savedDataDialog = new Dialog(getContext());
            this.savedDataDialog.setContentView(popupView);
            this.savedDataDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            this.savedDataDialog.setCancelable(true);
            this.savedDataDialog.show();
        }

        // The synthetic intent has no "state" extra, so getIntExtra returns -1. The fragment
        // therefore starts as unplugged with tones paused until a real broadcast arrives.
        // Registration happens in onResume.
        CalibrationFragment.headsetReceiver = new HeadsetReceiver();
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        CalibrationFragment.headsetReceiver.onReceive(getContext(),intent);

        this.submenuText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });

        this.calibrateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button stays hidden until a later path shows it again: a failed ping or the
                // end of the 3 s not-ready message. Advancing a pending step keeps it hidden.
                CalibrationFragment.this.calibrateButton.setVisibility(View.INVISIBLE);
                settings = new CalibrationStore(CalibrationFragment.this.getContext());
                // The warning appears only while this instance still has showEqualizerWarning set
                // and the stored ekvalizer_warning_switch is absent or false. It does not hold
                // back the delayed runnable below, which runs while the dialog is still open.
                if(CalibrationFragment.this.showEqualizerWarning && (!settings.hasParam("ekvalizer_warning_switch") || !settings.getBooleanParam("ekvalizer_warning_switch")))
                {
                    LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_equalizer_warning, null);
                    final CheckBox neverShowAgain = (CheckBox) linearLayout.findViewById(R.id.neverShowMore);
                    Button btnOk = (Button) linearLayout.findViewById(R.id.btn_ok);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CalibrationFragment.settings = new CalibrationStore(CalibrationFragment.this.getContext());
                            // The checkbox state is stored as a boolean, so a checked box
                            // suppresses the warning in later instances. Clearing
                            // showEqualizerWarning suppresses it for the rest of this instance
                            // either way.
                            CalibrationFragment.settings.saveParam("ekvalizer_warning_switch", 0,"",neverShowAgain.isChecked(), (double) 0);
                            CalibrationFragment.this.showEqualizerWarning = false;
                            CalibrationFragment.this.equalizerWarningDialog.dismiss();
                        }
                    });

                    CalibrationFragment.this.equalizerWarningDialog = new Dialog(CalibrationFragment.this.getContext());
                    CalibrationFragment.this.equalizerWarningDialog.setContentView(linearLayout);
                    CalibrationFragment.this.equalizerWarningDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    // Not cancelable, so only the OK button closes it and records the choice.
                    CalibrationFragment.this.equalizerWarningDialog.setCancelable(false);
                    CalibrationFragment.this.equalizerWarningDialog.show();
                }
                // ok is fixed at click time. It is true only when a measurement thread already
                // exists and the session holds a non-empty nextState, and then the delayed
                // runnable just advances the state machine. Otherwise the button is disabled and a
                // server-check toast is shown until the ping result arrives.
                final Boolean ok = CalibrationFragment.this.measureThread != null && Calibration.measurementSession != null && !Calibration.measurementSession.nextState.equals("");
                if(!ok) {
                    CalibrationFragment.this.calibrateButton.setEnabled(false);
                    CalibrationFragment.toast = Toast.makeText(CalibrationFragment.this.getContext(), CalibrationFragment.this.getContext().getResources().getString(R.string.check_server_connect), Toast.LENGTH_SHORT);
                    CalibrationFragment.toast.setGravity(Gravity.TOP, 0, 0);
                    CalibrationFragment.toast.show();
                }
                // Runs on the main thread 100 ms after the click, through the button's message
                // queue.
                CalibrationFragment.this.calibrateButton.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(ok) {
                            // Held-back readings are passed to adjustPulse once and then zeroed so
                            // they are not applied a second time.
                            if(Calibration.measurementSession.heldBackReadings >0)
                            {
                                SpectrumMonitor.adjustPulse(Calibration.measurementSession.heldBackReadings);
                                Calibration.measurementSession.heldBackReadings = 0;
                            }
                            Calibration.measurementSession.calibButton.setVisibility(View.INVISIBLE);
                            // While in the Etalons state, the step moves to the next etalon index
                            // and pushes start onto mainStepLog before the pending state is
                            // pushed.
                            if(Calibration.measurementSession.stepLog.isInState("Etalons"))
                            {
                                CalibrationController.etalonIndex++;
                                Calibration.measurementSession.mainStepLog.pushState("start");
                            }

                            Calibration.measurementSession.stepLog.pushState(Calibration.measurementSession.nextState);
                            // Clearing nextState makes the next click take the full start path
                            // unless the session sets a new pending state first.
                            Calibration.measurementSession.nextState = "";
                            return;
                        }
                        // Copies the current monitor values into calibState before the reset
                        // further down reassigns SpectrumMonitor fields and Calibration.values.
                        // Because the reset assigns new lists, calibState keeps references to the
                        // old ones.
                        Calibration.measurementSession.calibState.selected = SpectrumMonitor.selected;
                        Calibration.measurementSession.calibState.scale = SpectrumMonitor.scale;
                        Calibration.measurementSession.calibState.tolerance = SpectrumMonitor.tolerance;
                        Calibration.measurementSession.calibState.finished = SpectrumMonitor.finished;
                        Calibration.measurementSession.calibState.values = Calibration.values;

                        Calibration.measurementSession.calibState.baseValue = SpectrumMonitor.baseValue;
                        Calibration.measurementSession.calibState.averageCount = AppState.averageCount;
                        Calibration.measurementSession.calibState.active = true;

                        // On a failed ping the button becomes enabled and visible again and
                        // nothing else runs. On success, the response body is read below from the
                        // static CalibrationClient.responseText.
                        Boolean res = CalibrationClient.pingServer(CalibrationFragment.this.getContext(),true);
                        CalibrationFragment.this.calibrateButton.setEnabled(true);
                        CalibrationFragment.toast.cancel();
                        if(!res)
                        {

                            CalibrationFragment.this.calibrateButton.setVisibility(View.VISIBLE);
                            return;
                        }

                        ArrayList<Double> frequences = new ArrayList<Double>();
                        ArrayList<ArrayList<Double>> filters = new ArrayList<ArrayList<Double>>();
                        try {
                            JSONObject pingResponse = new JSONObject(CalibrationClient.responseText);
                            // Tones are replaced only when both fl and flk are non-empty. Bad
                            // JSON, a missing ping_data key, or an flk shorter than fl throws. The
                            // exception is logged as calfr_016 and loadTones is skipped, so the
                            // current tones stay in place.
                            if(pingResponse.getJSONObject("ping_data").getJSONArray("fl").length() > 0 && pingResponse.getJSONObject("ping_data").getJSONArray("flk").length() > 0)
                            {
                                JSONArray fl = new JSONArray();
                                JSONArray fk = new JSONArray();
                                fl = pingResponse.getJSONObject("ping_data").getJSONArray("fl");
                                fk = pingResponse.getJSONObject("ping_data").getJSONArray("flk");
                                for (int i = 0; i < fl.length(); i++) {

                                    // Each frequency is rounded to the nearest multiple of
                                    // SampleFreq / SpectrumMonitor.bufferSize. Example with 44100
                                    // and 4096: the step is about 10.77 Hz, so 1000 Hz gives 92.88
                                    // steps, which rounds to 93, giving about 1001.3 Hz.
                                    frequences.add( (double) Math.round(fl.getDouble(i) / ((double)AppState.toneController.SampleFreq/SpectrumMonitor.bufferSize))*((double)AppState.toneController.SampleFreq/SpectrumMonitor.bufferSize) );

                                    // Row i of flk holds the filter list for frequency i, so the
                                    // two lists stay index-aligned for loadTones.
                                    filters.add(ViewUtils.parseDoubleList(fk.getJSONArray(i)));
                                }
                                AppState.toneController.loadTones(frequences, filters);
                            }
                        }
                        catch (Exception e)
                        {
                            CalibrationFragment.this.errorLogger.add(e, "calfr_016");
                        }

                        // Reset the measurement state for a new calibration run
                        CalibrationController session = Calibration.measurementSession;
                        // Resets the shared measurement state. An exception outside the two
                        // history blocks aborts the remaining steps and is logged as ca_002. A
                        // history buffer failure is logged on its own and the reset goes on.
                        try {
                            CalibrationController.measurements = new ArrayList<>();
                            // bandCount follows the tone count after any loadTones above, and it
                            // sizes every per-band structure built after it.
                            int bandCount = session.bandCount = AppState.toneController.toneCount();
                            try {
                                SpectrumMonitor.primaryHistory = new SpectrumMonitor.HistoryBuffer(bandCount);
                            } catch (Exception e) {
                                session.errorLog.add(e, "ca_001");
                            }
                            try {
                                SpectrumMonitor.secondaryHistory = new SpectrumMonitor.HistoryBuffer(session.bandCount);
                            } catch (Exception e) {
                                session.errorLog.add(e, "ca_001_Virginal");
                            }
                            // The etalon store and both averagers are built for the current tone
                            // set. CalibrationController.averager and SpectrumMonitor.averager are
                            // separate instances of the same size.
                            SpectrumMonitor.pendingEtalons = new SpectrumMonitor.EtalonStore(AppState.toneController.getFrequencies());
                            CalibrationController.averager = new SpectrumMonitor.Averager(session.bandCount);
                            SpectrumMonitor.initBuffers();
                            SpectrumMonitor.averager = new SpectrumMonitor.Averager(session.bandCount);
                            int toneCount = AppState.toneController.toneCount();
                            Double zero = 0.0;
                            // values and airMinimums each get one 0.0 per tone, the same length as
                            // bandCount.
                            Calibration.values = ViewUtils.createFilledList(toneCount, zero);
                            Calibration.airMinimums = ViewUtils.createFilledList(toneCount, zero);
                            Calibration.dataStore.resetStore(session.context);
                            // Uses the first selected id after resetStore as the row in
                            // reader.osnovs. An empty selection throws here, which skips the rest
                            // of the reset.
                            int etalonRow = Calibration.dataStore.selectedIds.get(0);
                            session.osnovMagnitude = Calibration.dataStore.reader.osnovs.get(etalonRow).magnitude;
                            SpectrumMonitor.finished = Boolean.FALSE;
                            SpectrumMonitor.tolerance = 0.1;
                            // frameSize must be set before the frame arrays are sized. With 13,
                            // frames rows hold 14 values and windowedFrames rows hold 13.
                            SpectrumMonitor.frameSize = 13;
                            SpectrumMonitor.startOffset = 5;
                            SpectrumMonitor.frames = ViewUtils.createArrayList(session.bandCount, new double[SpectrumMonitor.frameSize + 1]);
                            SpectrumMonitor.windowedFrames = ViewUtils.createArrayList(session.bandCount, new double[SpectrumMonitor.frameSize]);
                            SpectrumMonitor.levels = ViewUtils.createFilledList(session.bandCount, 0.0);
                            SpectrumMonitor.frameIndex = 0;
                            SpectrumMonitor.scale = 1.0;
                            SpectrumMonitor.baseValue = 0.0;
                            SpectrumMonitor.paused = Boolean.FALSE;
                            ToneController toneController = AppState.toneController;
                            // Every tone starts the new run at volume 1.0.
                            for (int i = 0; i < toneController.tones.size(); i++) {
                                toneController.setVolume(i, 1.0);
                            }
                            // The distinct etalon indexes are captured once here. etalonIndex
                            // restarts at 0, and the button's Etalons branch increments it.
                            CalibrationController.etalonIndexes = Calibration.getDistinctEtalonIndexes();
                            CalibrationController.etalonIndex = 0;
                            CalibrationController.accumulated = 0.0;
                            session.averageCount = AppState.loadAverageCount(session.context);
                            // The start state is pushed before FreqSweep and EtalonMeasurer are
                            // created. Both are inner instances bound to this session.
                            session.stepLog.pushState(session.startState);
                            session.freqSweep = session.new FreqSweep();
                            session.etalonMeasurer = session.new EtalonMeasurer(session.osnovMagnitude, session.context);
                        } catch (Exception e) {
                            session.errorLog.add(e, "ca_002");
                        }
                        // isReady is checked after the reset, so a device that is not ready still
                        // has its state reset but gets no worker. Instead, the reasons are shown
                        // full-height for 3 s.
                        if(CalibrationFragment.this.isReady())
                        {
                            // If a worker already exists, the reset above still happens but no
                            // second worker starts.
                            if(CalibrationFragment.this.measureThread == null)
                            {
                                // measureThread doubles as the worker's run flag: setting it to
                                // null from any branch ends the loop. Each pass sleeps 30 ms when
                                // the session has sendEnabled and 50 ms otherwise, then posts one
                                // updateTask.
                                CalibrationFragment.this.measureThread = new Thread()
                                {
                                    public void run()
                                    {
                                        Boolean restart = false;

                                        // Any running audio capture is stopped before the loop
                                        // starts.
                                        if(!AppState.audioCapture.isStopped())
                                            AppState.audioCapture.stopCapture();

                                        while (CalibrationFragment.this.measureThread != null)
                                        {
                                            try
                                            {
                                                // The lock taken here is released by the posted
                                                // updateTask on each of its return paths, so the
                                                // next pass's acquire pairs with the step just
                                                // posted.
                                                Calibration.dataStore.lock.acquire();
                                                if(Calibration.measurementSession != null && Calibration.measurementSession.sendEnabled)
                                                    Thread.sleep(30);
                                                else Thread.sleep(50);
                                                CalibrationFragment.this.handler.post(CalibrationFragment.this.updateTask);

                                                // While a pulse is pending, the screen is paused or
                                                // the device is not ready, and the session is
                                                // running, the state checks are skipped; updateTask
                                                // handles those cases.
                                                if ((SpectrumMonitor.adjustPulse(0) || CalibrationFragment.this.paused || !CalibrationFragment.this.isReady())
                                                        && Calibration.measurementSession != null && Calibration.measurementSession.isRunning())
                                                {
                                                    continue;
                                                }

                                                // EXIT stops calibState and leaves without sending
                                                // abort data. FINISHED leaves with meas as the next
                                                // start. Restart sets restart and leaves the loop,
                                                // and exitCalibration then runs after the loop with
                                                // abort equal to dataStore.started.
                                                if (Calibration.measurementSession != null && Calibration.measurementSession.currentState().equals("EXIT"))
                                                {
                                                    Calibration.measurementSession.calibState.stop();
                                                    CalibrationFragment.this.measureThread = null;
                                                    Calibration.dataStore.lock.release();
                                                    CalibrationFragment.this.exitCalibration("", false);
                                                    break;
                                                }
                                                else if (Calibration.measurementSession != null && Calibration.measurementSession.currentState().equals("FINISHED"))
                                                {
                                                    CalibrationFragment.this.measureThread = null;
                                                    Calibration.dataStore.lock.release();
                                                    CalibrationFragment.this.exitCalibration("meas", false);
                                                    break;
                                                }
                                                else if (Calibration.measurementSession != null && Calibration.measurementSession.currentState().equals("Restart"))
                                                {
                                                    restart = true;
                                                    CalibrationFragment.this.measureThread = null;
                                                    Calibration.dataStore.lock.release();
                                                    break;
                                                }
                                            } catch (InterruptedException e)
                                            {
                                                // An interruption releases the lock and the loop
                                                // goes on, because measureThread is still set. Only
                                                // the three exit states or clearing measureThread
                                                // stop it.
                                                Calibration.dataStore.lock.release();
                                                Log.d("ERROR", e.toString());
                                            }
                                        }
                                        if(restart)
                                        {
                                            CalibrationFragment.this.exitCalibration("calibr", Calibration.dataStore.started);
                                        }
                                    }
                                };
                                CalibrationFragment.this.measureThread.start();
                                Log.d("Noise", "start runner()");
                            }
                        }
                        else
                        {
                            // saveMessages copies the four texts into dataStore.labels before
                            // hideMessages blanks them, so the restore 3 s later can put them
                            // back. The original height of msg1Text is kept in savedMessageHeight.
                            CalibrationFragment.this.saveMessages();
                            CalibrationFragment.this.hideMessages();
                            ViewGroup.LayoutParams ps = CalibrationFragment.this.msg1Text.getLayoutParams();
                            CalibrationFragment.this.savedMessageHeight = ps.height;
                            ps.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            CalibrationFragment.this.msg1Text.setLayoutParams(ps);

                            CalibrationFragment.this.msg1Text.setText(CalibrationFragment.this.buildErrorMessage());
                            CalibrationFragment.this.calibrateButton.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // restoreMessages must run before clearMessages, which empties
                                    // the labels that restoreMessages reads.
                                    CalibrationFragment.this.restoreMessages();
                                    CalibrationFragment.this.clearMessages();
                                    ViewGroup.LayoutParams ps = CalibrationFragment.this.msg1Text.getLayoutParams();
                                    ps.height = CalibrationFragment.this.savedMessageHeight;
                                    CalibrationFragment.this.msg1Text.setLayoutParams(ps);
                                    CalibrationFragment.this.calibrateButton.setVisibility(View.VISIBLE);
                                }
                            }, 3000);
                        }
                    }
                }, 100);
            }
        });
        return rootView;
    }

    /**
     * Interrupting makes the poll loop's sleep throw and break. Clearing the field also stops the
     * loop at its next check.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (this.pollThread != null) {
            this.pollThread.interrupt();
            this.pollThread = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Teardown is skipped when any permission is missing; otherwise it runs 100 ms later.
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That exception is logged as calfr_011 and skips pausing the tones and
            // stopping capture.
            Boolean noneMissing = PermissionHelper.countMissing() == 0;
            if(noneMissing) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            CalibrationFragment.this.getContext().unregisterReceiver(CalibrationFragment.headsetReceiver);
                            AppState.toneController.pauseAll();
                            AppState.audioCapture.stopCapture();
                        } catch (Exception e) {
                            CalibrationFragment.this.errorLogger.add(e, "calfr_011");
                        }
                    }
                }, 100);
            }
        }
        catch (Exception e)
        {
            this.errorLogger.add(e, "calfr_012");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The single & evaluates both permission checks, and both must pass. After 1 s the headset
        // receiver is registered. Because ACTION_HEADSET_PLUG is sticky, the current plug state
        // then arrives and sets headsetState.
        if (PermissionHelper.countMissing() == 0 & PermissionHelper.allGranted())
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    IntentFilter filterPlug = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                    CalibrationFragment.this.getContext().registerReceiver(CalibrationFragment.headsetReceiver, filterPlug);
                    AppState.toneController.regenerateAll(false);
                    // The capture buffer size is computed once, as the platform minimum for mono
                    // 16-bit PCM at the tone sample rate, and kept in the static
                    // AudioCapture.bufferSize. The same value is passed for both size arguments.
                    if(AudioCapture.bufferSize == 0)
                        AudioCapture.bufferSize = AudioRecord.getMinBufferSize(AppState.toneController.SampleFreq ,AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT );
                    AppState.audioCapture.startCapture(CalibrationFragment.this.getContext(),AudioCapture.bufferSize, AudioCapture.bufferSize);
                }
            }, 1000);
        }
    }

    /**
     * All five checks must hold: at least Calibration.precision distinct etalon indexes, at least
     * one etalon, an active license, all permissions granted, and headset state 1. Example: with
     * precision 3 and two distinct indexes, the first check fails and the method returns false.
     */
    public boolean isReady()
    {
        return (Calibration.getDistinctEtalonIndexes().length >= Calibration.precision) && Calibration.etalons.count > 0 && PermissionHelper.licenseStore.countActive() > 0 && PermissionHelper.allGranted() && AppState.headsetState == 1;
    }

    /**
     * Lists only the failing checks, numbered in the order permissions, licenses, etalons,
     * precision, headset. Example: if licenses and headset fail, the result is the heading line,
     * then 1) the license text, then 2) the headset text, each ending with a period and newline.
     */
    public String buildErrorMessage()
    {
        String result = getContext().getResources().getString(R.string.calibr_msg1_12) + ":\n";
        int index = 1;
        if(!PermissionHelper.allGranted())
        {
            result += (index++) + ") " + getContext().getResources().getString(R.string.err_calibrating_cant_work_1) + ".\n";
        }
        if(PermissionHelper.licenseStore.countActive() == 0)
        {
            result += (index++) + ") " + getContext().getResources().getString(R.string.err_calibrating_cant_work_2) + ".\n";
        }
        if(Calibration.etalons.count == 0)
        {
            result += (index++) + ") " + getContext().getResources().getString(R.string.err_calibrating_cant_work_3) + ".\n";
        }
        if(Calibration.getDistinctEtalonIndexes().length < Calibration.precision)
        {
            // Every % in the resource string is replaced with the required precision value.
            result += (index++) + ") " +getContext().getResources().getString(R.string.err_calibrating_cant_work_4).replace("%", String.valueOf(Calibration.precision)) + ".\n";
        }
        if(AppState.headsetState != 1)
        {
            result += (index++) + ") " + getContext().getResources().getString(R.string.err_calibrating_cant_work_5) + ".\n";
        }

        return result;
    }

    /**
     * Drives the saved-data resume. Like the worker loop, it acquires the lock, sleeps 50 ms and
     * posts updateTask, but it reaches the fragment through runnable.listener.fragment. It loops
     * until measureThread is cleared or the session reaches FINISHED or Restart.
     */
    public class StatusPollThread extends Thread
    {
        public final CalibrationFragment.UseSavedDataRunnable runnable;
        public StatusPollThread(CalibrationFragment.UseSavedDataRunnable runnable)
        {
            this.runnable = runnable;
        }
        @Override
        public void run()
        {
            while (this.runnable.listener.fragment.measureThread != null && !Calibration.measurementSession.currentState().equals("FINISHED") && !Calibration.measurementSession.currentState().equals("Restart"))
            {
                try
                {
                    Calibration.dataStore.lock.acquire();
                    Thread.sleep(50);
                    this.runnable.listener.fragment.handler.post(this.runnable.listener.fragment.updateTask);
                    // On FINISHED or Restart it releases the lock, calls Storage.RestoryMe three
                    // times and restarts through the hosting FirstActivity, without going through
                    // exitCalibration.
                    if (Calibration.measurementSession.currentState().equals("FINISHED") || Calibration.measurementSession.currentState().equals("Restart"))
                    {
                        Calibration.dataStore.lock.release();
                        Storage.RestoryMe();
                        Storage.RestoryMe();
                        Storage.RestoryMe();


                        ((FirstActivity) this.runnable.listener.fragment.getActivity()).restartApp();
                        this.runnable.listener.fragment.measureThread = null;
                        break;
                    }
                } catch (Exception e)
                {
                    // Any exception is logged, including a failed cast or a null activity. The
                    // same three RestoryMe calls and a lock release follow, and the loop then
                    // re-checks its condition.
                    this.runnable.listener.fragment.errorLogger.add(e, "calfr_003");
                    Storage.RestoryMe();
                    Storage.RestoryMe();
                    Storage.RestoryMe();
                    Calibration.dataStore.lock.release();
                }
            }
        }
    }


    /**
     * Runs on the main thread 300 ms after Use is tapped.
     */
    public class UseSavedDataRunnable implements Runnable
    {
        public final UseSavedDataListener listener;
        public UseSavedDataRunnable(UseSavedDataListener listener)
        {
            this.listener = listener;
        }
        @Override
        public void run()
        {
            // The session is told to resume and receives the unsent text as its pending message
            // before the stored parameters are loaded.
            Calibration.measurementSession.resumeSaved = true;
            Calibration.measurementSession.pendingMessage = this.listener.savedData;
            this.listener.fragment.savedDataDialog.dismiss();

            try
            {
                // Parameters load in a fixed order. The first failure skips all later ones, which
                // keep their current values, and is logged as calfr_015.
                Calibration.measurementSession.currentEtalon = settings.getIntParam("CU_MFI");
                // Stored array text is wrapped as {"val": text} so JSONObject can parse it.
                // Example: a stored [1.0,2.5] becomes {"val":[1.0,2.5]} and then a two-element
                // list.
                Calibration.dataStore.minimums = ViewUtils.parseDoubleList(new JSONObject("{\"val\":"+settings.getTextParam("CU_ZA")+"}").getJSONArray("val"));
                Calibration.values = ViewUtils.parseDoubleList(new JSONObject("{\"val\":"+settings.getTextParam("CU_ZC")+"}").getJSONArray("val"));
                Calibration.dataStore.maximums = ViewUtils.parseDoubleList(new JSONObject("{\"val\":"+settings.getTextParam("CU_IA")+"}").getJSONArray("val"));
                Calibration.zeroOffset = settings.getDoubleParam("CU_ZAmp");
                AppState.averageCount = settings.getIntParam("CU_AV");
                SpectrumMonitor.scale = settings.getDoubleParam("CU_RK");
                SpectrumMonitor.frameSize = settings.getIntParam("CU_VR");
                SpectrumMonitor.startOffset = settings.getIntParam("CU_MDC");
                SpectrumMonitor.tolerance = settings.getDoubleParam("CU_iAr");
            }
            catch (Exception e){
                this.listener.fragment.errorLogger.add(e, "calfr_015");
            }
            // mainStepLog is created with Send only when absent, so an existing log is kept.
            if(Calibration.measurementSession.mainStepLog == null) {
                Calibration.measurementSession.mainStepLog = Calibration.measurementSession.new StepLog("Send");
            }

            Calibration.measurementSession.stepLog.pushState("Etalons");

            // From here on, updateTask calls runStep directly on each post and no longer checks
            // readiness or pause.
            calibrationStarted = true;
            this.listener.fragment.calibrateButton.setVisibility(View.INVISIBLE);
            this.listener.fragment.msg1Text.setText(this.listener.fragment.getContext().getResources().getString(R.string.calibr_msg1_9));
            // The poll thread is stored in measureThread, which is the condition its own loop
            // tests.
            if(this.listener.fragment.measureThread == null) {
                this.listener.fragment.measureThread = new StatusPollThread(UseSavedDataRunnable.this);
                this.listener.fragment.measureThread.start();
            }

        }
    }
    /**
     * Holds the fragment and the unsent text so the runnable can reach both.
     */
    public class UseSavedDataListener implements View.OnClickListener
    {
        public final CalibrationFragment fragment;
        public final String savedData;
        public UseSavedDataListener(CalibrationFragment fragment, String savedData)
        {
            this.fragment = fragment;
            this.savedData = savedData;
        }
        @Override
        public void onClick(View view)
        {
            // A no-argument Handler binds to the looper of the thread that runs the click, the
            // main thread, so the runnable runs there after 300 ms.
            Handler handler = new Handler();
            handler.postDelayed(new UseSavedDataRunnable(this), 300);
        }
    }


    /**
     * Collects exceptions tagged with short codes. buildResultJson adds its contents under
     * calfrErr.
     */
    public ErrorLog errorLogger = new ErrorLog();

    public boolean showEqualizerWarning = true;
    /**
     * Holds either the measurement worker or a StatusPollThread. Both loops stop when it becomes
     * null.
     */
    public Thread measureThread;
    /**
     * Created with the fragment, on the looper of the constructing thread. Both loops post
     * updateTask through it.
     */
    public final Handler handler = new Handler();
    /**
     * Started only from the saved-data dialog path and cleared by onDestroyView.
     */
    public Thread pollThread;
    public AlertDialog.Builder backDialogBuilder;
    public Dialog savedDataDialog;
    public Dialog equalizerWarningDialog;

    public TextView msg1Text;
    public TextView microText;
    public TextView msg2Text;
    public TextView msg3Text;
    public TextView submenuText;
    public Button calibrateButton;


    /**
     * Zero means not loaded yet, so updateTask loads it on its first step. If the loaded value is
     * 0, it is fetched again on each step.
     */
    public int loadedAverageCount = 0;

    /**
     * With abort true, first sends the result JSON as CalibrAbortedData. It then unregisters the
     * charge receiver, drops the session and tone controller, logs a start event for nextStart
     * (setup when empty) and restarts the app. buildResultJson reads measurementSession, so the
     * send must come before the session is cleared.
     */
    public final void exitCalibration(String nextStart, Boolean abort)
    {
        // withReturn is passed to logStartEvent and is false on every call from here.
        Boolean withReturn = false;
        if(abort) {
            try
            {
                CalibrationClient sender = new CalibrationClient();
                JsonMap data = buildResultJson();
                JsonMap map = new JsonMap("CalibrAbortedData", data);
                sender.sendData(map);
            }catch (Exception e)
            {
                this.errorLogger.add(e, "calfr_004");
                // If building or sending fails, a fixed error marker is sent under the same
                // CalibrAbortedData key instead. A second failure is only logged.
                try
                {
                    CalibrationClient sender = new CalibrationClient();
                    JsonMap errMap = new JsonMap("ErrorGen", "Error eklmn 9996660148");
                    JsonMap map = new JsonMap("CalibrAbortedData", errMap);
                    sender.sendData(map);
                }
                catch (Exception e2)
                {
                    this.errorLogger.add(e2, "calfr_005");
                }
            }
        }
        getActivity().unregisterReceiver(this.chargeReceiver);
        Calibration.measurementSession = null;
        // Tones are paused before the controller reference is cleared. Code that reads
        // AppState.toneController after this point sees null.
        AppState.toneController.pauseAll();
        AppState.toneController = null;
        Storage.getStat();
        Storage.RestoryMe();
        Storage.RestoryMe();
        Storage.RestoryMe();
        if(nextStart.isEmpty()) {
            ViewUtils.logStartEvent(getContext(), "setup",withReturn);
        }
        else {
            ViewUtils.logStartEvent(getContext(), nextStart,withReturn);
        }

        // restartApp needs the host to be a FirstActivity. A failed cast or call is logged as
        // calfr_010, and finish is then skipped.
        try {
            ((FirstActivity) getActivity()).restartApp();
            getActivity().finish();
        } catch (Exception e) {
            this.errorLogger.add(e, "calfr_010");
        }
    }

    /**
     * Returns a new JsonMap built from jObj plus the pair, so callers must reassign the result. If
     * putChecked fails, the error is logged and the new map is returned without the pair.
     */
    public final JsonMap putDataField(JsonMap jObj, Object label, Object value)
    {
        JsonMap jObj2 = new JsonMap(jObj);
        try {
            jObj2.putChecked(label, value, Boolean.TRUE, Boolean.FALSE);
        } catch (Exception e) {
            this.errorLogger.add(e, "calfr_009");
        }
        return jObj2;
    }
    /**
     * Each section sits in its own try, so a failing section is logged and the others are still
     * included.
     */
    public final JsonMap buildResultJson()
    {
        JsonMap result = new JsonMap();
        try {
            result = putDataField(result, "CalibrAnalogData", SpectrumMonitor.primaryHistory.rows);
        } catch (Exception e) {
            this.errorLogger.add(e, "calfr_006");
        }
        try {
            result = putDataField(result, "CalibrVirginalAnalogData", SpectrumMonitor.secondaryHistory.rows);
        } catch (Exception e) {
            this.errorLogger.add(e, "calfr_006_Virginal");
        }
        // The four step logs pair with the names by position, since a and b always advance
        // together, and a null log is skipped. Example: the session's stepLog goes under
        // Etap-EtapName with its time, text and code.
        CalibrationController.StepLog[] stepLogs = {
                Calibration.measurementSession.stepLog,
                Calibration.measurementSession.mainStepLog,
                Calibration.measurementSession.feStepLog,
                Calibration.measurementSession.airStepLog
        };
        String[] names = {"EtapName","EtalonStep", "FeEtap", "AirEtap"};
        for(int a=0,b=0;a<stepLogs.length;a++,b++)
        {
            CalibrationController.StepLog stepLog = stepLogs[a];
            if(stepLog == null) continue;
            try {
                JsonMap stepJObj = new JsonMap();
                stepJObj = putDataField(stepJObj, "time", stepLog.time);
                stepJObj = putDataField(stepJObj, "string", stepLog.text);
                stepJObj = putDataField(stepJObj, "int", stepLog.code);

                result = putDataField(result, "Etap-"+names[b], stepJObj);
            } catch (Exception e) {
                this.errorLogger.add(e, "calfr_007");
            }
        }

        // calibrationIndexes must be set before buildCalibrationData runs; the result is added as
        // CalibrData.
        try {
            CalibrationClient client = new CalibrationClient();
            CalibrationClient.calibrationIndexes = CalibrationController.etalonIndexes;
            result = putDataField(result, "CalibrData", client.buildCalibrationData());
        } catch (Exception e) {
            this.errorLogger.add(e, "calfr_008");
        }

        try {
            result = putDataField(result, "caErr", Calibration.measurementSession.errorLog.toMap());
        } catch (Exception e) {
            this.errorLogger.add(e, "calfr_017");
        }
        // The fragment's own errors are added last, so exceptions logged while building the
        // earlier sections are part of calfrErr.
        try {
            result = putDataField(result, "calfrErr", this.errorLogger.toMap());
        } catch (Exception e) {
            this.errorLogger.add(e, "calfr_018");
        }
        return result;
    }

    /**
     * dataStore.labels is the saved copy of the four message views: index 0 is msg1, 1 micro, 2
     * msg2, 3 msg3. Clearing it loses any saved text.
     */
    public void clearMessages()
    {
        Calibration.dataStore.labels[0] = "";
        Calibration.dataStore.labels[1] = "";
        Calibration.dataStore.labels[2] = "";
        Calibration.dataStore.labels[3] = "";
    }

    /**
     * Puts a single space rather than an empty string into each view.
     */
    public void hideMessages()
    {
        CalibrationFragment.this.msg1Text.setText(" ");
        CalibrationFragment.this.microText.setText(" ");
        CalibrationFragment.this.msg2Text.setText(" ");
        CalibrationFragment.this.msg3Text.setText(" ");
    }
    /**
     * Writes labels back into the views with the same index mapping that saveMessages uses.
     */
    public void restoreMessages()
    {
        CalibrationFragment.this.msg1Text.setText(Calibration.dataStore.labels[0]);
        CalibrationFragment.this.microText.setText(Calibration.dataStore.labels[1]);
        CalibrationFragment.this.msg2Text.setText(Calibration.dataStore.labels[2]);
        CalibrationFragment.this.msg3Text.setText(Calibration.dataStore.labels[3]);
    }

    /**
     * Copies the visible texts into labels. Calling it twice before a restore overwrites the texts
     * saved the first time.
     */
    public void saveMessages()
    {
        Calibration.dataStore.labels[0] = CalibrationFragment.this.msg1Text.getText().toString();
        Calibration.dataStore.labels[1] = CalibrationFragment.this.microText.getText().toString();
        Calibration.dataStore.labels[2] = CalibrationFragment.this.msg2Text.getText().toString();
        Calibration.dataStore.labels[3] = CalibrationFragment.this.msg3Text.getText().toString();
    }

    public int savedMessageHeight;
    /**
     * Boxed, and set to false in onCreateView before any task can read it. updateTask sets it true
     * while the not-ready message is shown and false once ready again.
     */
    public Boolean paused;
    // One UI step of the calibration, posted by the worker threads; releases the shared lock when done
    public final Runnable updateTask = new Runnable()
    {
        @Override
        public void run()
        {
            // calibrationStarted selects the resume path, where each post is just one runStep.
            // Otherwise, when not paused and ready, it either refreshes readings (sendEnabled) or,
            // when no read is in progress and the monitor is not paused, reads samples for the
            // current sweep tone.
            try {
                if(calibrationStarted)
                {
                    Calibration.measurementSession.runStep();
                }
                else {
                    if (!paused && isReady()) {
                        if (Calibration.measurementSession.sendEnabled)
                            SpectrumMonitor.updateReadings((FirstActivity) getContext());
                        else if(!SpectrumMonitor.reading && !SpectrumMonitor.paused) {
                            try {
                                // The sample count is loopStart * 4 / 2 of the tone at
                                // freqSweep.index, evaluated left to right in int. Example: a
                                // loopStart of 1000 gives 4000, then 2000.
                                CalibrationController.rawSamples = SpectrumMonitor.readSamples(CalibrationFragment.this.getContext(), AppState.toneController.tones.get(Calibration.measurementSession.freqSweep.index).loopStart * 4 / 2);
                            }catch (Exception e)
                            {
                                CalibrationFragment.this.errorLogger.add(e, "calfr_013");
                            }
                        }
                    }
                    // Handles a pending pulse, a pause or a not-ready state while the session
                    // runs, in three cases: entering the pause, staying paused, or leaving it.
                    if (SpectrumMonitor.adjustPulse(0) || paused || !isReady()) {
                        if (Calibration.measurementSession != null && Calibration.measurementSession.isRunning()) {
                            // Entering the pause: the current messages are saved, the reasons are
                            // shown full-height and paused is set. The lock is released before
                            // returning so the worker's next acquire can go ahead.
                            if (!CalibrationFragment.this.isReady() && !paused) {
                                saveMessages();
                                hideMessages();
                                CalibrationFragment.this.msg1Text.setText(CalibrationFragment.this.buildErrorMessage());
                                ViewGroup.LayoutParams ps = CalibrationFragment.this.msg1Text.getLayoutParams();
                                savedMessageHeight = ps.height;
                                ps.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                CalibrationFragment.this.msg1Text.setLayoutParams(ps);
                                paused = true;
                                Calibration.dataStore.lock.release();
                                return;
                            } else if (!CalibrationFragment.this.isReady() && paused) {
                                // Still not ready: nothing changes until isReady holds again.
                                Calibration.dataStore.lock.release();
                                return;
                            } else if (CalibrationFragment.this.isReady() && paused) {
                                hideMessages();
                                restoreMessages();
                                clearMessages();
                                ViewGroup.LayoutParams ps = CalibrationFragment.this.msg1Text.getLayoutParams();
                                ps.height = savedMessageHeight;
                                CalibrationFragment.this.msg1Text.setLayoutParams(ps);
                                paused = false;
                                if (!SpectrumMonitor.adjustPulse(0)) {
                                    Calibration.dataStore.lock.release();
                                    return;
                                }
                            }

                            try {
                                // busy is set around runStep and cleared both on success and on
                                // exception, so a step that throws does not leave later steps
                                // blocked.
                                if (!busy && SpectrumMonitor.adjustPulse(0)) {
                                    busy = true;
                                    if (loadedAverageCount == 0)
                                        loadedAverageCount = AppState.loadAverageCount(getContext());
                                    Calibration.measurementSession.runStep();
                                    busy = false;
                                }
                            } catch (Exception e) {
                                CalibrationFragment.this.errorLogger.add(e, "calfr_014");
                                busy = false;
                            }
                        }
                    }
                }
            }catch (Exception e)
            {
                CalibrationFragment.this.errorLogger.add(e, "calfr_001");
            }
            Calibration.dataStore.lock.release();
        }
    };

    public boolean busy = false;
    /**
     * Shows or hides the activity's txt_chargeAlert view. Only BATTERY_STATUS_CHARGING counts as
     * charging, so a full, discharging or absent status all hide it.
     */
    public BroadcastReceiver chargeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Are we charging / charged?

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            Boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            // SpectrumMonitor.charging holds the last seen charging state, so the alert view is
            // touched only when that state changes.
            if(isCharging != SpectrumMonitor.charging) {
                if (isCharging) {
                    View chargeAlert = ((FirstActivity) getActivity()).findViewById(R.id.txt_chargeAlert);
                    chargeAlert.setVisibility(View.VISIBLE);
                } else {
                    View chargeAlert = ((FirstActivity) getActivity()).findViewById(R.id.txt_chargeAlert);
                    chargeAlert.setVisibility(View.INVISIBLE);
                }
                SpectrumMonitor.charging = isCharging;
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        // A running session gets a confirm dialog. Abort calls exitCalibration with abort true,
        // which sends the result data, and Continue only closes the dialog. When the session is
        // not running, the abort exit runs at once, so the data is still sent.
        if (Calibration.measurementSession.isRunning())
        {
            this.backDialogBuilder = new AlertDialog.Builder(this.getContext());
            this.backDialogBuilder.setTitle(this.getContext().getResources().getString(R.string.back_to_menu));
            this.backDialogBuilder.setMessage(this.getContext().getResources().getString(R.string.calibr_msg1_0));
            this.backDialogBuilder.setPositiveButton(this.getContext().getResources().getString(R.string.abort), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    CalibrationFragment.this.exitCalibration("", true);
                }
            });
            this.backDialogBuilder.setNegativeButton(this.getContext().getResources().getString(R.string.continue_calibration), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });

            this.backDialogBuilder.setCancelable(true);
            this.backDialogBuilder.show();
        } else {
            this.exitCalibration("", true);
        }
    }
}
