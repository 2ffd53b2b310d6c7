/*
 * Runs a calibration as string states held in StepLog objects: the top-level stepLog picks which
 * step method runStep calls, and nested logs (airStepLog, feStepLog through the heater, and
 * mainStepLog) track progress inside Air, Plate and Etalons. Each step polls SpectrumMonitor
 * through collect, one tick at a time, until it has STEP_READINGS settled readings. Results are
 * written into Calibration's static state (values, DataStore lists, zeroOffset) rather than
 * returned, so the measuring screen and the request builder read them directly. The run ends in
 * send, which stores the server's table, saves the request for later, or asks for a restart.
 */
package app.calibration2;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.calibration.AppState;
import app.calibration.Calibration;
import app.calibration.CalibrationClient;
import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import c.b.a.a.ViewUtils;

import com.brasavel.android.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One calibration session of CalibrationFragment. The fragment creates it with its root view,
 * pushes states into stepLog (startState when a run starts, nextState when the user presses
 * Calibrate) and calls runStep on the UI thread; it reacts only to the terminal states EXIT,
 * FINISHED and Restart.
 *
 * A run: "Air" takes readings with nothing under the detector; "Plate" takes readings on the bare
 * base plate through heatDialog; "Etalons" takes readings on each etalon of etalonIndexes, one
 * Calibrate press each, then sends them all (mainStepLog "Send") and stores the table the server
 * computes. Readings come from SpectrumMonitor.updateReadings (sendEnabled): a reading counts once
 * the monitor has just read the detector and every tone's gate is open.
 */
public class CalibrationController {
    /**
     * The state of stepLog before any run. isRunning is false while the log is in it.
     */
    public static final String IDLE_STATE = "Idle";
    /**
     * Settled readings taken in each step.
     */
    public static final int STEP_READINGS = 10;

    public static ArrayList<Double> measurements;
    public static SpectrumMonitor.Averager averager;
    /**
     * Active etalons sorted by micron, set when a run starts.
     */
    public static Integer[] etalonIndexes;
    /**
     * Position in etalonIndexes; a Calibrate press in state "Etalons" moves to the next one.
     */
    public static int etalonIndex;
    public static double accumulated;
    /**
     * Newest centred raw samples, read by the fragment's updateTask while sendEnabled is false.
     */
    public static ArrayList<Double> rawSamples = new ArrayList<>();

    public Context context;
    public View rootView;
    /**
     * Found in rootView once; in this class only promptEtalon makes it visible.
     */
    public Button calibButton;

    /**
     * A state waiting for the user's Calibrate press; "" when none is pending. The fragment
     * pushes it into stepLog once and clears it.
     */
    public String nextState = "";
    /**
     * First state of a normal run, pushed by the fragment after the run reset.
     */
    public String startState = "Air";
    /**
     * Number of readings held back when a pending state is applied (SpectrumMonitor.adjustPulse).
     */
    public int heldBackReadings = 0;

    /**
     * Created in the constructor with IDLE_STATE and not replaced in this class, so lastState
     * always has an entry to return.
     */
    public StepLog stepLog;
    /**
     * Created by the first promptEtalon call, the same call that first sets nextState to Etalons,
     * so it exists before etalonStep reads it.
     */
    public StepLog mainStepLog;
    /**
     * The same object as heater.stateMachine, assigned in buildHeatDialog.
     */
    public StepLog feStepLog;
    /**
     * Null until the first Air tick; being non-null marks that the tones were already set up.
     */
    public StepLog airStepLog;

    public CalibState calibState = new CalibState();
    public Settings settings = new Settings();
    public ErrorLog errorLog = new ErrorLog();

    /**
     * Number of tones after loadTones.
     */
    public int bandCount;
    public int averageCount;
    /**
     * Magnitude of the base chosen for this run (the selected osnov).
     */
    public int osnovMagnitude;
    public FreqSweep freqSweep;
    public AirSweep airSweep;
    public EtalonMeasurer etalonMeasurer;

    /**
     * True: readings go through SpectrumMonitor.updateReadings (30 ms ticks). False: raw samples
     * are read into rawSamples (50 ms ticks).
     */
    public boolean sendEnabled = true;
    /**
     * Set when the run resumes from the saved CalibrUnsended data; pendingMessage then holds that
     * saved request text.
     */
    public boolean resumeSaved = false;
    /**
     * Passed unchanged to resendRequest in send.
     */
    public String pendingMessage = "";
    public int currentEtalon;

