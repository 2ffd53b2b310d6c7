/*
 * Stand-in for the thickness detector on the headset jack, a device that can't be had on the host.
 * Plugged in, it announces the headset with the sticky ACTION_HEADSET_PLUG (state 1) and becomes
 * Robolectric's AudioRecord source. What the phone plays reaches it through Speaker, a shadow of
 * AudioTrack that keeps the PCM each track is given (Robolectric drops 16-bit writes); add
 * Speaker to the test's @Config(shadows = ...). A read returns the playing tracks mixed to mono at
 * the music-stream volume, each scaled by its echo over the chosen plate: air, or a coating
 * thickness in microns over Fe or Al. The app gets only these samples, never the plate.
 */
package stubs.detector;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Detector implements ShadowAudioRecord.AudioRecordSource {
    public static final int AIR = 0, FE = 1, AL = -1;
    /** Echo reaching the microphone from the coil, against what is played. */
    static final double PICKUP = 0.25;

    private final Context context;
    private volatile boolean plugged;
    private volatile int base = AIR;
    private volatile double microns;

    private Detector(Context context) {
        this.context = context;
    }

    /** Plugs a detector in: what earlier tests left playing is forgotten, so plug in before the app plays. */
    public static Detector plugIn(Context context) {
        Speaker.tracks.clear();
        Detector detector = new Detector(context.getApplicationContext());
        detector.plug();
        return detector;
    }

    /** Into the jack: the sticky headset broadcast says state 1 and the microphone hears the coil. */
    public void plug() {
        plugged = true;
        ShadowAudioRecord.setSource(this);
        // The intent carries state and name but no "microphone" extra, unlike the system's headset
        // broadcast, which also says whether the headset has a microphone.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "detector"));
    }

    /** Out of the jack: the sticky headset broadcast says state 0 and the microphone hears nothing. */
    public void unplug() {
        plugged = false;
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    }

    /** The probe lifted into air. */
    public void air() {
        base = AIR;
    }

    /** The probe on a coating of this many microns over FE or AL. */
    public void plate(int base, double microns) {
        this.microns = microns;
        this.base = base;
    }

    /**
     * Echo of a tone at frequency f against air: the metal under the coating pulls it up (Fe) or
     * down (Al), less the thicker the coating, with a skin depth that shrinks with frequency.
     */
    double echo(double f) {
        if (base == AIR) return 1.0;
        double depth = (base == FE ? 600.0 : 400.0) * Math.sqrt(3000.0 / f);
        return 1.0 + (base == FE ? 0.6 : -0.5) * Math.exp(-microns / depth);
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        double level = PICKUP * am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        double[] mixed = new double[size];
        for (Speaker speaker : plugged ? Speaker.tracks : List.<Speaker>of()) {
            if (speaker.track.getState() == AudioTrack.STATE_UNINITIALIZED) Speaker.tracks.remove(speaker);
            else if (speaker.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) speaker.mixInto(mixed, level * echo(speaker.frequency));
        }
        for (int i = 0; i < size; i++) buffer[offset + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(mixed[i])));
        return size;
    }

    /** The phone's speaker output: each AudioTrack's PCM, its loop count and play position. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        static final List<Speaker> tracks = new CopyOnWriteArrayList<>();
        @RealObject AudioTrack track;
        short[] pcm;
        int loops;
        long frame;
        double frequency;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Each write replaces the kept PCM instead of following it, unlike a streaming
            // AudioTrack, where successive writes play one after another; format and blocking are
            // ignored.
            pcm = new short[size];
            System.arraycopy(data, offset, pcm, 0, size);
            int channels = track.getChannelCount(), crossings = 0;
            for (int i = channels; i < size; i += channels) if ((pcm[i - channels] < 0) != (pcm[i] < 0)) crossings++;
            frequency = Math.max(1, crossings / 2.0 * track.getSampleRate() / (size / channels));
            if (!tracks.contains(this)) tracks.add(this);
            return size;
        }

        @Implementation
        protected int native_set_loop(int start, int end, int count) {
            // Only the count is kept; start and end are ignored, so mixInto repeats the whole
            // written buffer rather than the frames between them that AudioTrack loops.
            loops = count;
            return 0;
        }

        /** Plays the next frames into out, channels averaged; a track that doesn't loop forever plays once. */
        void mixInto(double[] out, double gain) {
            int channels = track.getChannelCount(), frames = pcm.length / channels;
            for (int i = 0; i < out.length; i++, frame++) {
                // Any count other than -1 plays the buffer once, whereas AudioTrack repeats the
                // loop count times before going on.
                if (loops != -1 && frame >= frames) return;
                int at = (int) (frame % frames) * channels;
                for (int c = 0; c < channels; c++) out[i] += gain * pcm[at + c] / channels;
            }
        }
    }
}
