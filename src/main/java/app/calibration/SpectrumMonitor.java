/*
 * Runs a per-tick audio calibration pipeline. It reads microphone audio, measures the magnitude
 * near each tone frequency, and smooths each channel through sorted trimmed means and a short
 * history. Channels that hold steady are gated, turned into ratios, and fed to a three-state
 * machine (Idle, Track, Locked) that records etalon entries. All working state lives in public
 * static fields shared by updateReadings, readSamples, updateRatios, updateInBand, updateOutputs,
 * applyValues and the nested Tracker, so initBuffers must size the per-channel lists before
 * updateReadings runs. Logs and column visibility settings are loaded from the database, and a
 * dialog is shown while device volume is below maximum.
 */
package app.calibration;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.calibration2.AudioCapture;
import app.calibration2.ColumnVisibility;
import app.calibration2.JsonMap;
import app.calibration2.LogHistory;
import app.calibration2.CalibrationController;
import app.calibration2.Reading;
import app.calibration2.ThermalReader;

import c.b.a.a.ViewUtils;

import com.brasavel.android.Data.Storage;
import com.brasavel.android.R;

import java.util.ArrayList;

public class SpectrumMonitor {
    /**
     * Per-channel copy of frame entries 1..frameSize, sorted in place before the trimmed mean is
     * taken.
     */
    public static ArrayList<double[]> windowedFrames;
    /**
     * Trimmed mean of each channel's sorted frame, refreshed on every rising pass of
     * updateReadings.
     */
    public static ArrayList<Double> averages;
    /**
     * Starts at Double.MAX_VALUE in initBuffers. It is overwritten by a gated value when that
     * value sits within zeroOffset of current, or by applyValues, and computeScale uses it as the
     * lower bound.
     */
    public static ArrayList<Double> minimums;
    /**
     * Gated value held while the selected channel is not idle, and reset to 0 when it is idle;
     * computeScale uses it as the upper bound.
     */
    public static ArrayList<Double> holdValues;
    /**
     * Output of computeScale per channel; read by updateInBand, by the Track branch and by
     * updateOutputs.
     */
    public static ArrayList<Double> ratios;
    public static ArrayList<Reading> readings;
    public static LogHistory currentLog;
    public static ColumnVisibility logFields;
    public static long lastUpdate;
    public static Long pendingTime;
    /**
     * Time the latest audio read started; it feeds readsPerSecond and the poll throttle in
     * readSamples.
     */
    public static long lastReadTime;
    /**
     * Time of the first low-volume detection; a second detection within the wait window opens the
     * dialog.
     */
    public static long volumeWarnTime;
    public static Dialog volumeDialog;
    public static float[] floatBuffer;
    public static SmoothingWindow smoothingWindow;
    /**
     * Receives each centered waveform from readSamples when not null; the append only takes lists
     * whose size matches its row count.
     */
    public static HistoryBuffer primaryHistory;
    public static HistoryBuffer secondaryHistory;
    public static EtalonStore pendingEtalons;
    public static EtalonStore etalonLog;
    /**
     * Per channel, the trimmed average when the spectrum history is stable or the timeout has
     * passed, otherwise 0.0.
     */
    public static ArrayList<Double> gated;
    public static ArrayList<ArrayList<Long>> timeHistories;
    /**
     * Ratio copied for each gated, non-idle channel and 0.0 otherwise; the Locked range check and
     * showValue read the selected entry.
     */
    public static ArrayList<Double> changes;
    public static ArrayList<ArrayList<Double>> valueHistories;
    /**
     * Trend predictions from trendTracker, with any entry that is NaN or more than 0.25% away from
     * current replaced by current.
     */
    public static ArrayList<Double> filteredValues;
    /**
     * One sample list per tone index, filled in mode 1; a list counts as full when it holds
     * exactly 30 entries.
     */
    public static ArrayList<ArrayList<Double>> primaryWindows;
    /**
     * Same role as primaryWindows, filled in mode 3 while the tone index is valid.
     */
    public static ArrayList<ArrayList<Double>> secondaryWindows;
    public static int mode;
    /**
     * Per-channel history of smoothLength trimmed means, newest at index 0; its spread decides
     * stability.
     */
    public static ArrayList<double[]> spectra;
    public static int fullWindowCount;
    /**
     * Snapshot of gated taken on entering Locked; cleared to zeros on each Idle pass.
     */
    public static ArrayList<Double> previous;
    public static ArrayList<Double> savedValues;
    /**
     * Accepted value per channel; 0 means nothing has been accepted yet, which several branches
     * test.
     */
    public static ArrayList<Double> current;
    /**
     * Channel whose stability drives idle, lastChangeTime and the state machine.
     */
    public static int selected;
    public static int channelCount;
    public static Tracker trendTracker;
    /**
     * Per channel, frameSize + 1 scaled samples; index 0 mirrors index 1 after a shift, so
     * consumers read from index 1.
     */
    public static ArrayList<double[]> frames;
    public static Averager averager;
    public static ArrayList<Double> levels;
    public static int frameIndex;

    /**
     * Sum of the newer half of the selected spectrum history divided by the sum of the older half.
     */
    public static double averageRatio = 0.0;
    public static boolean charging = false;
    public static double scale = 1.0;
    public static double baseValue = 2006.0;
    /**
     * Length of each spectra array set up in initBuffers.
     */
    public static Integer smoothLength = 7;
    /**
     * A channel counts as stable when the spread of its spectra history is at most tolerance *
     * scale (0.1 with the defaults).
     */
    public static double tolerance = 0.1;
    /**
     * Micron target picked in the Track branch, or -1 when none applies.
     */
    public static double targetValue = 0.0;
    /**
     * True while the selected channel is unstable or below the 100 level; most branches skip work
     * while it is set.
     */
    public static boolean idle = true;
    public static boolean timedOut = false;
    /**
     * Last time the selected channel switched between idle and stable, or passed a stable check;
     * the stability timeout is measured from it.
     */
    public static Long lastChangeTime = System.currentTimeMillis();
    public static boolean ready = true;
    /**
     * Holds one of the State constants; comparisons against the int constants unbox it.
     */
    public static Integer state = State.Idle;
    /**
     * With startOffset 10, a frame of 23 leaves 23 - 2 * 10 = 3 middle values for the trimmed
     * mean.
     */
    public static Integer frameSize = 23;
    public static RecentSamples recentSamples = new RecentSamples();
    public static Boolean finished = false;
    public static int pollIntervalMs = 1000;
    /**
     * True when the selected ratio lies within the first and last value of its osnov table; set
     * only by updateInBand.
     */
    public static boolean inBand = false;
    /**
     * Count of sorted values dropped from each end of a frame before averaging.
     */
    public static Integer startOffset = 10;
    /**
     * Countdown driven through adjustPulse; the state machine only runs once it reaches 0.
     */
    public static int pulseCount = 0;
    public static Boolean volumeCheckEnabled = true;
    public static Boolean alarmEnabled = true;
    public static Boolean traceEnabled = true;
    public static Boolean paused = false;
    public static Boolean reading = false; //AudioRecord.read is in progress
    /**
     * Whole reads per second, from long division of 1000 by the milliseconds since the previous
     * read.
     */
    public static double readsPerSecond = 0;
    public static int bufferSize = 4096; //audio capture buffer length in samples
    public static long retryDelay = 0; //minimum wait after the last read, in milliseconds
    /**
     * End time of the latest read, compared with retryDelay before starting another.
     */
    public static long lastReadFinish = 0;
    /**
     * Number of consecutive passes spent in Locked; reset whenever the state leaves it.
     */
    public static int updateCount = 0;

    static {
        Storage.SaveMe();
    }

    /**
     * Span in milliseconds that each SmoothingWindow keeps.
     */
    public static long windowMs = 2000;
    /**
     * Supplies zone types and temperatures, indexed in parallel, to computeScale.
     */
    public static ThermalReader thermalReader = new ThermalReader();

    static {
        ArrayList<Long> startTimes = new ArrayList<>();
        ArrayList<Integer> startIndexes = new ArrayList<>();
        startTimes.add(System.currentTimeMillis());
        startIndexes.add(-1);
    }