    /**
     * Built on the first Plate tick by buildHeatDialog and reused after that.
     */
    public Dialog heatDialog;
    public HeaterStage heater;
    public HeaterProgress heatProgress;

    /**
     * Readings of the current step, one list of per-tone values each.
     */
    public ArrayList<ArrayList<Double>> samples = new ArrayList<>();
    /**
     * Air readings per tone, kept until the plate readings join them in DataStore.rows.
     */
    public ArrayList<ArrayList<Double>> airRows;
    /**
     * The SpectrumMonitor.lastReadFinish value of the last read that collect consumed, so each
     * monitor read is taken at most once.
     */
    public long lastRead;
    /**
     * Set on the first tick after the plate press and never cleared here, so adjustPulse runs once
     * per controller.
     */
    public boolean plateHeld = false;

    /**
     * freqSweep, etalonIndexes, bandCount and the shared Calibration lists are not set here, yet
     * the steps use them, so they must be assigned before runStep is first called.
     */
    public CalibrationController(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        this.calibButton = (Button) rootView.findViewById(R.id.btn_kalibrovat);
        this.stepLog = new StepLog(IDLE_STATE);
    }

    /**
     * The current state of the session: the last state pushed into stepLog.
     */
    public String currentState() {
        return stepLog.lastState();
    }

    /**
     * True from the first state a run pushes until the session reaches EXIT, FINISHED or Restart.
     */
    public boolean isRunning() {
        String state = currentState();
        return !state.equals(IDLE_STATE) && !state.equals("EXIT") && !state.equals("FINISHED") && !state.equals("Restart");
    }

    /**
     * One UI-thread step of the session. Only the send step waits (for the server, as the ping
     * before a run does); it must not release Calibration.dataStore.lock (the fragment's
     * updateTask does that). A state waiting for the user has the Calibrate button shown by
     * promptEtalon; the press hides it until the next prompt.
     */
    public void runStep() {
        // States other than Air, Plate and Etalons, such as PlateDone, match no branch, so the
        // session idles there until the fragment pushes the pending Etalons state.
        if (!isRunning()) return;
        if (stepLog.isInState("Air")) airStep();
        else if (stepLog.isInState("Plate")) plateStep();
        else if (stepLog.isInState("Etalons")) etalonStep();
    }

    /**
     * Readings with nothing under the detector: their mean per tone is the air value the
     * measuring screen compares with (Calibration.values); their spread goes to DataStore.minimums
     * and maximums.
     */
    public void airStep() {
        // airStepLog works as a first-tick flag: it is created once, so the block below runs only
        // on the first Air tick.
        if (airStepLog == null) {
            // The tones the run just loaded start playing.
            airStepLog = new StepLog("start");
            for (Double frequency : AppState.toneController.getFrequencies()) AppState.toneController.setToneActive(frequency, false);
        }
        showMessage(R.string.calibr_air);
        // Returns on every tick until collect reports enough readings; samples keeps growing
        // across ticks.
        if (!collect()) return;
        // columns transposes samples to one row per tone and clears it, so Plate starts with no
        // readings. For example, 10 readings of 3 tones become 3 rows of 10.
        airRows = columns();
        // New lists each run, filled in tone order so index f lines up with Calibration.values.
        Calibration.DataStore.minimums = new ArrayList<>();
        Calibration.DataStore.maximums = new ArrayList<>();
        for (int f = 0; f < bandCount; f++) {
            ArrayList<Double> row = airRows.get(f);
            // set, not add: Calibration.values must already hold bandCount entries, or this throws
            // IndexOutOfBoundsException.
            Calibration.values.set(f, mean(row));
            Calibration.DataStore.minimums.add(Collections.min(row));
            Calibration.DataStore.maximums.add(Collections.max(row));
        }
        // freqSweep must already exist when the Air step ends.
        freqSweep.airUpLevels = airRows;
        airStepLog.pushState("done");
        // The next runStep tick goes to plateStep.
        stepLog.pushState("Plate");
    }

