/*
 * Loads, caches and saves calibration data for a measuring process, using a local
 * CalibrationStore. OsnovSet reads each osnov row and its per-frequency calibration curve, and
 * notes which complete curves have magnification 1 or -1. It also copies stored settings into
 * static fields of AppState and SpectrumMonitor. loadCalibration turns a server JSON response in
 * CalibrationClient.responseText into stored calibration, then rebuilds osnovCache.
 * addEtalonsByQrCode merges server etalons into the shared etalons log and saves them. Almost all
 * state is static, so whichever load ran last decides what every caller sees.
 */
package app.calibration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.ProgressBar;

import app.calibration2.CalibrationController;
import app.calibration2.JsonMap;
import app.calibration2.OsnovLoader;
import app.calibration2.ResultLog;
import app.calibration2.ToneController;
import app.calibration2.ValueSeries;
import c.b.a.a.ViewUtils;

import com.brasavel.android.Data.Storage;
import com.brasavel.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class Calibration {

    public static class OsnovSet {

        /**
         * One calibration curve: microns and nops are parallel lists filled row by row in
         * loadFrequencies, so entry i of one belongs with entry i of the other.
         */
        public static class Osnov {
            public String shortName;
            public int id;
            public CalibrationStore database;
            public int magnification;
            public ArrayList<Integer> microns = new ArrayList<>();
            public ArrayList<Double> nops = new ArrayList<>();
            public Integer nearestIndex = 0;
            public double nearestValue = 0.0;

            public Osnov(int id, String name, String shortName, int magnification, boolean isLoaded) {
                this.id = id;
                this.shortName = shortName;
                this.magnification = magnification;
            }

            public double valueAt(int index) {
                return this.nops.get(index);
            }

            /**
             * Throws IndexOutOfBoundsException when nops is empty.
             */
            public double lastValue() {
                return this.nops.get(nops.size() - 1);
            }

            /**
             * Needs both lists non-empty and of equal length: 5 microns with 5 nops is complete, 0
             * with 0 is not.
             */
            public boolean isComplete() {
                return microns.size() > 0 && nops.size() > 0 && microns.size() == nops.size();
            }

            /**
             * For every fl row, appends this osnov's calibr rows for that frequency, ordered by
             * micron. With two frequencies the lists hold the first frequency's rows followed by
             * the second's. The lists are never cleared, so a second call appends the same rows
             * again. Each call opens its own CalibrationStore.
             */
            public void loadFrequencies(Context context) {
                Cursor frequencies;
                database = new CalibrationStore(context);
                frequencies = database.queryCursor("SELECT * FROM fl");
                if (frequencies.moveToFirst()) {
                    int idxColF = frequencies.getColumnIndex("fl_f");
                    int idxColAmp = frequencies.getColumnIndex("fl_a");
                    int idxColCoeff = frequencies.getColumnIndex("fl_c");
                    int idxColZeroCoeff = frequencies.getColumnIndex("fl_zc");
                    do {
                        Double frequency = frequencies.getDouble(idxColF);
                        // The frequency and id are spliced into the SQL as text through
                        // String.valueOf, so frequency 1000.0 appears as fl_f=1000.0.
                        Cursor calibrCursor = database.queryCursor("SELECT * FROM calibr WHERE fl_f=" + String.valueOf(frequency) + " AND o_id=" + String.valueOf(id) + " ORDER BY micron");
                        if (calibrCursor.moveToFirst()) {
                            int idxColMicronC = calibrCursor.getColumnIndex("micron");
                            int idxColNops = calibrCursor.getColumnIndex("nops");
                            do {
                                microns.add(calibrCursor.getInt(idxColMicronC));
                                nops.add(calibrCursor.getDouble(idxColNops));
                            } while (calibrCursor.moveToNext());
                        }
                        calibrCursor.close();
                    } while (frequencies.moveToNext());
                    // Seeds nearestValue with the first loaded value, matching nearestIndex 0, so
                    // pickNearest starts from the first point; this runs only when fl has rows.
                    nearestValue = nops.size() > 0 ? nops.get(0) : 0.0;
                }
                frequencies.close();
            }

            /**
             * Of nops[i] and nops[i+k], keeps the one closer to the current nearest value; a tie
             * goes to i+k. Example: nearest 2.0, nops[i]=2.5, nops[i+k]=1.0 gives distances 0.5
             * and 1.0, so i wins. i, i+k and nearestIndex must all be in range.
             */
            public void pickNearest(int i, int k) {
                if (Math.abs(nops.get(i) - nops.get(nearestIndex)) < Math.abs(nops.get(i + k) - nops.get(nearestIndex))) {
                    nearestIndex = i;
                    nearestValue = nops.get(i);
                } else {
                    nearestIndex = i + k;
                    nearestValue = nops.get(i + k);
                }
            }
        }
        public Context context;
        public boolean hasPositive;
        public boolean hasNegative;
        /**
         * Index into osnovs of the last complete osnov with magnification 1, or -1 when there is
         * none; negativeIndex does the same for -1.
         */
        public int positiveIndex;
        public int negativeIndex;
        public String title = "";
        public ArrayList<Osnov> osnovs;

        /**
         * Status becomes 1 only when the calibr, fl and osnov counts are all non-zero, and -3
         * otherwise. Any exception not caught locally, including one from countCalibration, lands
         * in the final catch, which sets status -4 and empties the lists.
         */
        public OsnovSet(Context context) {
            this.context = context;
            try {
                this.osnovs = new ArrayList<>();
                this.hasPositive= false;
                this.hasNegative= false;
                this.negativeIndex= -1;
                this.positiveIndex= -1;
                // This assigns the outer static Calibration.database, so building an OsnovSet
                // swaps the store that the other static methods use.
                database= new CalibrationStore(context);
                int hasGraduation= database.countCalibration();
                int hasFL= 0;
                // A failing fl count counts as zero, so a missing table gives status -3 rather
                // than -4.
                try {
                    hasFL= database.queryInt("SELECT count(*) FROM fl");
                } catch (Exception e) {
                }
                Integer hasOsnovs;
                try {
                    hasOsnovs= database.queryInt("SELECT count(*) FROM osnov");
                } catch (Exception e) {
                    hasOsnovs= 0;
                }
                Boolean result= hasGraduation != 0 && hasFL != 0 && hasOsnovs != 0;
                osnovStatus= result? 1: -3;
                Cursor loadOsnovs;
                if ( result) {
                    loadOsnovs= database.queryCursor("SELECT * FROM osnov");
                    if ( loadOsnovs.moveToFirst()) {
                        int idxColId= loadOsnovs.getColumnIndex("o_id");
                        int idxColName= loadOsnovs.getColumnIndex("o_name");
                        int idxColShortName= loadOsnovs.getColumnIndex("o_sh_name");
                        int idxColMag= loadOsnovs.getColumnIndex("mag");
                        int idxColIsLoaded= loadOsnovs.getColumnIndex("active");
                        do {
                            int id= loadOsnovs.getInt(idxColId);
                            String name= loadOsnovs.getString(idxColName);
                            String shortName= loadOsnovs.getString(idxColShortName);
                            int mag= loadOsnovs.getInt(idxColMag);
                            boolean isLoaded= loadOsnovs.getInt(idxColIsLoaded) > 0;
                            osnovs.add(new Osnov(id, name, shortName, mag, isLoaded));
                            osnovs.get(osnovs.size() - 1).loadFrequencies(context);
                            // Only complete curves can become the positive or negative set; when
                            // several share a magnification, the later row wins.
                            if (osnovs.get(osnovs.size() - 1).isComplete()) {
                                if (mag == 1) {
                                    hasPositive = true;
                                    positiveIndex = osnovs.size() - 1;
                                } else if (mag == -1) {
                                    hasNegative = true;
                                    negativeIndex = osnovs.size() - 1;
                                }
                            }
                        } while ( loadOsnovs.moveToNext());
                    }
                    loadOsnovs.close();
                }
                // Settings are loaded even when status is -3, and a new ToneController replaces
                // any earlier one.
                AppState.toneController= new ToneController(context);
                Calibration.zeroOffset= 0.0;
                // The stored zero offset is kept as a magnitude, so -0.2 becomes 0.2.
                Calibration.zeroOffset= Math.abs(database.getDoubleParam("ZeroAmplifer"));
                AppState.volume= database.getIntParam("Audio.Volume");
                SpectrumMonitor.baseValue= database.getDoubleParam("Measuring.AirConst");
                SpectrumMonitor.scale= database.getDoubleParam("Measuring.Redmi_k");
                SpectrumMonitor.frameSize= database.getIntParam("Measuring.VRange");
                SpectrumMonitor.startOffset= database.getIntParam("Measuring.MedianaDropCount");
                SpectrumMonitor.tolerance= database.getDoubleParam("Measuring.iOpsAmplifer");
                double volume= AppState.volume;
                // Zero means the setting is unset; volume then defaults to 15, scale to 1.0, frame
                // size to 33 and start offset to 15. Tolerance gets no default.
                if ( volume == 0.0) {
                    AppState.volume= 15;
                }
                double baseValue= SpectrumMonitor.baseValue;
                if ( baseValue == 0.0) {
                    SpectrumMonitor.baseValue= 0.0;
                }
                double scale= SpectrumMonitor.scale;
                if ( scale == 0.0) {
                    SpectrumMonitor.scale= 1.0;
                }
                int size= SpectrumMonitor.frameSize;
                if ( size == 0) {
                    SpectrumMonitor.frameSize= 33;
                }
                int startSamples= SpectrumMonitor.startOffset;
                if ( startSamples == 0) {
                    SpectrumMonitor.startOffset= 15;
                }
                int toneCount= AppState.toneController.toneCount();
                // One buffer per tone: with the default frame size of 33, frames hold 34 slots and
                // windowedFrames hold 33.
                SpectrumMonitor.frames= ViewUtils.createArrayList( toneCount,
                        new double[ SpectrumMonitor.frameSize + 1]);
                SpectrumMonitor.windowedFrames= ViewUtils.createArrayList( toneCount,
                        new double[ SpectrumMonitor.frameSize]);
            } catch (Exception e) {
                values= new ArrayList<>();
                zeroOffset= 0.0;
                osnovStatus= -4;
                osnovs= new ArrayList<>();
            }
        }

        /**
         * The span nops[end] - nops[start] of the positive curve; with nops [0.10, 0.25, 0.40],
         * difference(0, 2) is 0.30. Without a positive curve it returns 1.0.
         */
        public double difference(int start, int end) {
            double difference = 1.0;
            if ( this.hasPositive) {
                difference= this.osnovs.get(this.positiveIndex).valueAt(end) - this.osnovs.get(this.positiveIndex).valueAt(start);
            }
            return difference;
        }

        /**
         * A positive difference selects the positive curve and a negative one the negative curve.
         * Zero, or a sign with no matching curve, gives -1.
         */
        public final int indexFor(double difference) {
            int index= -1;
            if ( difference > 0.0) {
                index= -1;
                if ( this.hasPositive) {
                    index= this.positiveIndex;
                }
            }
            if ( difference < 0.0) {
                if ( this.hasNegative) {
                    index= this.negativeIndex;
                }
            }
            return index;
        }

        /**
         * True when any curve is complete, whatever its magnification.
         */
        public boolean hasData() {
            for ( int i= 0; i < this.osnovs.size();
                  i+= 1) {
                if (this.osnovs.get(i).isComplete()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Most lists are static and so shared by every instance. primary, secondary and tertiary are
     * indexed by [tone][etalon] and hold one sample list each.
     */
    public static class DataStore {

        public static ArrayList<ArrayList<Double>> rows;

        public static ArrayList<Integer> indexes;

        public static ArrayList<ArrayList<Double>> columns;

        public static ArrayList<ArrayList<ArrayList<Double>>> primary;

        public static ArrayList<ArrayList<ArrayList<Double>>> secondary;

        public static ArrayList<ArrayList<ArrayList<Double>>> tertiary;

        public ArrayList<ArrayList<Double>> sequences;

        public ArrayList<Long> ids;

        public static ArrayList<Double> minimums;

        public static ArrayList<Double> results;

        public static ArrayList<Double> sums;

        public static ArrayList<Double> maximums;

        public ArrayList<Double> buffer;

        public String[] labels;

        /**
         * One permit in fair mode, so waiting threads get it in arrival order.
         */
        public static final Semaphore lock = new Semaphore(1, true);

        public Boolean enabled;

        public Boolean visible;

        public Boolean ready;

        public Boolean paused;

        public Boolean started;

        public Boolean stopped;

        public static JsonMap model;

        public static OsnovLoader reader;

        public static int selectedIndex;

        public static ArrayList<Integer> selectedIds;

        /**
         * The DataStore constructor must run first, or these static lists are null. Reloads
         * etalons, then appends toneCount groups of etalons.count empty lists to each sample
         * table. For example, 3 tones and 4 etalons give 3 × 4 lists per table. The sample tables
         * are not cleared here, so earlier tone entries stay ahead of the new ones.
         */
        public static void resetStore(Context context) {
            DataStore.rows.clear();
            DataStore.indexes.clear();
            DataStore.columns.clear();

            Calibration.loadEtalons(context);
            if (AppState.toneController == null) {
                AppState.toneController = new ToneController(context);
            }

            for (int i = 0; i < AppState.toneController.toneCount(); i++) {
                DataStore.primary.add(new ArrayList<ArrayList<Double>>());
                DataStore.secondary.add(new ArrayList<ArrayList<Double>>());
                DataStore.tertiary.add(new ArrayList<ArrayList<Double>>());
                for (int j = 0; j < Calibration.etalons.count; j++) {
                    DataStore.primary.get(i).add(new ArrayList<Double>());
                    DataStore.secondary.get(i).add(new ArrayList<Double>());
                    DataStore.tertiary.get(i).add(new ArrayList<Double>());
                }
            }
        }

        /**
         * Reassigns the shared static lists, so any data built by an earlier instance is dropped
         * for everyone. minimums, results, sums and maximums start empty.
         */
        public DataStore() {
            rows = new ArrayList<>();
            indexes = new ArrayList<>();
            columns = new ArrayList<>();
            primary = new ArrayList<>();
            secondary = new ArrayList<>();
            tertiary = new ArrayList<>();
            sequences = new ArrayList<>();
            ids = new ArrayList<>();
            minimums = new ArrayList<>();
            results = new ArrayList<>();
            sums = new ArrayList<>();
            maximums = new ArrayList<>();
            paused = false;
            started = false;
            stopped = false;
            enabled = true;
            visible = true;
            ready = true;
            labels = new String[]{"", "", "", ""};
            buffer = new ArrayList<>();
            selectedIndex = -1;
        }

        /**
         * Appends one value to each of the three tables at the same [tone][etalon] slot, so the
         * three lists stay the same length.
         */
        public void addSample(int p1, int p2, Double p3, Double p4, Double p5) {
            DataStore.primary.get(p1).get(p2).add(p3);
            DataStore.secondary.get(p1).get(p2).add(p4);
            DataStore.tertiary.get(p1).get(p2).add(p5);
        }

        /**
         * Returns the stored list itself, so changes by the caller show up in primary. Indexes out
         * of range give a new empty list.
         */
        public ArrayList<Double> getValues(int toneIndex, int etalonIndex) {
                try {
                    return DataStore.primary.get(toneIndex).get(etalonIndex);
                } catch (Exception e) {
                }
                return new ArrayList<>();
        }

        /**
         * The first half is [0, size/2) and the second half is [size/2, size); with 5 rows that is
         * 2 rows and 3 rows.
         */
        public ArrayList<ArrayList<Double>> splitRows(Boolean second) {
            int i = 0;
            int len = DataStore.rows.size() / 2;
            if (second) {
                i = DataStore.rows.size() / 2;
                len = DataStore.rows.size();
            }
            ArrayList<ArrayList<Double>> i_half = new ArrayList<ArrayList<Double>>();
            while (i < len) {
                i_half.add(DataStore.rows.get(i));
                i++;
            }
            return i_half;
        }

        /**
         * The newest tertiary sample for the slot, or 0.0 when the slot is missing or empty.
         */
        public double lastValueOf(int p1, int p2) {
            try {
                return DataStore.tertiary.get(p1).get(p2).get(DataStore.tertiary.get(p1).get(p2).size() - 1);
            } catch (Exception e) {
            }
            return 0d;
        }

        /**
         * Checks etalon slot 1 only, and throws when the tone has fewer than two etalon slots.
         */
        public boolean isEmptyAt(int p1) {
            return DataStore.tertiary.get(p1).get(1).size() == 0;
        }

        /**
         * set does not grow the list, so results, maximums and minimums must already hold an entry
         * at toneIndex.
         */
        public void updateResult(int toneIndex) {
            DataStore.results.set(toneIndex,
                    SpectrumMonitor.computeScale(
                            DataStore.maximums.get(toneIndex),
                            DataStore.minimums.get(toneIndex)));
        }
    }

    // 1 - calibration loaded, -3 - no calibration data, -4 - loading failed
    public static Integer osnovStatus = 0;

    public static Integer minMicron = 1;

    public static int precision = 6;

    public static ArrayList<Double> values;

    public static double zeroOffset = 0.0;

    public static ArrayList<Double> airMinimums = new ArrayList<>();

    public static CalibrationController measurementSession;

    public static Integer maxMicron = 10000;

    public static ValueSeries configStore;

    public static ResultLog etalons;

    public static double tolerance = 0.03;

    public static OsnovSet osnovCache;

    // minimum micron gap between etalons kept by getDistinctEtalonIndexes
    public static Double dropThreshold = 10.0;

    public static CalibrationStore database;

    public static DataStore dataStore;

    static {
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        Storage.SaveMe();
    }

    /**
     * Blocks the calling thread until the request task finishes. If it is interrupted or fails,
     * request stays false and the error branch below runs. Returns a hint about skipped duplicates
     * or a rejected code, and an empty string otherwise.
     */
    public static String addEtalonsByQrCode(Context context, String qrCode) {
        String hintText = "";
        Boolean request = Boolean.FALSE;

        String responseQrCode = "";

        CalibrationClient client = new CalibrationClient();
        CalibrationClient.etalonsQrCode = qrCode;
        CalibrationClient.responseText = "";
        CalibrationClient.requestType = "getetalonsbyqrcode";
        client.currentTask = client.new RequestTask();
        client.currentTask.execute(new String[0]);
        try {
            responseQrCode = client.currentTask.get();
            CalibrationClient.requestType = "";
            CalibrationClient.etalonsQrCode = "";
            if (responseQrCode=="getetalonsbyqrcode ok") {
                request = Boolean.TRUE;
            }
        } catch (InterruptedException | ExecutionException intv) {
        }
        try {
            JSONObject obj = new JSONObject(CalibrationClient.responseText);
            if (request) {
                // e_numbers maps "1".."n" to etalon numbers, and e_list maps each number's text to
                // a micron value.
                JSONObject e_numbers = obj.getJSONObject("getetalonsbyqrcode").getJSONObject("e_numbers");
                JSONObject e_list = obj.getJSONObject("getetalonsbyqrcode").getJSONObject("e_list");
                int i;
                if(e_numbers.length() != e_list.length() ) {
                    Object obj1 = null;
                    // Dereferencing null throws here, so a count mismatch ends in the catch below
                    // and shows the bad-answer toast.
                    obj1.toString();
                }
                if ( Calibration.etalons  == null) {
                    Calibration.loadEtalons(context);
                }
                int existingCount= Calibration.etalons.count;
                for( i = 0; i < e_numbers.length(); i += 1) {
                    // Example: e_numbers {"1":"57"} with e_list {"57":120.0} gives number 57 and
                    // micron 120.0.
                    double micron= e_list.getDouble(  e_numbers.getString( String.valueOf( i + 1)));
                    // skip etalons already stored for this QR code
                    boolean found= false;
                    // A micron is compared exactly together with its QR code. Etalons added
                    // earlier in this loop raise count, so repeats inside one response are skipped
                    // too.
                    for ( int k= 0; k < Calibration.etalons.count; k += 1) {
                        if ( Calibration.etalons.values.get(k) == micron && Calibration.etalons.qrCodes.get(k).equals(qrCode)) {
                            found= true;
                            break;
                        }
                    }
                    if ( !found) {
                        // Row id -1 marks an unsaved etalon, which saveEtalons then inserts.
                        Calibration.etalons.add(-1L, e_numbers.getInt(String.valueOf(i + 1)), qrCode, micron, true);
                    }
                }
                if ( Calibration.etalons.count > existingCount) {
                    Calibration.saveEtalons(context);
                }
                // Example: 3 existing and 4 received, with count ending at 5, gives 3+4 > 5 and 5
                // ≠ 3, so the partial-duplicate hint is used. If count stayed at 3, the
                // all-duplicate hint is used.
                if ( existingCount + e_numbers.length() > Calibration.etalons.count) {
                    if ( Calibration.etalons.count == existingCount) {
                        hintText = context.getResources().getString(R.string.etalons_dubl_t1);
                    }
                    else {
                        hintText = context.getResources().getString(R.string.etalons_dubl_t2);
                    }
                }
                // Shown whenever the request succeeded, even when every etalon was a duplicate.
                ViewUtils.showToastFromResource( null, R.string.etalons_detected);
            }
            else if (!obj.getJSONObject("getetalonsbyqrcode").getString("error").isEmpty()) {
                hintText = context.getResources().getString(R.string.wrong_license_qr_code_h) + " (212180)." ;
                }
            }
        catch (Exception json1){
            ViewUtils.showToast( null, context.getResources().getString(R.string.err_server_answer_wrong) + " (9328663)");
        }
        return hintText;
    }

    // load calibration data from the json response got from the server
    public static boolean loadCalibration(Context context, ProgressBar progress, int mode, int gr_id) {
        boolean ret = false;
        int ct = 0;
        int percent_prev = 0;
        int percent = 0;
        try {
            ArrayList<Integer> levels = new ArrayList<>();
            ArrayList levelValues = new ArrayList();
            JSONObject obj = new JSONObject( CalibrationClient.responseText);

            JSONArray flArray = obj.getJSONObject("calibration_data").getJSONArray("fl");
            ArrayList<String> fls = new ArrayList<>();
            int i;
            if (flArray != null) {
                for ( i = 0; i < flArray.length(); i += 1) {
                    fls.add(flArray.getString(i));
                }
            }
            ct = obj.getJSONObject("calibration_data").getInt("mkmc");
            progress.setProgress(0);

            if (fls.size() > 0) {
                JSONObject calibrTable = obj.getJSONObject("calibration_data").getJSONObject("calibr_table");
                Iterator<String> levelKeys = calibrTable.keys();
                //запись данных в локальную БД

                database = new CalibrationStore(context);
                for ( i = 0; levelKeys.hasNext(); i += 1) {

                    // With mkmc 200, row i=49 gives floor(50/2) = 25%. With mkmc 0 the division
                    // gives Infinity, which casts to Integer.MAX_VALUE and clamps to 100.
                    percent = ViewUtils.clampInt( (int) Math.floor((i + 1) / (ct / 100.0)), 0, 100);
                    if (percent != percent_prev) {
                        percent_prev = percent;
                        progress.setProgress(percent);
                    }

                    levelValues.add(new ArrayList<Double>());
                    // The key is rounded to an int and then looked up again by that int's text:
                    // key "120" gives level 120 and lookup "120".
                    Integer level= (int) Math.round( Double.parseDouble( levelKeys.next()));

                    levels.add(level);
                    for ( int k= 0; k < fls.size(); k += 1) {
                        // The cast needs each value to be parsed as a Double; any other type
                        // throws, and the outer catch returns false.
                        Double value= (Double) calibrTable.getJSONObject( String.valueOf( level) ).get(  fls.get(k));
                        ((ArrayList)
                                levelValues.get( levelValues.size() - 1)).add(value);
                    }
                }
                database.saveCalibration(levels, levelValues, fls, mode, gr_id);
                // Mode 1 also stores the settings currently in memory. A failure there is only
                // logged, and loading still counts as a success.
                if ( mode == 1) {
                    try {
                        String deviation = obj.getJSONObject("calibration_data").getString("otkl");
                        Calibration.database.saveParam("otkl", 0, deviation, false, 0.0);
                        Calibration.database.saveParam("ZeroAmplifer", 0, "", false, Calibration.zeroOffset);

                        Calibration.database.saveParam("Audio.Volume", AppState.volume, "", false, 0.0);

                        Calibration.database.saveParam("Measuring.Redmi_k", 0, "", false, SpectrumMonitor.scale);
                        Calibration.database.saveParam("Measuring.VRange", SpectrumMonitor.frameSize, "", false, 0.0);
                        Calibration.database.saveParam("Measuring.MedianaDropCount", SpectrumMonitor.startOffset, "", false, 0.0);
                        Calibration.database.saveParam("Measuring.iOpsAmplifer", 0, "", false, SpectrumMonitor.tolerance);
                        Calibration.database.saveParam("Measuring.AirConst", 0, "", false, SpectrumMonitor.baseValue);
                    }
                    catch (Exception com){
                        Log.d("ERROR", "Calibr save error 304986");
                    }
                }

                // Rebuilds osnovCache from the new tables, which also reloads the settings into
                // the static fields.
                Calibration.loadOsnovs(context);
                ret = true;
            }
            return ret;
        } catch (Exception json2) {
            Log.e("Exception", "Any failed: " + json2.toString());
            return ret;
        }

    }

    /**
     * Reuses an existing ResultLog and clears its five parallel lists, so code holding that object
     * sees the new contents. Without an etalons table the count query fails, and nothing is
     * loaded.
     */
    public static void loadEtalons(Context context) {

        if (Calibration.etalons == null) {
            Calibration.etalons = new ResultLog();
        }
        else {
            Calibration.etalons.rowIds.clear();
            Calibration.etalons.numbers.clear();
            Calibration.etalons.qrCodes.clear();
            Calibration.etalons.values.clear();
            Calibration.etalons.flags.clear();
            Calibration.etalons.count = 0;
        }
        Calibration.database = new CalibrationStore( context);
        Integer cols = 0;
        //проверка наличия таблицы
        try {
            cols = database.queryInt("SELECT count(*) FROM etalons");
        }
        catch(Exception e) {
        }
        if (cols != 0) {
            Cursor localS = Calibration.database.queryCursor("SELECT * FROM etalons");
            if (localS.moveToFirst()) {
                int idxColId = localS.getColumnIndex("e_id");
                int idxColNumber = localS.getColumnIndex("nomber");
                int idxColQrcode = localS.getColumnIndex("qrcode");
                int idxColMicron = localS.getColumnIndex("micron");
                int idxColActive = localS.getColumnIndex("active");
                do {
                    Calibration.etalons.add(localS.getLong(idxColId), localS.getInt(idxColNumber), localS.getString(idxColQrcode), localS.getDouble(idxColMicron), localS.getInt(idxColActive) > 0);
                } while (localS.moveToNext());
            }
            localS.close();
        }
    }

    /**
     * Writes every etalon. Ids with no matching row are inserted, and the new row id is stored
     * back in rowIds.
     */
    public static void saveEtalons(Context context) {

            int t = 0;
            Calibration.database = new CalibrationStore( context);
            while (t < Calibration.etalons.count) {
                Long id = Calibration.etalons.rowIds.get(t);
                Integer nomber = Calibration.etalons.numbers.get(t);
                String qrcode = Calibration.etalons.qrCodes.get(t);
                Double micron = Calibration.etalons.getValue(t);
                Boolean active = Calibration.etalons.getFlag(t);

                ContentValues row = new ContentValues();
                row.put("nomber", nomber);
                row.put("qrcode", qrcode);
                row.put("micron", micron);
                row.put("active", active);
                Long savedId;
                // An etalon with row id -1, or with an id that has no row, is inserted; otherwise
                // its row is updated.
                if (Calibration.database.queryInt("SELECT count(*) FROM etalons WHERE e_id=" + id).intValue() == 0) {
                    savedId = CalibrationStore.db.insert("etalons", null, row);
                } else {
                    CalibrationStore.db.update("etalons", row, "e_id = ?", new String[]{String.valueOf(id)});
                    savedId = id;
                }
                // After an insert the new row id is stored, so a later save updates that row
                // instead of inserting it again.
                if (id != savedId) {
                    Calibration.etalons.rowIds.set(t, savedId);
                }
                t += 1;
            }
        }


    /**
     * Returns indexes into etalons for active etalons, ordered by micron, keeping an etalon only
     * when its micron is more than dropThreshold above the last kept one. Example: active microns
     * 5, 12, 30, 18 sort to 5, 12, 18, 30. Then 5 is kept, 12 is dropped (gap 7), 18 is kept (gap
     * 13) and 30 is kept (gap 12).
     */
    public static Integer[] getDistinctEtalonIndexes() {
        ArrayList<Integer> indexes = new ArrayList<>();
        ArrayList<Double> microns = new ArrayList<>();
        int i = 0, k;
        if (Calibration.etalons == null) {
            loadEtalons( null);
        }
        // The first branch walks every etalon; once i passes count, the second branch sorts,
        // filters and returns.
        while (true) {
            int size = Calibration.etalons.count;
            if (i < size) {
                if (Calibration.etalons.getFlag(i)) {
                    indexes.add(i);
                    microns.add( Calibration.etalons.getValue(i));
                }
                i++;
            } else {
                i = microns.size() - 1;
                // Bubble sort: each pass moves the largest remaining micron to position i, and
                // swaps indexes in step so the two lists stay paired.
                while (i > 0) {
                    for (k = 0; k < i; k++) {
                        if (microns.get(k) > microns.get( k + 1)) {
                            double t1 = microns.get(k);
                            int t2 = indexes.get(k);
                            microns.set(k, microns.get( k + 1));
                            indexes.set(k, indexes.get( k + 1));
                            microns.set( k + 1, t1);
                            indexes.set( k + 1, t2);
                        }
                    }
                    i -= 1;
                }
                ArrayList<Integer> kept = new ArrayList<>();
                i = 0;
                Double lastKept = new Double(0.0);
                while (i < microns.size()) {
                    if (i == 0) {
                        kept.add(indexes.get(i));
                        lastKept = microns.get(i);
                    } else {
                        Double curr = microns.get(i);
                        double df = curr - lastKept;
                        if (df > dropThreshold) {
                            kept.add(indexes.get(i));
                            lastKept = microns.get(i);
                        }
                    }
                    i += 1;
                }
                Object[] objectArray = kept.toArray();
                return Arrays.copyOf(objectArray, objectArray.length, Integer[].class);
            }
        }
    }

    /**
     * Deletes the database row, then removes position seek from all five lists, so later etalons
     * shift down one index.
     */
    public void deleteEtalon(Context context, int seek) {
        Calibration.database = new CalibrationStore( context);
        Long id = Calibration.etalons.rowIds.get(seek);
        CalibrationStore.db.delete("etalons", "e_id = ?", new String[]{String.valueOf(id)});
        Calibration.etalons.rowIds.remove(seek);
        Calibration.etalons.numbers.remove(seek);
        Calibration.etalons.qrCodes.remove(seek);
        Calibration.etalons.values.remove(seek);
        Calibration.etalons.flags.remove(seek);
        Calibration.etalons.count -= 1;
    }

    /**
     * Each call builds a fresh OsnovSet, re-reading the curves and settings and replacing
     * Calibration.database.
     */
    public static void loadOsnovs(Context context) {
        Calibration.osnovCache = new Calibration.OsnovSet(context);
    }
}