    /**
     * Per-channel log of trimmed averages appended whenever adjustPulse(0) is true; updateTimes
     * holds the matching timestamps.
     */
    public static ArrayList<ArrayList<Double>> valueLog = new ArrayList<>();
    public static ArrayList<Long> updateTimes = new ArrayList<>();
    /**
     * Timestamps parallel to the entries added to etalonLog.
     */
    public static ArrayList<Long> etalonTimes = new ArrayList<>();

    static {
        new ArrayList<>();
    }

    static class State {
        static final int Idle = 0;
        static final int Track = 1;
        static final int Locked = 2;
    }

    /**
     * Returns 10000 / (maxVal - minVal); for example, 200 and 250 give 200. Equal bounds give an
     * infinite double, and a minVal still at Double.MAX_VALUE gives a tiny negative result.
     */
    public static double computeScale(double minVal, double maxVal) {
        float usbTemp = 0;
        try {
            // The zone lookup stops at the first zone whose type contains usb_port; any exception
            // is caught, so the ratio is still returned.
            for (int zi = 0; zi < thermalReader.zoneTypes.size(); zi++) {
                if (thermalReader.zoneTypes.get(zi).contains("usb_port")) {
                    usbTemp = thermalReader.temperatures.get(zi).floatValue();
                    break;
                }
            }
        } catch (Exception ex) {
            usbTemp = 0;
        }
        return 10000 / (maxVal - minVal);
    }

