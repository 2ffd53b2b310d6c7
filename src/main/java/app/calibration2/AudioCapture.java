/*
 * Keeps one AudioRecord for the whole process in static fields and takes it through build, start
 * and release. The first startCapture call builds a 44.1 kHz mono 16-bit PCM recorder on the
 * voice-recognition source. It turns off echo cancelling, gain control and noise suppression where
 * the device offers them, and installs a listener that sets notified at each position period. A
 * later startCapture call starts recording if the recorder is stopped. stopCapture releases it and
 * clears the field, so isStopped turns true and the next startCapture builds a fresh recorder.
 */
package app.calibration2;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

public class AudioCapture {
    public static AudioRecord recorder;
    public static boolean notified;

    /**
     * Only read when a recorder is built, so a new value takes effect after stopCapture and the
     * next build.
     */
    public static int bufferSize = 0;

    public static void startCapture(Context context, final int _buffer_size, int updatePeriod) {
        if (_buffer_size != bufferSize) {
            bufferSize = _buffer_size;
        }

        if(recorder == null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED);

            int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

            // The buffer passed is bufferSize times 16 bytes, for example 4096 gives 65536; on
            // this path the recorder is only configured, and recording begins on a later
            // startCapture call that finds it stopped.
            recorder = new AudioRecord(audioSource,
                    44100,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize * 16);

            int audioSessionId = recorder.getAudioSessionId();

            AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioSessionId);
            AutomaticGainControl agc = AutomaticGainControl.create(audioSessionId);
            NoiseSuppressor ns = NoiseSuppressor.create(audioSessionId);

            // The effect create calls can return null where an effect is absent; each empty catch
            // lets setup continue whatever fails.
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    aec.setEnabled(false);
                }
            } catch (Exception e) { }
            try {
                if (AutomaticGainControl.isAvailable()) {
                    agc.setEnabled(false);
                }
            } catch (Exception e) { }
            try {
                if (NoiseSuppressor.isAvailable()) {
                    ns.setEnabled(false);
                }
            } catch (Exception e) { }

            recorder.setPositionNotificationPeriod(updatePeriod);
            notified = false;

            recorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioRecord recorder) { }

                @Override
                public void onPeriodicNotification(AudioRecord recorder) {
                    notified = true;
                }
            });
        }
        else {
            int state = recorder.getRecordingState();
            if (state == AudioRecord.RECORDSTATE_STOPPED) {
                recorder.startRecording();
            }
        }
    }

    public static boolean isStopped() {
        return recorder == null;
    }

    /**
     * A recorder that fails to stop (one that never initialised) is still released. If release
     * throws, the error is ignored and recorder stays set.
     */
    public void stopCapture() {
        try {
            recorder.stop();
        }
        catch (Exception e) { }
        try {
            recorder.release();
            recorder = null;
        }
        catch (Exception e) { }
    }
}
