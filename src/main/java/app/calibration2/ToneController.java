/*
 * Builds and plays looping sine tones through Android AudioTrack. The constructor derives a list
 * of test frequencies, resets the shared SpectrumMonitor windows and Calibration lists, and loads
 * one Tone per row of the fl table. loadTones and advance() later replace that tone list. Each
 * Tone turns its settings into 16-bit samples in generate(), hands them to a new static AudioTrack
 * in writeSamples(), and is started and released by play() and stop(). Because generate() swaps in
 * a new track, callers stop a tone before regenerating it and play it afterwards.
 */
package app.calibration2;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.calibration.AppState;
import app.calibration.Calibration;
import app.calibration.CalibrationStore;
import app.calibration.SpectrumMonitor;
import c.b.a.a.ViewUtils;

import java.util.ArrayList;

public class ToneController {
    public ArrayList<Tone> tones;
    public ArrayList<Double> frequencies;
    public CalibrationStore database;
    public Context context;
    /**
     * Position in frequencies of the tone advance() last started; it stays -1 until the first
     * step.
     */
    public int index;
    public boolean autoAdvance;
    public boolean stopRequested;
    public int selected;
    public int SampleFreq = 44100;
    /**
     * Side effects: resets the SpectrumMonitor windows and Calibration.airMinimums. Calibration.values
     * is replaced only when the table has rows.
     */
    public ToneController(Context context0) {
        this.context = context0;
        this.frequencies = new ArrayList<Double>();
        int sampleRate = 44100;
        int changeCount = 0;
        // Tone frequencies whose period is a whole number of samples
        for (int pitch = 2500; pitch <= 4200; pitch++) {
            // sampleRate / pitch is integer division, so f is 44100 over a whole divisor: pitch
            // 3000 gives 14, so f is 3150 Hz.
            double f = (double) sampleRate / Math.round(sampleRate / pitch);
            // Neighbouring pitches share a divisor. Pitches whose value differs from the last kept
            // one are counted and every 100th count keeps a value: over this range that keeps each
            // of the eight distinct values (2594.1 to 4410 Hz) once.
            if (this.frequencies.size() == 0 || this.frequencies.get(this.frequencies.size() - 1) != f) {
                if (changeCount % 100 == 0)
                    this.frequencies.add(f);
                changeCount++;
            }
        }
        // One reading window per test frequency, looked up by index in advance(); both lists are
        // reassigned here on each construction.
        SpectrumMonitor.primaryWindows = ViewUtils.createListOfCopies(frequencies.size(), new ArrayList<Double>());
        SpectrumMonitor.secondaryWindows = ViewUtils.createListOfCopies(frequencies.size(), new ArrayList<Double>());
        this.index = -1;
        this.autoAdvance = false;
        this.stopRequested = false;
        if (this.tones == null)
            this.tones = new ArrayList<Tone>();
        else {
            this.pauseAll();
            this.tones.clear();
        }
        Calibration.airMinimums = new ArrayList<Double>();
        this.database = new CalibrationStore(this.context);
        String selectAllQuery = "SELECT * FROM fl";
        Cursor cursor = this.database.queryCursor(selectAllQuery);
        if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex("fl_id");
            int freqColumnIndex = cursor.getColumnIndex("fl_f");
            int ampColumnIndex = cursor.getColumnIndex("fl_a");
            int calibColumnIndex = cursor.getColumnIndex("fl_c");
            int depthColumnIndex = cursor.getColumnIndex("fl_zc");
            int harmColumnIndex1 = cursor.getColumnIndex("fl_tk");
            int harmColumnIndex2 = cursor.getColumnIndex("fl_tb");
            Calibration.values = new ArrayList<Double>();
            // Each row adds one tone plus one entry to Calibration.values and Calibration.airMinimums,
            // so all three share indexes.
            do {
                long tid = cursor.getLong(idColumnIndex);
                double freq = cursor.getDouble(freqColumnIndex);
                ArrayList<Double> tharmonics = new ArrayList<Double>();
                tharmonics.add(cursor.getDouble(harmColumnIndex1));
                tharmonics.add(cursor.getDouble(harmColumnIndex2));
                // Each stored tone uses fl_a as its volume and fl_tk and fl_tb as its two
                // harmonics.
                Tone t = new Tone(tid, freq, tharmonics, cursor.getDouble(ampColumnIndex), 44100);
                tones.add(t);
                Calibration.values.add(cursor.getDouble(calibColumnIndex));
                Calibration.airMinimums.add(cursor.getDouble(depthColumnIndex));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    /**
     * Replaces all tones, snapping each code to a multiple of 44100 / SpectrumMonitor.bufferSize.
     * For example, a bufferSize of 4096 gives ≈10.77 Hz steps, so 1000 becomes 93 steps ≈ 1001.3
     * Hz. harmonics needs at least codelist.size() entries.
     */
    public void loadTones(final ArrayList<Double> codelist, final ArrayList<ArrayList<Double>> harmonics) {
        if (tones == null)
            tones = new ArrayList<Tone>();
        else {
            // Playing tracks are paused before the old tones are dropped from the list.
            pauseAll();
            tones.clear();
        }
        int sampleRate = 44100;
        double bandWidth = (double) sampleRate / SpectrumMonitor.bufferSize;
        double r;
        double f;
        for (int k = 0; k < codelist.size(); k++) {
            r = codelist.get(k) / bandWidth;
            r = Math.round(r);
            f = r * bandWidth;
            // Loaded tones get id -1 and volume 1. indexOf and setToneActive must match the
            // snapped f exactly, not the raw code.
            Tone t = new Tone((long)-1, f, harmonics.get(k), 1, sampleRate);
            tones.add(t);
        }
    }
    /**
     * Order matters: stop() releases the current track and generate() creates a new one, so
     * stopping after generating would release the fresh track.
     */
    public void restartTone(int index) {
        tones.get(index).stop();
        tones.get(index).generate(false, false);
        tones.get(index).play();
    }
    /**
     * Pauses playing tracks, then stops and releases every track; stop() swallows exceptions, so
     * tones never generated still pass. Finally, tones is replaced by a new empty list, and any
     * reference a caller holds to the old list is left as it was.
     */
    public void stopAll() {
        for (int i = 0; i < tones.size(); i++) {
            if (tones.get(i).playing) {
                try {
                    tones.get(i).track.pause();
                    tones.get(i).playing = false;
                }
                catch (Exception e) {

                }
            }
            tones.get(i).stop();
        }
        tones = new ArrayList<Tone>();
    }
    /**
     * Pauses without releasing, so play() can resume a tone. Its playing flag is cleared only if
     * pause() did not throw.
     */
    public void pauseAll() {
        for (int i = 0; i < tones.size(); i++) {
            if (tones.get(i).playing) {
                try {
                    tones.get(i).track.pause();
                    tones.get(i).playing = false;
                }
                catch (Exception e) {

                }
            }
        }
    }
    /**
     * stopRequested is set on every call, even when no step happens. A step needs autoAdvance,
     * then either no tone playing (checked on AppState.toneController, not necessarily this
     * instance) or mode 1 or 3 with the matching window at index holding exactly 30 readings. With
     * 8 frequencies, index 7 wraps to 0.
     */
    public void advance() {
        stopRequested = true;
        // Step to the next frequency when nothing plays or the current window holds 30 readings
        boolean advance = autoAdvance && (!AppState.toneController.isPlaying()
                || (SpectrumMonitor.mode == 1 && SpectrumMonitor.primaryWindows.get(index).size() == 30)
                || (SpectrumMonitor.mode == 3 && SpectrumMonitor.secondaryWindows.get(index).size() == 30));
        if (advance) {
            if (index == -1 || index == frequencies.size()-1)
                index = 0;
            else
                index++;
            pauseAll();
            // stopAll() releases the old tracks and empties tones, so the new tone is the only one
            // regenerateAll() starts.
            stopAll();
            double f = frequencies.get(index);
            ArrayList<Double> h = new ArrayList<Double>();
            h.add(1.0);
            h.add(0.0);
            Tone t = new Tone((long) -1, f, h, 1, 44100);
            tones.add(t);
            regenerateAll(false);
            // Blocks the calling thread for 80 ms after the tone starts; an interruption is
            // ignored.
            try {
                Thread.sleep(80);
            }
            catch (Exception ignored) {}
        }
    }
    public ArrayList<Double> getVolumes() {
        ArrayList<Double> volumes = new ArrayList<>();
        for (int i = 0; i < this.tones.size(); i++)
            volumes.add(this.tones.get(i).volume);
        return volumes;
    }
    public double getFrequency(int value) {
        return tones.get(value).frequency;
    }
    /**
     * Uses exact double comparison and returns the first match, or -1 if none matches.
     */
    public int indexOf(double v) {
        for (int i = 0; i < tones.size(); i++) {
            if (tones.get(i).frequency == v)
                return i;
        }
        return -1;
    }
    public ArrayList<Double> getFrequencies() {
        ArrayList<Double> f = new ArrayList<Double>();
        for (int i = 0; i < this.tones.size(); i++)
            f.add(this.tones.get(i).frequency);
        return f;
    }
    public boolean isPlaying() {
        for (int i = 0; i < tones.size(); i++)
            if (tones.get(i).playing)
                return true;
        return false;
    }
    public void setVolume(int n, double v) {
        tones.get(n).volume = v;
    }
    /**
     * With fullScale true, each tone plays at Short.MAX_VALUE amplitude regardless of its volume.
     */
    public void regenerateAll(Boolean fullScale) {
        for (int i = 0; i < tones.size(); i++) {
            tones.get(i).stop();
            tones.get(i).generate(false, fullScale);
            tones.get(i).play();
        }
    }
    /**
     * Does nothing unless some tone has exactly frq. withEnvelope selects the repeating fade-in
     * buffer instead of a constant one.
     */
    public void setToneActive(double frq, boolean withEnvelope) {
        int i = indexOf(frq);
        if (i > -1) {
            tones.get(i).stop();
            tones.get(i).generate(withEnvelope, false);
            tones.get(i).play();
        }
    }
    public int toneCount() {
        return tones.size();
    }
    /**
     * Returns null until generate(true, ...) has run for that tone.
     */
    public ArrayList<Double> getEnvelope(int index) {
        return tones.get(index).envelope;
    }
    /**
     * One tone's settings plus the AudioTrack that plays it; track is null until generate() runs.
     */
    public class Tone {
        public double frequency;
        public ArrayList<Double> harmonics;
        public double volume;
        public int sampleRate;
        public boolean looping;
        public int fadeSamples;
        public double fadeRate;
        public boolean playing = false;
        public AudioTrack track;
        public ArrayList<Double> envelope;
        public int loopStart;
        public int envelopeLength;
        public Tone(final Long i, double frequency, final ArrayList<Double> harmonics, double volume, int sampleRate) {
            this(i, frequency, harmonics, volume, sampleRate, false, 0, -1);
        }
        public Tone(final Long i, double frequency, final ArrayList<Double> harmonics, double volume, int sampleRate, boolean looping, int fadeSamples, double fadeRate) {
            this.loopStart = 0;
            this.envelopeLength = 1;
            i.longValue();
            this.frequency = frequency;
            this.harmonics = harmonics;
            this.volume = volume;
            this.sampleRate = sampleRate;
            this.looping = looping;
            this.fadeSamples = fadeSamples;
            this.fadeRate = fadeRate;
        }
        /**
         * Samples go to a stereo track, so successive shorts alternate left and right. A sine
         * cycle of sampleRate / (frequency / 2) shorts therefore spans half as many frames, giving
         * frequency Hz per channel: at 1000 Hz, 88.2 shorts or 44.1 frames.
         */
        public void generate(Boolean withEnvelope, Boolean full) {
            double length;
            double segmentLength;
            double length2;
            if (withEnvelope) {
                // With envelopeLength 1, a segment is 42 cycles, and the buffer holds the whole
                // segments that fit in about two seconds of shorts. At 1000 Hz a segment is 3704.4
                // shorts; 44100 / 3704.4 × 2 ≈ 23.8 truncates to 23, giving round(85201.2) = 85201
                // shorts.
                int periods = this.envelopeLength + 41;
                length = this.sampleRate / (this.frequency / 2.0);
                segmentLength = periods * length;
                this.loopStart = (int) Math.floor(segmentLength);
                length2 = this.sampleRate / segmentLength * 2.0;
                double bufferLength = (int) length2 * segmentLength;
                int bufferLength2 = (int) Math.round(bufferLength);
                short[] soundInt = new short[bufferLength2];
                this.envelope = new ArrayList<Double>();
                double ramp = 0.2;
                while (ramp <= 1.0) {
                    this.envelope.add(ramp);
                    // 80.0 / 40 is 2, so each step adds 0.02 after rounding to hundredths. That
                    // makes 41 values from 0.2 to 1.0, one per fade-in cycle.
                    ramp = Math.round(80.0 / 40 + ramp * 100.0) / 100.0;
                }
                double _pi2 = 6.283185307179586;
                double step = _pi2 / length;

                // The first 41 periods of each segment fade in along the envelope
                int k = 0;
                while (k < bufferLength2) {
                    double modK = k - Math.floor(k / segmentLength) * segmentLength;

                    int index = (int) Math.floor(modK / length);
                    // The last cycle of each segment plays at full scale; volume is not used in
                    // this branch.
                    double amplitudeMod = index < 41 && index >= 0 ? this.envelope.get(index) * Short.MAX_VALUE : Short.MAX_VALUE;
                    soundInt[k] = (short)(Math.sin((double)k * step) * (float) amplitudeMod);
                    k++;
                }
                writeSamples(bufferLength2, soundInt);
            }
            else {
                int k;
                length2 = this.sampleRate / (this.frequency / 2.0);
                length = length2;
                // Holds round(1.5 × frequency) whole cycles, about 1.5 seconds of frames: at 1000
                // Hz, 1500 × 88.2 = 132300 shorts.
                double audioLength = (int) Math.round(this.frequency * 3.0 / 2.0) * length2;
                int bufferLength3 = (int) Math.round(audioLength);
                short[] soundInt2 = new short[bufferLength3];

                double _pi = (2 * Math.PI) / length;
                double v = this.volume * Short.MAX_VALUE;
                double amplitude2 = v;
                if (full)
                    amplitude2 = Short.MAX_VALUE;
                k = 0;
                while (k < audioLength - 1) {
                    soundInt2[k] = (short)(Math.sin((double)k * _pi) * (float) amplitude2);
                    k++;
                }
                writeSamples(bufferLength3, soundInt2);
            }
        }
        /**
         * Does nothing if the tone is already playing. If track is null or released, the exception
         * is swallowed and playing stays false.
         */
        public void play() {
            if (!this.playing) {
                try {
                    track.play();
                    this.playing = true;
                }
                catch (Exception e) {}
            }
        }
        /**
         * Releasing the track means generate() must run again before play(). If stop() throws,
         * release() is skipped and playing keeps its value.
         */
        public void stop() {
            try {
                this.track.stop();
                this.playing = false;
                this.track.release();
            }
            catch (Exception e) {}
        }
        public final void writeSamples(int length, short[] data) {
            // bufferSize is in bytes: 16 per short, above the 2 bytes that each 16-bit sample
            // needs.
            int bufferSize = length * 32 / 2;
            // Each call builds a new track without releasing the previous one, so callers run
            // stop() first.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STATIC);
            track.write(data, 0, length);
            // Loop points count stereo frames of two shorts each, so data.length / 2 covers the
            // whole buffer; a loop count of -1 repeats until stopped.
            track.setLoopPoints(0, data.length / 2, -1);
        }
    }
}