    /**
     * Runs one measurement tick, but only in mode 1 while tones play. Fresh samples are scrolled
     * into the frames, and on a rising pass the trimmed means are derived, each channel is gated,
     * outputs are updated, and the Idle/Track/Locked machine advances once the pulse countdown is
     * 0.
     */
    public static void updateReadings(Context ctx) {
        if (AppState.mode == 1 && AppState.toneController.isPlaying()) {
            // Uses a 100 ms window, so two low-volume detections 100 ms apart raise the dialog.
            checkVolume(ctx, 100L);
            // A length of 1 returns one magnitude per tone, divided by 100, or an empty list when
            // no read happened.
            ArrayList<Double> samples = readSamples(ctx, 1);
            // Breaking out of this block on an empty read skips the window bookkeeping, but the
            // frame checks after it still run.
            collect:
            {
                if (AppState.toneController.autoAdvance) {
                    if (mode == 1) {
                        if (samples.size() == 0) break collect;
                        primaryWindows.get(AppState.toneController.index).add(samples.get(0));
                        fullWindowCount = 0;
                        // A window counts as full only at exactly 30 samples.
                        for (int ti = 0; ti < primaryWindows.size(); ti++) if (primaryWindows.get(ti).size() == 30) fullWindowCount++;
                    } else {
                        if (mode == 3 && AppState.toneController.index > -1 && samples.size() > 0)
                            secondaryWindows.get(AppState.toneController.index).add(samples.get(0));
                        fullWindowCount = 0;
                        for (int ti = 0; ti < secondaryWindows.size(); ti++) if (secondaryWindows.get(ti).size() == 30) fullWindowCount++;
                    }
                    // Once every tone frequency has a full window, auto-advance is turned off, all
                    // tones stop, and the index goes back to 0 before advance is called.
                    if (AppState.toneController.frequencies != null && fullWindowCount == AppState.toneController.frequencies.size()) {
                        AppState.toneController.autoAdvance = false;
                        AppState.toneController.stopAll();
                        AppState.toneController.index = 0;
                    }
                    AppState.toneController.advance();
                }
                if (!AppState.toneController.stopRequested) {
                    // A reading whose size differs from the tone count, such as an empty read,
                    // scrolls zeros. Scroll never shifts a frame for a zero, so the frames stay as
                    // they were.
                    if (samples.size() == AppState.toneController.toneCount())
                        scroll(frames, samples);
                    else
                        scroll(frames, ViewUtils.createFilledList(AppState.toneController.toneCount(), 0.0));
                }
            }
            if (frames.size() == 0) return;
            // A positive newest entry on the selected frame marks a pass with fresh data; selected
            // is refreshed from the controller only after this check.
            boolean rising = frames.get(selected)[0] > 0;
            if (rising) {
                selected = AppState.toneController.selected;
                channelCount = AppState.toneController.toneCount();
                // Each rising pass counts the pulse countdown down by one.
                adjustPulse(-1);
                for (int channel = 0; channel < channelCount; channel++) {
                    double[] window = new double[frameSize];
                    // Skips index 0, which duplicates index 1 after a scroll shift, and takes
                    // exactly frameSize values.
                    System.arraycopy(frames.get(channel), 1, window, 0, frameSize);
                    windowedFrames.set(channel, window);
                    ViewUtils.sortDoubles(windowedFrames.get(channel));
                    {
                        // trimmed mean: drop startOffset values at both ends of the sorted frame
                        int trimmedLength = frameSize - startOffset * 2;
                        // Needs frameSize - 2 * startOffset to be positive; with 23 and 10 the
                        // mean is taken over sorted positions 10, 11 and 12.
                        double[] trimmed = new double[trimmedLength];
                        System.arraycopy(windowedFrames.get(channel), startOffset, trimmed, 0, frameSize - startOffset * 2);
                        averages.set(channel, ViewUtils.sumDoubles(trimmed) / trimmedLength);
                    }
                    // Shifts the channel's history by one slot so the new trimmed mean can go in
                    // at index 0, keeping smoothLength entries.
                    spectra.set(channel, ViewUtils.copyRange(spectra.get(channel), 0, 1, spectra.get(channel).length - 1));
                    spectra.get(channel)[0] = averages.get(channel);
                }
                int timeout = 5000;
                try {
                    // This is three frames' worth of buffers in milliseconds, clamped to 1..5000.
                    // With a bufferSize of 4096, one buffer lasts 1000 / (44100 / 4096) ≈ 92.9 ms,
                    // and 92.9 * 23 * 3 ≈ 6409 is clamped to 5000; with 1024 it is about 1602.
                    timeout = ViewUtils.clampInt((int) Math.round(1000.0 / ((double) 44100 / bufferSize) * frameSize * 3.0), 1, 5000);
                } catch (Exception ex) {
                    //nothing else
                }
                for (int channel = 0; channel < channelCount; channel++) {
                    // Averages of 100 or less are treated as no signal and gated to 0.
                    if (averages.get(channel) > 100) {
                        double min;
                        double max;
                        {
                            // A sorted copy leaves the stored history in time order; its first and
                            // last entries serve as the spread bounds.
                            double[] copied = new double[spectra.get(channel).length];
                            System.arraycopy(spectra.get(channel), 0, copied, 0, spectra.get(channel).length);
                            ViewUtils.sortDoubles(copied);
                            min = copied[0];
                            max = copied[copied.length - 1];
                        }
                        Long timeSinceChange = System.currentTimeMillis() - lastChangeTime;
                        // Example: a history spanning 120.00..120.05 has a spread of 0.05, which
                        // is within 0.1, so the channel passes. A wider spread still passes once
                        // the timeout has elapsed since lastChangeTime.
                        if (max - min <= tolerance * scale || timeSinceChange > timeout) {
                            // Only the selected channel moves idle and lastChangeTime; the other
                            // channels just set their gated value.
                            if (channel == selected) {
                                if (timeSinceChange > timeout) timedOut = true;
                                lastChangeTime = System.currentTimeMillis();
                                idle = false;
                            }
                            gated.set(channel, averages.get(channel));
                        } else {
                            if (channel == selected) {
                                // Only a switch from stable to idle stamps the time, so the
                                // timeout counts from the start of the unstable stretch.
                                if (!idle) lastChangeTime = System.currentTimeMillis();
                                idle = true;
                            }
                            gated.set(channel, 0.0);
                        }
                    } else {
                        if (channel == selected) {
                            if (!idle) lastChangeTime = System.currentTimeMillis();
                            idle = true;
                        }
                        gated.set(channel, 0.0);
                    }
                }
                // The tracker records the frames, averages and averageRatio on every rising pass.
                trendTracker.advance();
                for (int channel = 0; channel < channelCount; channel++) {
                    // Minimums follow the gated value only when it lies within zeroOffset of
                    // current; holds follow it on every stable pass.
                    if (!idle && Calibration.values.get(channel) != 0.0) {
                        if (Math.abs(current.get(channel) - gated.get(channel)) <= Calibration.zeroOffset)
                            minimums.set(channel, gated.get(channel));
                        holdValues.set(channel, gated.get(channel));
                    } else if (idle) {
                        holdValues.set(channel, 0.0);
                    }
                }
                // The order matters: ratios come from minimums and holds, inBand from the ratios,
                // and outputs from both.
                updateRatios(false);
                updateInBand();
                updateOutputs();
                // Predictions run only while tracking a stable channel that is in band.
                if (!idle && state == State.Track && inBand) {
                    try {
                        valueHistories = trendTracker.collectHistories(5000);
                        timeHistories = trendTracker.collectTimes(5000);
                    } catch (Exception ex) {
                        //nothing else
                    }
                    // A failed history collection above keeps the previous histories, but the
                    // prediction still runs.
                    filteredValues = trendTracker.predictValues(5000);
                    {
                        for (int i = 0; i < filteredValues.size(); i++) {
                            // Deviation is measured in percent of current. With current 200 and a
                            // prediction of 200.6, 0.6 / 2 = 0.3 exceeds 0.25, so 200 is kept; NaN
                            // predictions are also replaced.
                            if (!filteredValues.get(i).isNaN() && Math.abs(filteredValues.get(i) - current.get(i)) / (current.get(i) / 100) > 0.25 || filteredValues.get(i).isNaN()) {
                                filteredValues.set(i, current.get(i));
                            }
                        }
                        applyValues(filteredValues, false);
                    }
                }
                // With a length of 7, integer division gives mid 3, so indices 0..2 are summed
                // against 6..4 and the middle entry is left out of both sums.
                int sLen = spectra.get(selected).length;
                float mid = sLen / 2;
                Boolean even = Math.round(mid) == mid;
                double lSum = 0;
                double rSum = 0;
                for (int i = 0; i < Math.round(mid); i++) {
                    lSum += spectra.get(selected)[i];
                    rSum += spectra.get(selected)[sLen - i - 1];
                }
                if (!even) lSum += spectra.get(selected)[Math.round(mid)];
                averageRatio = lSum / rSum;
                // The log and state machine run only when the pulse countdown is 0.
                if (adjustPulse(0)) {
                    for (int i = 0; i < AppState.toneController.toneCount(); i++) valueLog.get(i).add(averages.get(i));
                    updateTimes.add(System.currentTimeMillis());
                    if (state == State.Idle) {
                        // A window is created lazily and tied to the channel selected at that
                        // moment.
                        if (smoothingWindow == null)
                            smoothingWindow = new SmoothingWindow(windowMs);
                        long now = System.currentTimeMillis();
                        // smoothingWindow.channel holds the channel index that was selected when
                        // the window was created, so only that channel's averages are smoothed.
                        smoothingWindow.values.add(averages.get(smoothingWindow.channel));
                        smoothingWindow.times.add(now);
                        // At most one expired entry is dropped per pass, so the window shrinks
                        // gradually after a gap.
                        if (smoothingWindow.times.get(0) < now - smoothingWindow.windowMs) {
                            smoothingWindow.values.remove(0);
                            smoothingWindow.times.remove(0);
                        }
                        previous = ViewUtils.createFilledList(previous.size(), 0.0);
                        timedOut = false;
                        boolean changed = false;
                        // The first stable value of an empty channel is accepted directly. If the
                        // selected channel was among them, the pass ends here so state decisions
                        // wait for the next tick.
                        for (int channel = 0; channel < channelCount; channel++) {
                            if (current.get(channel) == 0 && !idle) {
                                current.set(channel, averages.get(channel));
                                trendTracker.pushValue(channel);
                                recentSamples.evictOld();
                                if (channel == selected) changed = true;
                            }
                        }
                        if (changed) {
                            return;
                        }
                        // Fewer than two smoothed values leave settling true, so tracking starts.
                        // Example: 100.0 then 100.5 gives |1.005 - 1| = 0.005 < 0.01, so the state
                        // stays Idle.
                        if (current.get(selected) > 0 && idle) {
                            // keep tracking until the last two smoothed readings agree within 1%
                            boolean settling = true;
                            if (smoothingWindow.values.size() >= 2) {
                                try {
                                    ArrayList<Double> smoothed = smoothingWindow.values;
                                    if (Math.abs(smoothed.get(smoothed.size() - 1) / smoothed.get(smoothed.size() - 2) - 1.0) < 0.01)
                                        settling = false;
                                } catch (Exception ex) {
                                    //nothing else
                                }
                            }
                            if (settling) {
                                state = State.Track;
                                return;
                            }
                        }
                        // While stable, current adopts every changed gated value and records it in
                        // the tracker.
                        for (int i = 0; i < channelCount; i++) {
                            if (!idle && !current.get(i).equals(gated.get(i))) {
                                current.set(i, gated.get(i));
                                trendTracker.pushValue(i);
                                recentSamples.evictOld();
                            }
                        }
                        return;
                    }
                    if (state == State.Track) {
                        // Each Track pass starts a fresh smoothing window, so Idle rebuilds it
                        // from scratch.
                        smoothingWindow = new SmoothingWindow(windowMs);
                        if (idle) {
                            targetValue = -1;
                            return;
                        }
                        if (inBand) {
                            // The ratio snapshot is kept before any lookup can change the osnov
                            // state.
                            savedValues = new ArrayList<>(changes);
                            Calibration.OsnovSet osnovs = Calibration.osnovCache;
                            double value = ratios.get(selected);
                            double target = -1.0;
                            int index;
                            if (value != 0 && (index = osnovs.indexFor(value)) != -1) {
                                osnovs.title = osnovs.osnovs.get(index).shortName;
                                Calibration.OsnovSet.Osnov osnov = osnovs.osnovs.get(index);
                                // Multiplying both sides by magnification flips the comparisons
                                // for a negative magnification, so one code path serves ascending
                                // and descending tables. A value below nearestValue searches
                                // downward; otherwise it searches upward. Example with
                                // magnification 1, nops [10,20,30,40], nearestIndex 1,
                                // nearestValue 20 and value 33: the upward search stops at j = 3.
                                if ((!(osnov.magnification * value >= osnov.nearestValue * osnov.magnification) || osnov.nearestIndex >= osnov.nops.size() - 1)
                                        && osnov.nearestIndex != 0) {
                                    if (osnov.magnification * value < osnov.nearestValue * osnov.magnification && osnov.nearestIndex > 0) {
                                        if (osnov.nearestIndex == -1)
                                            osnov.nearestIndex = osnov.nops.size();
                                        for (int j = osnov.nearestIndex - 1; j >= 0; j--) {
                                            if (osnov.magnification * value >= osnov.nops.get(j) * osnov.magnification) {
                                                osnov.pickNearest(j, 1);
                                                break;
                                            }
                                        }
                                        // If the value is at or above nearestValue while
                                        // nearestIndex is already the last one, neither branch
                                        // sets target, which stays -1.
                                        target = osnov.microns.get(osnov.nearestIndex);
                                    }
                                } else {
                                    for (int j = osnov.nearestIndex; j < osnov.nops.size(); j++) {
                                        if (osnov.magnification * value <= osnov.nops.get(j) * osnov.magnification) {
                                            osnov.pickNearest(j, -1);
                                            break;
                                        }
                                    }
                                    target = osnov.microns.get(osnov.nearestIndex);
                                }
                            } else {
                                osnovs.title = "";
                            }
                            targetValue = target;
                            // The key packs the entry count with the target. The third entry with
                            // a target of 150 gets (2 + 1) * 10000 + 150 = 30150, and a missing
                            // target gives 29999.
                            etalonLog.add((etalonLog.etalons.size() + 1) * 10000 + targetValue, current, filteredValues, valueHistories, timeHistories);
                            etalonTimes.add(System.currentTimeMillis());
                            // When finished, the state stays Track and nothing is snapshotted.
                            if (finished) {
                                return;
                            }
                            previous = new ArrayList<>(gated);
                            state = State.Locked;
                        } else {
                            // Out of band, a selected gated value that differs from current still
                            // locks, but without a target; otherwise the machine returns to Idle.
                            if (!gated.get(selected).equals(current.get(selected))) {
                                previous = new ArrayList<>(gated);
                                state = State.Locked;
                                targetValue = -1;
                                return;
                            }
                            targetValue = -1;
                            state = State.Idle;
                        }
                        return;
                    }
                    // Idle and Track both return above, so this branch only sees a state outside
                    // the three constants, which it resets completely.
                    if (state != State.Locked) {
                        current = ViewUtils.createFilledList(channelCount, 0.0);
                        trendTracker.reset();
                        recentSamples.times.clear();
                        recentSamples.frames.clear();
                        recentSamples.history.clear();
                        updateCount = 0;
                        state = State.Idle;
                        return;
                    }
                    updateCount++;
                    if (!finished) {
                        // An unstable signal leaves the lock untouched.
                        if (idle) return;
                        boolean outOfRange = true;
                        // The sign of the change picks the positive or negative osnov, falling
                        // back to the other sign when one is missing. The change is in range when
                        // its magnitude does not exceed that osnov's last value.
                        check:
                        {
                            if (Calibration.osnovCache != null && Calibration.osnovCache.hasData()) {
                                Calibration.OsnovSet osnovs = Calibration.osnovCache;
                                double value = changes.get(selected);
                                if (value != 0) {
                                    int index;
                                    if (value > 0) {
                                        if (osnovs.hasPositive) {
                                            index = osnovs.positiveIndex;
                                        } else {
                                            if (!osnovs.hasNegative) break check;
                                            index = osnovs.negativeIndex;
                                        }
                                    } else if (!osnovs.hasNegative) {
                                        if (!osnovs.hasPositive) break check;
                                        index = osnovs.positiveIndex;
                                    } else {
                                        index = osnovs.negativeIndex;
                                    }
                                    if (index != -1 && !(Math.abs(value) > Math.abs(osnovs.osnovs.get(index).lastValue())))
                                        outOfRange = false;
                                }
                            }
                        }
                        // The lock holds only while the change is in range and a minimum has been
                        // recorded; otherwise all tracking history is cleared and the state
                        // returns to Idle.
                        if (!outOfRange && minimums.get(selected) != Double.MAX_VALUE) return;
                        updateCount = 0;
                        targetValue = -1;
                        trendTracker.reset();
                        recentSamples.times.clear();
                        recentSamples.frames.clear();
                        recentSamples.history.clear();
                        state = State.Idle;
                        return;
                    }
                    // Once finished, a Locked pass drops back to Track.
                    updateCount = 0;
                    state = State.Track;
                }
            }
        }
    }

