package app.calibration2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.calibration.AppState;
import app.calibration.Calibration;
import app.calibration.SpectrumMonitor;

import com.brasavel.android.R;

import java.util.ArrayList;

/**
 * One calibration session of CalibrationFragment. The fragment creates it with its root view,
 * pushes states into stepLog (startState when a run starts, nextState when the user presses
 * Calibrate) and calls runStep on the UI thread; it reacts only to the terminal states EXIT,
 * FINISHED and Restart.
 */
public class CalibrationController {
    /**
     * The state of stepLog before any run. isRunning is false while the log is in it.
     */
    public static final String IDLE_STATE = "Idle";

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
    public static ArrayList<Double> sampleReader = new ArrayList<>();

    public Context context;
    public View rootView;
    public Button calibButton;

    /**
     * A state waiting for the user's Calibrate press; "" when none is pending. The fragment
     * pushes it into stepLog once and clears it.
     */
    public String nextState = "";
    /**
     * First state of a normal run, pushed by the fragment after the run reset.
     */
    public String startState = "Start";
    /**
     * Number of readings held back when a pending state is applied (SpectrumMonitor.adjustPulse).
     */
    public int savedVoltage = 0;

    public StepLog stepLog;
    public StepLog mainStepLog;
    public StepLog feStepLog;
    public StepLog airStepLog;

    public CalibState calibState = new CalibState();
    public Settings settings = new Settings();
    public ErrorLog resultTable = new ErrorLog();

    /**
     * Number of tones after loadTones.
     */
    public int bandCount;
    public int averageCount;
    /**
     * Magnitude of the base chosen for this run (the selected osnov).
     */
    public int etalonValues;
    public FreqSweep freqSweep;
    public AirSweep airSweep;
    public EtalonMeasurer etalonMeasurer;

    /**
     * True: readings go through SpectrumMonitor.updateReadings (30 ms ticks). False: raw samples
     * are read into sampleReader (50 ms ticks).
     */
    public boolean sendEnabled = false;
    /**
     * Set when the run resumes from the saved CalibrUnsended data; pendingMessage then holds that
     * saved request text.
     */
    public boolean resumeSaved = false;
    public String pendingMessage = "";
    public int currentEtalon;

    public Dialog heatDialog;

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
     * One UI-thread step of the session. It must not block and must not release
     * Calibration.dataStore.lock (the fragment's updateTask does that). A state waiting for the
     * user gets the Calibrate button shown, since only a press applies it. The air and etalon
     * steps themselves are not written yet.
     */
    public void runStep() {
        if (!isRunning()) return;
        if (!nextState.equals("") && calibButton.getVisibility() != View.VISIBLE) {
            calibButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A log of states: each push records the time, the state name and the etalon index in
     * progress. The last pushed state is the current one.
     */
    public class StepLog {
        public ArrayList<Long> time = new ArrayList<>();
        public ArrayList<String> text = new ArrayList<>();
        public ArrayList<Integer> code = new ArrayList<>();

        public StepLog(String initialState) {
            pushState(initialState);
        }

        public synchronized void pushState(String state) {
            time.add(System.currentTimeMillis());
            text.add(state);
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
     * construction; each level list gets one row per tone.
     */
    public class FreqSweep {
        public int index = 0;
        public ArrayList<Double> frequencies;
        public ArrayList<ArrayList<Double>> airUpLevels = new ArrayList<>();
        public ArrayList<ArrayList<Double>> feLevels = new ArrayList<>();
        public ArrayList<ArrayList<Double>> rangeLevels;
        public ArrayList<Double> totalRange = new ArrayList<>();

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
        public int etalonValues;
        public Context context;

        public EtalonMeasurer(int etalonValues, Context context) {
            this.etalonValues = etalonValues;
            this.context = context;
        }
    }

    /**
     * The heater/plate stage. Its state machine starts waiting for the plate; the plate and break
     * buttons push into it (PlateButtonListener, BreakClickListener).
     */
    public class HeaterStage {
        public StepLog stateMachine = new StepLog("wait_for_plate");
    }

    /**
     * Progress shown in heatDialog; DismissClickListener clears active and dismisses the dialog.
     */
    public class HeaterProgress {
        public boolean active = true;
        public CalibrationController controller = CalibrationController.this;
    }
}