    /**
     * The bare base plate, through heatDialog: the user puts the detector on the plate and
     * presses the plate button ("wait_for_plate" → "button_presed"); the readings are taken
     * ("wait_button_end" once done) and a second press ends the stage ("end"). The break button
     * ("breaking") ends the calibration.
     */
    public void plateStep() {
        // Build once; the heater's state machine starts in wait_for_plate, so the first tick shows
        // the dialog.
        if (heater == null) buildHeatDialog();
        String state = heater.stateMachine.lastState();
        TextView text = (TextView) heatDialog.findViewById(R.id.heat_text);
        // Both waiting states only set the text and show the dialog; nothing is read until a press
        // moves the machine to button_presed.
        if (state.equals("wait_for_plate") || state.equals("wait_button_end")) {
            text.setText(state.equals("wait_for_plate") ? R.string.calibr_plate : R.string.calibr_plate_end);
            // show is called only while the dialog is hidden, and reshowing re-arms the progress
            // display that DismissClickListener turned off.
            if (!heatDialog.isShowing()) {
                heatProgress.active = true;
                heatDialog.show();
            }
        } else if (state.equals("button_presed")) {
            // The first tick after the press only asks the monitor to hold back readings and
            // returns, so collecting starts on the next tick.
            if (!plateHeld) {
                // Readings taken while the detector was being put down are held back.
                plateHeld = true;
                SpectrumMonitor.adjustPulse(SpectrumMonitor.frameSize + SpectrumMonitor.smoothLength);
                return;
            }
            boolean done = collect();
            // Progress is drawn only while active; for example, 4 of 10 readings sets the bar to 4
            // * 100 / 10 = 40.
            if (heatProgress.active) {
                text.setText(R.string.calibr_measuring);
                ((ProgressBar) heatDialog.findViewById(R.id.heat_progress)).setProgress(samples.size() * 100 / STEP_READINGS);
            }
            if (!done) return;
            // columns also clears samples, ready for the etalon readings.
            ArrayList<ArrayList<Double>> plateRows = columns();
            freqSweep.feLevels = plateRows;
            // DataStore.rows gets bandCount plate rows followed by bandCount air rows, in that
            // order.
            Calibration.DataStore.rows.addAll(plateRows);
            Calibration.DataStore.rows.addAll(airRows);
            // Sends the machine back to the waiting branch above, now with the end-of-plate text,
            // until the second press.
            heater.stateMachine.pushState("wait_button_end");
        } else if (state.equals("end")) {
            heatDialog.dismiss();
            // promptEtalon(0) creates mainStepLog and queues Etalons for the user's Calibrate
            // press; PlateDone keeps runStep idle until then.
            promptEtalon(0);
            stepLog.pushState("PlateDone");
        } else if (state.equals("breaking")) {
            heatDialog.dismiss();
            stepLog.pushState("EXIT");
        }
    }

    /**
     * mainStepLog "start": readings on etalon etalonIndexes[etalonIndex] go into DataStore
     * (primary: the reading, secondary: its ratio to air as the measuring screen computes it,
     * tertiary: the air value), then the next etalon is asked for, or the data are sent.
     * mainStepLog "Send": the request goes out (or the saved one, resumeSaved) and the table that
     * comes back is stored.
     */
    public void etalonStep() {
        // Send is checked first: once all etalons are read, each tick goes to send until it pushes
        // a terminal state and isRunning turns false.
        if (mainStepLog.isInState("Send")) {
            send();
            return;
        }
        // Only start reads; in any other sub-state, such as measured after an etalon is finished,
        // the tick does nothing.
        if (!mainStepLog.isInState("start")) return;
        if (!collect()) return;
        // e is the etalon's index into Calibration.etalons, not its position in this run.
        int e = etalonIndexes[etalonIndex];
        for (ArrayList<Double> reading : samples)
            for (int f = 0; f < bandCount; f++) {
                double air = Calibration.values.get(f);
                Calibration.dataStore.addSample(f, e, reading.get(f), SpectrumMonitor.computeScale(air, reading.get(f)), air);
            }
        // The readings were used straight from samples rather than through columns, so they are
        // cleared here for the next etalon.
        samples.clear();
        // For example, with 3 etalons, positions 0 and 1 ask for the next one and position 2 goes
        // on to the send.
        if (etalonIndex + 1 < etalonIndexes.length) {
            mainStepLog.pushState("measured");
            promptEtalon(etalonIndex + 1);
            return;
        }
        // A reading within half the thinnest change from air (the thickest etalon) counts as air.
        Calibration.zeroOffset = Double.MAX_VALUE;
        // Only the selected tone counts: for each etalon, half the distance between its mean
        // reading and air, and the smallest one wins. For example, means 80 and 60 against air 100
        // give 10 and 20, so zeroOffset is 10.
        int main = AppState.toneController.selected;
        for (Integer index : etalonIndexes)
            Calibration.zeroOffset = Math.min(Calibration.zeroOffset, Math.abs(mean(Calibration.DataStore.primary.get(main).get(index)) - Calibration.values.get(main)) / 2);
        mainStepLog.pushState("Send");
        showMessage(R.string.calibr_send);
    }