    /**
     * Returns per-tone magnitudes when length is 1, or a mean-centered waveform otherwise. It
     * returns an empty list when paused, within retryDelay, while capture is just starting, when
     * throttled, when reading fails, or outside mode 1.
     */
    public static ArrayList<Double> readSamples(Context ctx, int length) {
        if (paused) return new ArrayList<>();
        long elapsedTime = System.currentTimeMillis() - lastReadFinish;
        // The retry delay applies only while capture runs and no notification has arrived.
        if (!AudioCapture.notified && !AudioCapture.isStopped() && elapsedTime < retryDelay)
            return new ArrayList<>();
        CalibrationController session = Calibration.measurementSession;
        long minPollIntervalMs = 1;
        if (session != null && session.freqSweep != null && !session.sendEnabled) {
            // The poll interval covers the sweep tone's loop start in milliseconds; for example, a
            // loopStart of 4410 samples gives 1 + round(100) = 101 ms.
            minPollIntervalMs = 1 + Math.round(1000.0 / 44100 * AppState.toneController.tones.get(Calibration.measurementSession.freqSweep.index).loopStart);
        }
        // The volume check uses twice the poll interval as its detection window.
        checkVolume(ctx, minPollIntervalMs * 2);
        if (AppState.mode == 1) {
            int bufferLength = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferLength <= length) bufferLength = length;
            if (length == 1) {
                // round the FFT buffer up to a power of two
                bufferLength = bufferSize;
                double basePower = Math.log(bufferLength) / Math.log(2);
                // Example: a bufferSize of 3000 has log2 ≈ 11.55, so 2^12 = 4096 is used; 4096 is
                // already a power of two and stays.
                if (Math.floor(basePower) != basePower) bufferLength = (int) Math.pow(2.0, Math.floor(basePower) + 1.0);
            }
            if (AudioCapture.isStopped()) {
                // Works out to (int)(92.88 + 1) = 93 ms, about one 4096-sample buffer at 44.1 kHz.
                retryDelay = (int) (1000.0 / 44100 * 4096.0 + 1.0);
                // The first call only starts capture; data arrives on a later call.
                AudioCapture.startCapture(ctx, bufferLength, bufferSize);
                lastReadFinish = lastReadTime = System.currentTimeMillis();
                return new ArrayList<>();
            }
            if (AudioCapture.recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                AudioCapture.recorder.startRecording();
            }
            ArrayList<Double> centered;
            HistoryBuffer secondary;
            try {
                reading = true;
                // Only waveform reads are throttled; spectrum reads go through every call.
                if (length != 1 && System.currentTimeMillis() < lastReadTime + minPollIntervalMs) {
                    reading = false;
                    return new ArrayList<>();
                }
                // A read in the same millisecond as the previous one divides by zero, which the
                // catch below turns into an empty list. A 40 ms gap gives 25.
                readsPerSecond = 1000L / (System.currentTimeMillis() - lastReadTime);
                lastReadTime = System.currentTimeMillis();
                short[] audioBuffer = new short[bufferLength];
                AudioCapture.recorder.read(audioBuffer, 0, bufferLength);
                lastReadFinish = System.currentTimeMillis();
                AudioCapture.notified = false;
                reading = false;

                // The float buffer is sized here but the spectrum is computed from the raw shorts.
                if (length == 1) {
                    if (floatBuffer == null || floatBuffer.length != bufferSize) {
                        floatBuffer = new float[bufferSize];
                    }
                    double[] spectrum = computeSpectrum(audioBuffer, true);
                    ArrayList<Double> result = new ArrayList<>();
                    for (int i = 0; i < spectrum.length; i++) result.add(spectrum[i] / 100);
                    return result;
                }
                // Each waveform read also counts the pulse countdown down.
                adjustPulse(-1);
                // drop the zero-filled tail of a partially read buffer
                int trimmedLength = bufferLength;
                while (audioBuffer[trimmedLength - 1] == 0 && trimmedLength != 1) trimmedLength--;
                float[] center = new float[trimmedLength];
                for (int i = 0; i < trimmedLength; i++) {
                    center[i] = audioBuffer[i];
                }
                float sum = 0;
                int zeroCount = 0;
                for (int j = 0; j < trimmedLength; j++) {
                    sum += center[j];
                    if (center[j] == 0) zeroCount += 1;
                }
                // Zero samples add nothing to the sum and are also left out of the count; for
                // example, [4, 0, 8] gives 12 / 2 = 6. An all-zero buffer trims to length 1 and
                // yields 0/0, which is NaN in float.
                float mean = sum / (trimmedLength - zeroCount);
                for (int k = 0; k < trimmedLength; k++) {
                    center[k] = (center[k] - mean);
                }

                centered = new ArrayList<>();
                for (int i = 0; i < trimmedLength; i++)
                    centered.add((double) center[i]);
                // Append failures are swallowed so history problems never drop the read.
                if (primaryHistory != null) {
                    try {
                        primaryHistory.append(centered);
                    } catch (Exception ex) {
                        //nothing else
                    }
                }
                secondary = secondaryHistory;
            } catch (Exception ex) {
                reading = false;
                return new ArrayList<>();
            }
            // The secondary history is fed outside the main try, so its failure does not discard
            // the returned waveform.
            if (secondary != null) {
                try {
                    secondary.append(centered);
                } catch (Exception ex) {
                    //nothing else
                }
            }
            return centered;
        }
        reading = false;
        return new ArrayList<>();
    }

    /**
     * Replaces currentLog with a fresh LogHistory for the given id. For a nonzero id it fills the
     * saved log's comment and name from l_hist, and then it loads every m_hist row for the id.
     */
    public static void loadLog(Context ctx, Long logId) {
        LogHistory history = new LogHistory();
        currentLog = history;
        CalibrationStore db = new CalibrationStore(ctx);
        // Id 0 is the default log, and its measurements go onto the history itself. Any other id
        // fills savedLog.
        if (logId.longValue() == 0L) {
            (history.unsavedLog = history.new LogData()).lhId = logId;
        } else {
            LogHistory.LogData journal = history.savedLog = history.new LogData();
            String comment;
            // The comment is read only when the id exists in l_hist, and only from a query
            // returning exactly one row; everything else leaves it empty.
            if (db.countWhere("l_hist", "lh_id", String.valueOf(logId)) != 0) {
                try {
                    Cursor cursor = CalibrationStore.db.rawQuery("SELECT lh_comment FROM l_hist WHERE lh_id = ?",
                            new String[]{String.valueOf(logId)});
                    if (cursor.moveToFirst() && cursor.getCount() == 1) {
                        comment = cursor.getString(0);
                    } else {
                        comment = "";
                    }
                    cursor.close();
                } catch (Exception ex) {
                    comment = "";
                }
            } else {
                comment = "";
            }
            journal.comment = comment;
            history.savedLog.lhId = logId;
            // logId is a Long, so the concatenated filter is its decimal digits.
            Cursor cursor = db.queryCursor("SELECT * FROM l_hist WHERE lh_id=" + String.valueOf(logId));
            if (cursor.moveToFirst()) {
                int nameColumn = cursor.getColumnIndex("lh_name");
                history.savedLog.name = cursor.getString(nameColumn);
            }
            cursor.close();
        }
        Cursor cursor = CalibrationStore.db.rawQuery("SELECT * FROM m_hist WHERE lh_id = ?", new String[]{String.valueOf(logId)});
        if (cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex("mh_id");
            int timeColumn = cursor.getColumnIndex("mh_time");
            int densityColumn = cursor.getColumnIndex("mh_density");
            int osnovColumn = cursor.getColumnIndex("mh_osnov");
            int minColumn = cursor.getColumnIndex("min");
            int maxColumn = cursor.getColumnIndex("max");
            int thermalColumn = cursor.getColumnIndex("termalData");
            int textColumn = cursor.getColumnIndex("h_text");
            int imageColumn = cursor.getColumnIndex("img");
            do {
                // Rows of the default log go through addRecord, while other logs fill savedLog.
                if (logId.longValue() == 0L) {
                    history.addRecord(cursor.getLong(idColumn), cursor.getString(timeColumn), cursor.getDouble(densityColumn),
                            cursor.getString(osnovColumn), cursor.getString(textColumn), cursor.getInt(imageColumn),
                            cursor.getDouble(minColumn), cursor.getDouble(maxColumn), cursor.getString(thermalColumn));
                } else {
                    history.savedLog.add(cursor.getLong(idColumn), cursor.getString(timeColumn), cursor.getDouble(densityColumn),
                            cursor.getString(osnovColumn), cursor.getString(textColumn), cursor.getInt(imageColumn),
                            cursor.getDouble(minColumn), cursor.getDouble(maxColumn), cursor.getString(thermalColumn));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Reads five visibility flags in the order Icon, Time, Thickness, Name, Osnov, and builds a
     * matching width list.
     */
    public static void loadLogFields(Context ctx) {
        ColumnVisibility fields = new ColumnVisibility();
        logFields = fields;
        CalibrationStore db = new CalibrationStore(ctx);
        ColumnVisibility.db = db;
        ArrayList<Boolean> visible = new ArrayList<>();
        visible.add(db.getBooleanParam("LogFieldsIcon"));
        visible.add(db.getBooleanParam("LogFieldsTime"));
        visible.add(db.getBooleanParam("LogFieldsThickness"));
        visible.add(db.getBooleanParam("LogFieldsName"));
        visible.add(db.getBooleanParam("LogFieldsOsnov"));
        fields.visible = visible;
        fields.widths = new ArrayList<>();
        // Every flag adds one width, so the list size equals the flag's position. Shown flags get
        // fixed widths by position: Time 0.25, Thickness 0.27, Name 0.4, Osnov 0.08. Icon and
        // hidden flags get 0. All shown gives [0, 0.25, 0.27, 0.4, 0.08], a total of 1.0.
        for (Boolean shown : fields.visible) {
            float width = 0.0F;
            if (shown) {
                int size = fields.widths.size();
                if (size == 1) {
                    width = 0.25F;
                } else if (size == 2) {
                    width = 0.27F;
                } else if (size == 3) {
                    width = 0.4F;
                } else if (size == 4) {
                    width = 0.08F;
                } else if (size != 0) {
                    continue;
                }
            }
            fields.widths.add(width);
        }
    }

    /**
     * Sets inBand from the selected ratio and the osnov chosen for it. Without osnov data, or with
     * a zero ratio, it stays false.
     */
    public static void updateInBand() {
        boolean found = false;
        inBand = false;
        if (Calibration.osnovCache.hasData()) {
            Calibration.OsnovSet osnovs = Calibration.osnovCache;
            double value = ratios.get(selected);
            if (value != 0) {
                int index = osnovs.indexFor(value);
                if (index != -1) {
                    Calibration.OsnovSet.Osnov osnov = osnovs.osnovs.get(index);
                    // Positive ratios must lie in [first, last], and negative ones between first
                    // and last in the other direction. For example, 150 with a table running
                    // 100..300 is in band, and so is -150 with -100..-300.
                    if (value > 0 ? value >= osnov.valueAt(0) && value <= osnovs.osnovs.get(index).lastValue()
                            : value <= osnov.valueAt(0) && value >= osnovs.osnovs.get(index).lastValue()) {
                        found = true;
                    }
                }
            }
            inBand = found;
        }
    }

    /**
     * Shows a bound on the display when a stable reading is outside the band, and zero when the
     * reading is idle or in band.
     */
    public static void showValue(TextView display) {
        String text;
        if (!idle && !inBand) {
            Calibration.OsnovSet osnovs = Calibration.osnovCache;
            double value = changes.get(selected);
            int index;
            // Beyond also covers a zero change or a value with no osnov. In that case the limit
            // stays 9999, so the display reads ">" and 9999 formatted.
            boolean beyond = !(value != 0 && (index = osnovs.indexFor(value)) != -1
                    && !(Math.abs(value) > Math.abs(osnovs.osnovs.get(index).lastValue())));
            if (beyond) {
                double limit = 9999.0;
                if (value != 0) {
                    int limitIndex = osnovs.indexFor(value);
                    if (limitIndex != -1) {
                        ArrayList<Integer> microns = osnovs.osnovs.get(limitIndex).microns;
                        limit = microns.get(microns.size() - 1);
                    }
                }
                text = ">" + Calibration.configStore.formatCurrent(limit, false);
            } else {
                boolean below = false;
                if (value != 0) {
                    int lowIndex = osnovs.indexFor(value);
                    // Below means no osnov, or a magnitude under the third nops entry; then the
                    // third micron entry is the shown limit. Anything else returns and leaves the
                    // display unchanged.
                    if (lowIndex == -1 || Math.abs(value) < Math.abs(osnovs.osnovs.get(lowIndex).nops.get(2))) {
                        below = true;
                    }
                }
                if (!below) return;
                double limit = 0.0;
                if (value != 0) {
                    int limitIndex = osnovs.indexFor(value);
                    if (limitIndex != -1) {
                        limit = osnovs.osnovs.get(limitIndex).microns.get(2);
                    }
                }
                text = "<" + Calibration.configStore.formatCurrent(limit, false);
            }
        } else {
            text = Calibration.configStore.formatCurrent(0.0, true);
        }
        display.setText(text);
    }

    /**
     * While stable, ratios are recomputed from minimums and holds and ready is cleared. While
     * idle, changes are zeroed and ready is set.
     */
    public static void updateRatios(Boolean resetMinimums) {
        if (!idle) {
            for (int channel = 0; channel < channelCount; channel++) {
                ready = false;
                resetMinimums.booleanValue();
                ratios.set(channel, computeScale(minimums.get(channel), holdValues.get(channel)));
            }
        } else {
            ready = true;
            changes = ViewUtils.createFilledList(channelCount, 0.0);
        }
    }

    /**
     * A negative update counts a positive count down and returns true. A positive update sets the
     * count, and 0 only tests for zero. For example, after adjustPulse(2), two decrements bring
     * the count to 0 and adjustPulse(0) becomes true. A decrement at 0 returns false.
     */
    public static final synchronized boolean adjustPulse(int update) {
        if (update < 0 && pulseCount > 0) {
            pulseCount -= 1;
            return true;
        }
        if (update > 0) {
            pulseCount = update;
            return true;
        }
        return update == 0 && pulseCount == 0;
    }

    public static void updateOutputs() {
        boolean anyValueChanged = false;
        for (int channel = 0; channel < channelCount; channel++) {
            // Stable channels with a positive gated value publish their ratio; the rest publish 0,
            // and the selected one marks ready.
            if (!idle && gated.get(channel) > 0) {
                changes.set(channel, ratios.get(channel));
                // Out of band, a gated value within zeroOffset of the calibration value is
                // accepted as current and recorded in the tracker.
                if (!inBand && Math.abs(gated.get(channel) - Calibration.values.get(channel)) < Calibration.zeroOffset) {
                    current.set(channel, averages.get(channel));
                    trendTracker.pushValue(channel);
                    anyValueChanged = true;
                }
            } else {
                if (channel == selected) ready = true;
                changes.set(channel, 0.0);
            }
        }
        // Old samples are evicted once per call, and only when something was accepted.
        if (anyValueChanged) {
            recentSamples.evictOld();
        }
    }

    /**
     * Must run before updateReadings; it sizes every per-channel list from the controller's tone
     * count.
     */
    public static void initBuffers() {
        channelCount = AppState.toneController.toneCount();
        trendTracker = new Tracker(channelCount);
        // Frames get one extra slot because index 0 carries the newest write ahead of frameSize
        // history values.
        frames = ViewUtils.createArrayList(channelCount, new double[frameSize + 1]);
        windowedFrames = ViewUtils.createArrayList(channelCount, new double[frameSize]);
        averages = ViewUtils.createFilledList(channelCount, 0.0);
        minimums = ViewUtils.createFilledList(channelCount, Double.MAX_VALUE);
        holdValues = ViewUtils.createFilledList(channelCount, 0.0);
        ratios = ViewUtils.createFilledList(channelCount, 0.0);
        spectra = ViewUtils.createArrayList(channelCount, new double[smoothLength]);
        gated = ViewUtils.createFilledList(channelCount, 0.0);
        changes = ViewUtils.createFilledList(channelCount, 0.0);
        previous = ViewUtils.createFilledList(channelCount, 0.0);
        savedValues = ViewUtils.createFilledList(channelCount, 0.0);
        current = ViewUtils.createFilledList(channelCount, 0.0);
        etalonLog = new EtalonStore(AppState.toneController.getFrequencies());
        valueLog = ViewUtils.createListOfCopies(channelCount, new ArrayList<>());
    }

    public static void loadDefaultLog(Context ctx) {
        loadLog(ctx, 0L);
    }

    /**
     * Adopts the target values into current and minimums where they differ, then reruns the ratio,
     * band and output chain in that order.
     */
    public static void applyValues(ArrayList<Double> targetValues, Boolean resetMinimums) {
        for (int channel = 0; channel < channelCount; channel++) {
            if (!targetValues.get(channel).equals(current.get(channel))) {
                current.set(channel, targetValues.get(channel));
                minimums.set(channel, targetValues.get(channel));
            }
        }
        updateRatios(resetMinimums);
        updateInBand();
        updateOutputs();
    }

    public static void scroll(ArrayList<double[]> target, ArrayList<Double> latest) {
        // Lists of different sizes leave the frames untouched.
        if (target.size() == latest.size()) {
            for (int i = 0; i < target.size(); i++) {
                target.get(i)[0] = latest.get(i) * scale;
            }

            for (int i = 0; i < target.size(); i++) {
                // Only positive writes shift a frame; index 0 then copies index 1, so a zero or
                // negative write never enters the history.
                if (target.get(i)[0] > 0) {
                    target.set(i, ViewUtils.copyRange(target.get(i), 0, 1, frameSize));
                    target.get(i)[0] = target.get(i)[1];
                }
            }
        }
    }

    public static void checkVolume(Context ctx, long wait) {
        // Any volume below maximum is forced back up on every call. A second low reading inside
        // the wait window raises a non-cancelable dialog, and reaching maximum dismisses it.
        if (volumeCheckEnabled && AppState.getVolume(ctx) != AppState.maxVolume) {
            // Example with a wait of 100: a low reading at t = 0 stamps the time, and a low
            // reading at t = 60 satisfies 0 + 100 > 60, so the dialog shows. At t = 150 the time
            // is stamped again instead.
            if (volumeWarnTime + wait > System.currentTimeMillis()) {
                if (volumeDialog == null || !volumeDialog.isShowing()) {
                    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(R.layout.dialog_volume_cant_max, null);
                    volumeDialog = new Dialog(ctx);
                    volumeDialog.setContentView(dialogView);
                    volumeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    volumeDialog.setCancelable(false);
                    volumeDialog.show();
                }
            } else if (volumeDialog == null || !volumeDialog.isShowing()) {
                volumeWarnTime = System.currentTimeMillis();
            }
            AppState.setVolume(ctx, AppState.maxVolume);
        } else {
            if (volumeDialog != null && volumeDialog.isShowing()) volumeDialog.dismiss();
        }
    }

    public static void setButtonBackground(Context ctx, Button button, int drawableId) {
        // The background is replaced unless it is the same object getDrawable returned.
        if (button.getBackground() != ctx.getDrawable(drawableId)) {
            button.setBackground(ctx.getDrawable(drawableId));
        }
    }

    // DFT over the bins around each tone frequency; returns the peak magnitudes or the raw real parts
    public static double[] computeSpectrum(short[] pcmSamples, boolean amplitudeOnly) {
        int sampleCount = pcmSamples.length;
        double[] realPart = new double[sampleCount];
        double[] imagPart = new double[sampleCount];
        double angularSpacing = 2 * Math.PI / sampleCount;
        double[] binMagnitudes = new double[AppState.toneController.toneCount()];
        double amplitudeScale = 1 / Math.sqrt(sampleCount);
        // Bin width in Hz; a 4096-sample buffer gives about 10.77 Hz. A 1000 Hz tone falls in bin
        // floor(92.88) = 92, so bins 91 to 93 are evaluated.
        double bucketSize = 1.0 * 44100 / pcmSamples.length;
        for (int channel = 0; channel < AppState.toneController.toneCount(); channel++) {
            int freqBin = (int) Math.floor(AppState.toneController.getFrequency(channel) / bucketSize);
            // The bins either side of the tone must lie inside the sample array, since realPart
            // and imagPart are indexed by bin.
            for (int bucket = freqBin - 1; bucket <= freqBin + 1; bucket++) {
                double angle = bucket * angularSpacing;
                double real = 0.0;
                double imag = 0.0;
                for (int n = 0; n < sampleCount; n++) {
                    double phase = n * angle;
                    real = Math.cos(phase) * pcmSamples[n] + real;
                    imag = Math.sin(phase) * -pcmSamples[n] + imag;
                }
                double power = Math.pow(real * amplitudeScale, 2.0);
                // Magnitude is sqrt(re² + im²) / sqrt(N); the largest of the three neighbouring
                // bins is kept per tone.
                double amplitude = Math.pow(Math.pow(imag * amplitudeScale, 2.0) + power, 0.5);
                if (amplitude > binMagnitudes[channel]) binMagnitudes[channel] = amplitude;
                realPart[bucket] = real;
                imagPart[bucket] = imag;
            }
        }
        return amplitudeOnly ? binMagnitudes : realPart;
    }

    /**
     * Parallel lists with one entry per add; from is copied, while the other arguments are stored
     * as passed.
     */
    public static class EtalonStore {
        public ArrayList<Double> etalons = new ArrayList<>();
        public ArrayList<ArrayList<Double>> fromValues;
        public ArrayList<ArrayList<Double>> toValues;
        public ArrayList<ArrayList<ArrayList<Double>>> histValues;
        public ArrayList<ArrayList<ArrayList<Long>>> histTimes;

        public EtalonStore(ArrayList<Double> currentCorrections) {
            ArrayList<Double> orig = new ArrayList<>(currentCorrections);
            fromValues = new ArrayList<>();
            toValues = new ArrayList<>();
            histValues = new ArrayList<>();
            histTimes = new ArrayList<>();
        }

        public void add(Double etalon, ArrayList<Double> from, ArrayList<Double> to, ArrayList<ArrayList<Double>> hv, ArrayList<ArrayList<Long>> ht) {
            etalons.add(etalon);
            fromValues.add(new ArrayList<>(from));
            toValues.add(to);
            histValues.add(hv);
            histTimes.add(ht);
        }

        public JsonMap buildReport() {
            JsonMap json = new JsonMap();
            for (int ei = 0; ei < etalons.size(); ei++) {
                // Keys carry the double's text, so an etalon of 30150 becomes "Etalon 30150.0:".
                String key = "Etalon " + etalons.get(ei).toString() + ":";
                JsonMap etj = new JsonMap(new String[]{"From", "To", "Hist Data", "Hist Time"}, new Object[]{fromValues.get(ei), toValues.get(ei), histValues.get(ei), histTimes.get(ei)});
                json.put(key, etj);
            }
            return json;
        }
    }

    /**
     * One integer row per channel, each capped at maxLength entries.
     */
    public static class HistoryBuffer {
        public ArrayList<ArrayList<Integer>> rows;
        public int maxLength;

        public HistoryBuffer(int bufferCount) {
            ArrayList<Integer> empty = new ArrayList<>();
            ArrayList<ArrayList<Integer>> newRows = new ArrayList<>();
            for (int i = 0; i < bufferCount; i++) newRows.add(new ArrayList<>());
            rows = newRows;
            maxLength = 15000;
        }

        public void append(ArrayList<Double> samples) {
            // Appends only during a measurement session and only when the list has exactly one
            // value per row. Each row then drops its oldest entry once it passes 15000.
            if (Calibration.measurementSession != null && samples.size() != 0 && samples.size() == rows.size())
                for (int i = 0; i < samples.size(); i++) {
                    rows.get(i).add((int) Math.round(samples.get(i)));
                    if (rows.get(i).size() > maxLength) rows.get(i).remove(0);
                }
        }

        public ArrayList<ArrayList<Integer>> getRows() {
            return rows;
        }

        /**
         * Overwrites the newest entry of each row; an empty row raises an exception that is
         * swallowed, and the remaining rows are skipped.
         */
        public void replaceLast(ArrayList<Double> samples) {
            try {
                for (int i = 0; i < rows.size() && i < samples.size(); i++) {
                    rows.get(i).set(rows.get(i).size() - 1, (int) Math.round(samples.get(i)));
                }
            } catch (Exception ex) {
                //nothing else
            }
        }
    }

    /**
     * Per-channel accumulator, created with one slot per channel when a calibration run is reset.
     */
    public static class Averager {
        public int channelCount;
        public ArrayList<Double> sums;

        public Averager(int channelCount) {
            this.channelCount = channelCount;
            this.sums = new ArrayList<>();
            for (int ci = 0; ci < channelCount; ci++) sums.add(0.0);
        }
    }

    /**
     * Keeps rolling per-channel arrays with the newest entry at index 0, plus fit series used to
     * predict values over recent time windows.
     */
    public static class Tracker {
        public ArrayList<double[]> displayValues;
        public ArrayList<long[]> eventTimes;
        public ArrayList<double[]> ratioBuffers;
        public ArrayList<double[]> averageBuffers;
        public ArrayList<double[]> levelBuffers;
        public ArrayList<double[]> valueBuffers;
        public ArrayList<long[]> sampleTimes;
        public ArrayList<TrackSeries> trackers;
        /**
         * frameSize is read when the tracker is built, so with 23 each rolling array holds 115
         * entries.
         */
        public int windowSize = frameSize * 5;
        public int channelCount;

        public void advance() {
            for (int ci = 0; ci < channelCount; ci++) {
                valueBuffers.set(ci, ViewUtils.copyRange(valueBuffers.get(ci), 0, 1, windowSize - 1));
                levelBuffers.set(ci, ViewUtils.copyRange(levelBuffers.get(ci), 0, 1, windowSize - 1));
                averageBuffers.set(ci, ViewUtils.copyRange(averageBuffers.get(ci), 0, 1, windowSize - 1));
                long[] shifted = new long[sampleTimes.get(ci).length];
                // Shifts timestamps by one slot, discarding the oldest, before the new time goes
                // in at index 0.
                System.arraycopy(sampleTimes.get(ci), 0, shifted, 1, windowSize - 1);
                sampleTimes.set(ci, shifted);
                valueBuffers.get(ci)[0] = frames.get(ci)[0];
                levelBuffers.get(ci)[0] = averages.get(ci);
                averageBuffers.get(ci)[0] = averageRatio;
                sampleTimes.get(ci)[0] = System.currentTimeMillis();
                // Samples for the fit are recorded only while the state is Idle and the channel
                // has a current value. Trackers holding up to 600 samples are added until the
                // channel has one.
                if (state == State.Idle && current.get(ci) != 0 && !idle) {
                    // Trackers are added up to this channel index, so the list may be shorter than
                    // the channel count.
                    while (trackers.size() - 1 < ci) {
                        trackers.add(new TrackSeries(600));
                    }
                    // The frame value serves as the derivative, so a zero frame value adds
                    // nothing.
                    trackers.get(ci).add(averages.get(ci), frames.get(ci)[0], sampleTimes.get(ci)[0], true);
                }
            }
        }

        public void pushValue(int index) {
            displayValues.set(index, ViewUtils.copyRange(displayValues.get(index), 0, 1, windowSize - 1));
            long[] shifted = new long[eventTimes.get(index).length];
            System.arraycopy(eventTimes.get(index), 0, shifted, 1, windowSize - 1);
            eventTimes.set(index, shifted);
            ratioBuffers.set(index, ViewUtils.copyRange(ratioBuffers.get(index), 0, 1, windowSize - 1));

            // A channel without a current value records its trimmed average instead.
            if (current.get(index) == 0) displayValues.get(index)[0] = averages.get(index);
            else displayValues.get(index)[0] = current.get(index);

            eventTimes.get(index)[0] = System.currentTimeMillis();
            ratioBuffers.get(index)[0] = averageRatio;
        }

        /**
         * Clears all rolling arrays and fit series to fresh zeroed buffers sized by windowSize.
         */
        public void reset() {
            displayValues = ViewUtils.createArrayList(channelCount, new double[windowSize]);
            long[] emptyEventTimes = new long[windowSize];
            ArrayList<long[]> events = new ArrayList<>();
            for (int ci = 0; ci < channelCount; ci++) events.add(emptyEventTimes);
            eventTimes = events;
            ratioBuffers = ViewUtils.createArrayList(channelCount, new double[windowSize]);
            ArrayList<Long> zeros = new ArrayList<>();
            for (int ci = 0; ci < channelCount; ci++) zeros.add(0L);
            averageBuffers = ViewUtils.createArrayList(channelCount, new double[windowSize]);
            levelBuffers = ViewUtils.createArrayList(channelCount, new double[windowSize]);
            valueBuffers = ViewUtils.createArrayList(channelCount, new double[windowSize]);
            long[] emptySampleTimes = new long[windowSize];
            ArrayList<long[]> samples = new ArrayList<>();
            for (int ci = 0; ci < channelCount; ci++) samples.add(emptySampleTimes);
            sampleTimes = samples;
            trackers = new ArrayList<>();
        }

        /**
         * For each channel, fits a line to the last windowMs of samples and evaluates it at the
         * present time. It falls back to current when data is short, trackers are missing, or any
         * step throws.
         */
        public ArrayList<Double> predictValues(int windowMs) {
            ArrayList<Double> results = new ArrayList<>();
            for (int i = 0; i < channelCount; i++) {
                fallback:
                {
                    try {
                        if (trackers != null && trackers.size() > 0) trackers.get(i).trimOutliers();
                        Double value;
                        if (trackers != null && trackers.size() > 0) {
                            TrackSeries series = trackers.get(i).slice(windowMs);
                            series.normalizeTimes();
                            if (series.count() > 3) {
                                Regression regressor = new Regression();
                                // Target is now, expressed in the same normalized units as the
                                // series times.
                                double target = System.currentTimeMillis() - series.startTime;
                                double[] coefficients = regressor.polyFit(series.times, series.values, 1);
                                double first = regressor.polynomialValue(coefficients, series.times.get(0));
                                Long lastTime = series.times.get(series.times.size() - 1);
                                try {
                                    // a flat fit is extrapolated to now
                                    if (first - regressor.polynomialValue(coefficients, lastTime) < 1.5) {
                                        results.add(regressor.polynomialValue(coefficients, target));
                                        continue;
                                    }
                                } catch (Exception ex) {
                                    break fallback;
                                }
                                if (current.get(i) != 0) {
                                    ArrayList<Double> currentSeries = series.values;
                                    double max = ViewUtils.maxValue(currentSeries);
                                    double min = Double.MAX_VALUE;
                                    for (Double sample : currentSeries) {
                                        if (sample < min) min = sample;
                                    }
                                    // Example: samples spanning 90..110 give a centre of 100. With
                                    // current at 105, samples below 100 are dropped before the
                                    // refit.
                                    double center = (max + min) / 2;
                                    boolean above = current.get(i) > center;
                                    for (int j = currentSeries.size() - 1; j >= 0; j--) {
                                        if ((above && currentSeries.get(j) < center) || (!above && currentSeries.get(j) > center)) {
                                            series.values.remove(j);
                                            series.derivatives.remove(j);
                                            series.times.remove(j);
                                        }
                                    }
                                    // The fit is redone on the filtered series.
                                    TrackSeries toUse = series;
                                    if (toUse.count() > 3) {
                                        value = regressor.polynomialValue(regressor.polyFit(toUse.times, toUse.values, 1), target);
                                    } else value = current.get(i);
                                } else {
                                    value = current.get(i);
                                }
                            } else {
                                value = current.get(i);
                            }
                        } else {
                            value = current.get(i);
                        }
                        results.add(value);
                        continue;
                    } catch (Exception ex) {
                        //nothing else
                    }
                }
                results.add(current.get(i));
            }
            return results;
        }

        /**
         * Needs a tracker for every channel; failures propagate to the caller.
         */
        public ArrayList<ArrayList<Double>> collectHistories(int windowMs) {
            ArrayList<ArrayList<Double>> histories = new ArrayList<>();
            for (int channel = 0; channel < channelCount; channel++) {
                TrackSeries series = trackers.get(channel).slice(windowMs);
                series.normalizeTimes();
                histories.add(series.values);
            }
            return histories;
        }

        public ArrayList<ArrayList<Long>> collectTimes(int windowMs) {
            ArrayList<ArrayList<Long>> times = new ArrayList<>();
            for (int channel = 0; channel < channelCount; channel++) {
                TrackSeries series = trackers.get(channel).slice(windowMs);
                series.normalizeTimes();
                times.add(series.times);
                // Each time list gains a final now-relative entry, so it holds one more element
                // than the matching values.
                times.get(times.size() - 1).add(System.currentTimeMillis() - series.startTime);
            }
            return times;
        }

        public Tracker(int channels) {
            channelCount = channels;
            reset();
        }

        public static class TrackSeries {
            public ArrayList<Double> values = new ArrayList<>();
            public ArrayList<Double> derivatives = new ArrayList<>();
            public ArrayList<Long> times = new ArrayList<>();
            public Long startTime = 0L;
            public int maxSize;

            /**
             * Samples with a zero derivative are ignored. Clipping drops the oldest sample once
             * maxSize is exceeded, and slices skip it.
             */
            public void add(Double value, Double derivative, Long time, boolean clip) {
                if (derivative != 0) {
                    values.add(value);
                    derivatives.add(derivative);
                    times.add(time);
                    if (clip && values.size() > maxSize) {
                        values.remove(0);
                        derivatives.remove(0);
                        times.remove(0);
                    }
                }
            }

            public TrackSeries slice(int ms) {
                TrackSeries sliced = new TrackSeries(maxSize);
                // Keeps samples strictly newer than the last time minus ms; for example, times
                // 1000..7000 with ms 5000 keep those above 2000. An empty series throws here.
                long target = times.get(times.size() - 1) - ms;
                for (int i = 0; i < count(); i++) if (times.get(i) > target) sliced.add(values.get(i), derivatives.get(i), times.get(i), false);
                return sliced;
            }

            // drops trailing samples whose step exceeds the 75th percentile of relative changes
            public void trimOutliers() {
                if (derivatives.size() > 3) {
                    ArrayList<Double> changes = new ArrayList<>();
                    for (Double value : derivatives) {
                        // The first entry gets 0, and each later one gets |d[k] / d[k-1] - 1|.
                        if (changes.isEmpty()) changes.add(0.0);
                        else changes.add(Math.abs((value / derivatives.get(changes.size() - 1)) - 1));
                    }
                    for (int i = changes.size() - 1; i > 0; i--)
                        for (int j = 0; j < i; j++) {
                            if (changes.get(j) > changes.get(j + 1)) {
                                Double swap = changes.get(j);
                                changes.set(j, changes.get(j + 1));
                                changes.set(j + 1, swap);
                            }
                        }
                    // With four derivatives, index round(3.0) = 3 is the largest step, so no
                    // trailing step can exceed it and nothing is removed.
                    Double threshold = changes.get((int) Math.round(changes.size() * 0.75));
                    // Trailing derivatives are removed one by one while each step exceeds the
                    // threshold, never going below the first half, with their values and times.
                    for (int i = derivatives.size() - 1; i > derivatives.size() / 2; i--) {
                        if (Math.abs((derivatives.get(i) / derivatives.get(i - 1)) - 1) > threshold) {
                            values.remove(i);
                            derivatives.remove(i);
                            times.remove(i);
                        } else break;
                    }
                }
            }

            public TrackSeries(int maxLength) {
                maxSize = maxLength;
            }

            public void normalizeTimes() {
                if (times.size() > 0) {
                    // Subtracting one less than the first time maps it to 1, not 0; for example,
                    // 5000 and 5040 become 1 and 41.
                    startTime = times.get(0) - 1;
                    for (int i = 0; i < times.size(); i++) {
                        times.set(i, times.get(i) - startTime);
                    }
                }
            }

            /**
             * Cuts the series just before its largest relative step. Derivatives [10, 10, 20, 20]
             * have steps 0, 1.0 and 0, so the first two samples are kept. All-equal steps leave it
             * unchanged.
             */
            public void trimTail() {
                Double biggestChange = 0.0;
                int change = -1;
                if (derivatives.size() > 1)
                    for (int i = 1; i < derivatives.size(); i++) {
                        Double val = Math.abs(1 - derivatives.get(i) / derivatives.get(i - 1));
                        if (val > biggestChange) {
                            biggestChange = val;
                            change = i;
                        }
                    }
                if (change > 0) {
                    values = new ArrayList<>(values.subList(0, change));
                    derivatives = new ArrayList<>(derivatives.subList(0, change));
                    times = new ArrayList<>(times.subList(0, change));
                }
            }

            public int count() {
                return values.size();
            }
        }
    }

    public static class RecentSamples {
        public ArrayList<Long> times = new ArrayList<>();
        public ArrayList<short[]> frames = new ArrayList<>();
        public ArrayList<ArrayList<ArrayList<Double>>> history = new ArrayList<>();

        /**
         * Assumes times ascend; entries older than 2000 ms are removed from the front, together
         * with their frames and history.
         */
        public void evictOld() {
            long now = System.currentTimeMillis();
            if (times != null && times.size() > 0)
                while (times.size() > 0 && times.get(0) < now - 2000L) {
                    times.remove(0);
                    frames.remove(0);
                    history.remove(0);
                }
        }
    }

    /**
     * Time-limited list of smoothed readings for the channel selected when the window was created.
     */
    public static class SmoothingWindow {
        public ArrayList<Double> values = new ArrayList<>();
        public ArrayList<Long> times = new ArrayList<>();
        public long windowMs;
        public int channel;
        public Double factor;

        public SmoothingWindow(long durationMs) {
            windowMs = durationMs;
            channel = AppState.toneController.selected;
            // Any failure, including an absent osnov cache, leaves the factor at 1.0.
            try {
                factor = Calibration.osnovCache.difference(100, 101);
            } catch (Exception ex) {
                factor = 1.0;
            }
        }
    }
}
