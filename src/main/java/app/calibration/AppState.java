/*
 * Keeps process-wide static audio state that the calibration and measuring code read and write
 * directly: the tone controller, the capture source, the headset and mode flags, and the average
 * count. getVolume and setVolume go through the system AudioManager for STREAM_MUSIC and refresh
 * maxVolume on each call, so maxVolume holds a real value only after one of them has run.
 */
package app.calibration;

import android.content.Context;
import android.media.AudioManager;

import app.calibration2.AudioCapture;
import app.calibration2.ToneController;

/**
 * Audio state shared by the measuring and calibration screens. Tones play on STREAM_MUSIC.
 */
public class AppState {
    /**
     * Replaced as a whole from outside; CalibrationController reads its frequencies and selected
     * tone, and pauses it when a run ends.
     */
    public static ToneController toneController;

    /**
     * 1 while a headset is plugged in, 0 otherwise.
     */
    public static int headsetState = 0;

    /**
     * Stored setting "Audio.Volume".
     */
    public static int volume = 0;

    /**
     * Maximum of STREAM_MUSIC, read by getVolume and setVolume.
     */
    public static int maxVolume = 0;

    /**
     * 1 means the audio path is live: tones are followed and samples are read.
     */
    public static int mode = 1;

    /**
     * Set by loadAverageCount, saved as CU_AV by CalibrationController.saveUnsent, and put back by
     * CalibState.stop.
     */
    public static int averageCount = 0;

    public static AudioCapture audioCapture = new AudioCapture();

    /**
     * Current STREAM_MUSIC volume.
     */
    public static int getVolume(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static void setVolume(Context context, int value) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Flags 0: the volume changes without showing the system volume UI or playing a sound.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    /**
     * Reads the count from the stored parameters into averageCount and returns it; 0 when unset.
     * The count is kept under "Audio.Volume", the value the saved calibration data (CU_AV) restores
     * into averageCount.
     */
    public static int loadAverageCount(Context context) {
        averageCount = new CalibrationStore(context).getIntParam("Audio.Volume");
        return averageCount;
    }
}