    /**
     * Sends the readings for the table: on success the table is stored and the session FINISHED.
     * No server answering keeps the request (CalibrUnsended and the CU_* values) and ends with
     * EXIT; an answer that refuses the data ends with Restart, a new calibration.
     */
    public void send() {
        CalibrationClient client = new CalibrationClient();
        // The run is over: the tones stop before loadCalibration replaces the tone controller.
        AppState.toneController.pauseAll();
        if (resumeSaved && CalibrationClient.pingServer(context, false)) loadPingTones();
        // A resumed run resends the saved text as it is; a fresh run builds its request from the
        // etalons just read.
        boolean sent = resumeSaved ? client.resendRequest(pendingMessage) : client.requestCalibration(etalonIndexes);
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.CalibrationProgressBar);
        // The first selected osnov's magnitude picks the save mode: magnitude 1 gives mode 1,
        // which replaces the whole table, and any other gives mode 0, which replaces only that
        // base's rows (see the saveCalibration test).
        int magnitude = Calibration.dataStore.reader.osnovs.get(Calibration.dataStore.selectedIds.get(0)).magnitude;
        if (sent && Calibration.loadCalibration(context, progress, magnitude == 1 ? 1 : 0, osnovId(magnitude))) {
            // The saved request is dropped only after a successful store, so a failed load keeps
            // an earlier CalibrUnsended.
            new CalibrationStore(context).deleteParam("CalibrUnsended");
            ViewUtils.showToastFromResource(context, R.string.calibr_done);
            stepLog.pushState("FINISHED");
            return;
        }
        // An empty responseText counts as no answer. A resumed run never saves again; it falls
        // through to Restart.
        if (!resumeSaved && CalibrationClient.responseText.isEmpty()) {
            saveUnsent();
            ViewUtils.showToastFromResource(context, R.string.calibr_saved);
            stepLog.pushState("EXIT");
            return;
        }
        ViewUtils.showToastFromResource(context, R.string.calibr_refused);
        stepLog.pushState("Restart");
    }

    /**
     * The tones of the ping reply (ping_data fl/flk), as the fragment loads them before a run: the
     * saved data resumes in a new process, whose tones are those of the last stored calibration.
     */
    public void loadPingTones() {
        try {
            // fl gives the tone frequencies and flk one coefficient list per tone. A missing key
            // or bad value throws before loadTones, so the tones stay as they were and only the
            // error is logged.
            JSONObject ping = new JSONObject(CalibrationClient.responseText).getJSONObject("ping_data");
            ArrayList<ArrayList<Double>> filters = new ArrayList<>();
            for (int i = 0; i < ping.getJSONArray("flk").length(); i++) filters.add(ViewUtils.parseDoubleList(ping.getJSONArray("flk").getJSONArray(i)));
            AppState.toneController.loadTones(ViewUtils.parseDoubleList(ping.getJSONArray("fl")), filters);
            // As buildCalibrationData leaves them for the request that was saved.
            Calibration.airMinimums = new ArrayList<>(Calibration.DataStore.minimums);
        } catch (Exception e) {
            errorLog.add(e, "ca_003");
        }
    }

    /**
     * Keeps the request and the values the fragment's "use saved data" path restores.
     */
    public void saveUnsent() {
        CalibrationStore store = new CalibrationStore(context);
        // Each value uses the saveParam slot of its type: integers in the second argument, JSON
        // text in the third, and doubles in the fifth.
        store.saveParam("CalibrUnsended", 0, CalibrationClient.requestJson, false, 0.0);
        store.saveParam("CU_MFI", AppState.toneController.selected, "", false, 0.0);
        // The minimums, air values and maximums are kept as JSON arrays in tone order.
        store.saveParam("CU_ZA", 0, new JSONArray(Calibration.DataStore.minimums).toString(), false, 0.0);
        store.saveParam("CU_ZC", 0, new JSONArray(Calibration.values).toString(), false, 0.0);
        store.saveParam("CU_IA", 0, new JSONArray(Calibration.DataStore.maximums).toString(), false, 0.0);
        store.saveParam("CU_ZAmp", 0, "", false, Calibration.zeroOffset);
        store.saveParam("CU_AV", AppState.averageCount, "", false, 0.0);
        store.saveParam("CU_RK", 0, "", false, SpectrumMonitor.scale);
        store.saveParam("CU_VR", SpectrumMonitor.frameSize, "", false, 0.0);
        store.saveParam("CU_MDC", SpectrumMonitor.startOffset, "", false, 0.0);
        store.saveParam("CU_iAr", 0, "", false, SpectrumMonitor.tolerance);
    }

    /**
     * The o_id of the osnov row with this magnitude (calibr rows are stored under it).
     */
    public int osnovId(int magnitude) {
        // Bound as a query argument. The result is -1 when no osnov row has this magnitude, and
        // loadCalibration receives it as is.
        Cursor cursor = CalibrationStore.db.rawQuery("SELECT o_id FROM osnov WHERE mag = ?", new String[]{String.valueOf(magnitude)});
        int id = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return id;
    }

    /**
     * Asks for etalon i of etalonIndexes: its message and the Calibrate button, whose press
     * pushes nextState and holds back the readings taken while the etalon is put in place.
     */
    public void promptEtalon(int i) {
        if (mainStepLog == null) mainStepLog = new StepLog("start");
        // i must be a valid position in etalonIndexes, or this throws. Msg2 is cleared so the
        // previous step's reading count disappears.
        int e = etalonIndexes[i];
        ((TextView) rootView.findViewById(R.id.Msg1)).setText(context.getResources().getString(R.string.calibr_etalon,
                Calibration.etalons.numbers.get(e), Calibration.etalons.formatValue(e)));
        ((TextView) rootView.findViewById(R.id.Msg2)).setText("");
        // The same hold-back the plate press uses, so the first counted reading of each etalon
        // comes after it is in place.
        heldBackReadings = SpectrumMonitor.frameSize + SpectrumMonitor.smoothLength;
        nextState = "Etalons";
        calibButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the plate dialog with a fresh machine in wait_for_plate and progress active, with the
     * listeners bound to them. It is not cancelable, so the back key cannot close it.
     */
    public void buildHeatDialog() {
        heater = new HeaterStage();
        heatProgress = new HeaterProgress();
        feStepLog = heater.stateMachine;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_calibr_heat, null);
        view.findViewById(R.id.btn_plate).setOnClickListener(new PlateButtonListener(heater));
        view.findViewById(R.id.btn_break).setOnClickListener(new BreakClickListener(heater));
        view.findViewById(R.id.btn_close).setOnClickListener(new DismissClickListener(heatProgress));
        heatDialog = new Dialog(context);
        heatDialog.setContentView(view);
        heatDialog.setCancelable(false);
    }

    /**
     * Takes the monitor's reading when it is new and settled; true once the step has
     * STEP_READINGS of them. Every new reading also goes into the analog histories.
     */
    public boolean collect() {
        // No new read since the last tick, or no gated values yet: nothing is taken.
        if (SpectrumMonitor.lastReadFinish == lastRead || SpectrumMonitor.gated == null) return false;
        lastRead = SpectrumMonitor.lastReadFinish;
        // The histories get every new read, including unsettled ones that the check below rejects.
        SpectrumMonitor.primaryHistory.append(SpectrumMonitor.averages);
        ArrayList<Double> newest = new ArrayList<>();
        for (double[] frame : SpectrumMonitor.frames) newest.add(frame[0]);
        SpectrumMonitor.secondaryHistory.append(newest);
        // A zero or negative value for any tone drops the whole reading; lastRead has already
        // moved, so that read is not tried again.
        for (Double value : SpectrumMonitor.gated) if (value <= 0) return false;
        // A copy, so later changes to the list in SpectrumMonitor.gated do not alter the stored
        // reading.
        samples.add(new ArrayList<>(SpectrumMonitor.gated));
        // Air readings are also shared into DataStore.sequences as the same list object; columns
        // clears only the outer samples list, so they survive.
        if (stepLog.isInState("Air")) Calibration.dataStore.sequences.add(samples.get(samples.size() - 1));
        ((TextView) rootView.findViewById(R.id.Msg2)).setText(context.getResources().getString(R.string.calibr_readings, samples.size(), STEP_READINGS));
        // With >= the step completes on the tenth reading.
        return samples.size() >= STEP_READINGS;
    }

    /**
     * The step's readings as one row per tone; samples is cleared.
     */
    public ArrayList<ArrayList<Double>> columns() {
        // Each reading must hold at least bandCount values.
        ArrayList<ArrayList<Double>> rows = new ArrayList<>();
        for (int f = 0; f < bandCount; f++) {
            rows.add(new ArrayList<Double>());
            for (ArrayList<Double> reading : samples) rows.get(f).add(reading.get(f));
        }
        samples.clear();
        return rows;
    }

    public void showMessage(int text) {
        ((TextView) rootView.findViewById(R.id.Msg1)).setText(text);
    }

    public static double mean(ArrayList<Double> values) {
        double sum = 0;
        for (Double value : values) sum += value;
        // An empty list gives 0.0 / 0, which is NaN.
        return sum / values.size();
    }

    /**
     * A log of states: each push records the time, the state name and the etalon index in
     * progress. The last pushed state is the current one.
     */
    public class StepLog {
        /**
         * Three parallel lists with one entry per push; pushState appends to all three under the
         * object's lock, so they always have the same length.
         */
        public ArrayList<Long> time = new ArrayList<>();
        public ArrayList<String> text = new ArrayList<>();
        public ArrayList<Integer> code = new ArrayList<>();

        /**
         * The initial push means lastState never sees an empty list.
         */
        public StepLog(String initialState) {
            pushState(initialState);
        }

        public synchronized void pushState(String state) {
            time.add(System.currentTimeMillis());
            text.add(state);
            // The controller's etalonIndex at the time of the push, read through the enclosing
            // instance.
            code.add(etalonIndex);
        }

        public synchronized String lastState() {
            return text.get(text.size() - 1);
        }

        public boolean isInState(String state) {
            return lastState().equals(state);
        }
    }

    /**
     * Monitor values saved when the user starts a run, before the run reset overwrites them.
     * stop() puts them back.
     */
    public class CalibState {
        public int selected;
        public double scale;
        public double tolerance;
        public Boolean finished;
        public ArrayList<Double> values;
        public double baseValue;
        public int averageCount;
        /**
         * stop restores only while this is true, so whoever saves the values must also set it.
         */
        public boolean active = false;

        /**
         * Restores the saved values once; later calls do nothing.
         */
        public void stop() {
            if (!active) return;
            SpectrumMonitor.selected = selected;
            SpectrumMonitor.scale = scale;
            SpectrumMonitor.tolerance = tolerance;
            SpectrumMonitor.finished = finished;
            // The saved list object itself goes back, not a copy.
            Calibration.values = values;
            SpectrumMonitor.baseValue = baseValue;
            AppState.averageCount = averageCount;
            active = false;
        }
    }

    public class Settings {
        /**
         * Index into AppState.toneController.tones of the tone whose period is estimated.
         */
        public int pointIndex = 0;
    }

    /**
     * Per-tone frequency response of the run. frequencies holds the tone frequencies at
     * construction; airUpLevels gets the air readings and feLevels the plate readings, one row
     * per tone.
     */
    public class FreqSweep {
        public int index = 0;
        public ArrayList<Double> frequencies;
        public ArrayList<ArrayList<Double>> airUpLevels = new ArrayList<>();
        public ArrayList<ArrayList<Double>> feLevels = new ArrayList<>();
        public ArrayList<ArrayList<Double>> rangeLevels;
        public ArrayList<Double> totalRange = new ArrayList<>();

        /**
         * Takes the controller's frequency list at construction, so toneController must already be
         * loaded.
         */
        public FreqSweep() {
            this.frequencies = AppState.toneController.getFrequencies();
        }
    }

    public class AirSweep {
        public ArrayList<Double> volumeRange = new ArrayList<>();
        public ArrayList<ArrayList<Double>> feLevels = new ArrayList<>();
        public ArrayList<ArrayList<Double>> rangeLevels = new ArrayList<>();
    }

    public class EtalonMeasurer {
        public int osnovMagnitude;
        public Context context;

        public EtalonMeasurer(int osnovMagnitude, Context context) {
            this.osnovMagnitude = osnovMagnitude;
            this.context = context;
        }
    }

    /**
     * The plate stage. Its state machine starts waiting for the plate; the plate and break
     * buttons push into it (PlateButtonListener, BreakClickListener).
     */
    public class HeaterStage {
        /**
         * A new machine for each HeaterStage, and buildHeatDialog makes one HeaterStage per call.
         */
        public StepLog stateMachine = new StepLog("wait_for_plate");
    }

    /**
     * Progress shown in heatDialog while the plate is read; DismissClickListener clears active
     * and dismisses the dialog, and the controller shows it again when it needs a press.
     */
    public class HeaterProgress {
        public boolean active = true;
        public CalibrationController controller = CalibrationController.this;
    }
}
