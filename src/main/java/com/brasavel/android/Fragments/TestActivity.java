package com.brasavel.android.Fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.brasavel.android.FirstActivity;

import java.util.ArrayList;

public class TestActivity extends AppCompatActivity implements FirstActivity.BackPressedListener{
    public ArrayList<Integer> periods = new ArrayList<Integer>();
    public ArrayList<Integer> samples = new ArrayList<Integer>();
    public Boolean triggered;
    public AudioTrack track;
    public AudioRecord recorder;
    public int sampleRate = 44100;
    public int minFrequency = 30;
    public int maxFrequency = 20000;
    public int volume = 1;
    public int loopLength = 0;
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Sweeps from minFrequency to maxFrequency in 100 Hz steps, playing one tone block per
        // step and recording back. Each step waits on playback and a long read, so the sweep runs
        // on a thread of its own; it stops early once the screen is left.
        new Thread(() -> {
            int startFrequency = minFrequency, endFrequency;
            while (startFrequency < maxFrequency && !isFinishing()){
                endFrequency = startFrequency + 100;

                Log.d("PLAY", "------>"+startFrequency+" - "+endFrequency);

                periods.clear();
                int toneLength = 0;
                for (double i = startFrequency; i < endFrequency; i++) {
                    // The period in samples is rounded down to even. For example, 44100/31 = 1422.58
                    // becomes 1422, and 44100/30 = 1470 stays 1470.
                    periods.add((int) (sampleRate / i) & ~1);
                    toneLength += periods.get(periods.size() - 1);
                }

                short[] tone = new short[toneLength];

                for (int i = 0, x = 0; i < periods.size(); i++)
                    for (int j = 0; j < periods.get(i); j++)
                        tone[x++] = (short) (Math.sin(2 * Math.PI * j / (double) periods.get(i)) * Short.MAX_VALUE * volume);

                // This is toneLength * 8, which gives more than the toneLength * 2 bytes that 16-bit
                // mono needs.
                int buffSize = toneLength * 16 / 2;
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STATIC);
                track.write(tone, 0, toneLength);
                track.setLoopPoints(0, toneLength / 2, 1); // Loop

                loopLength = buffSize;
                track.play();

                //**********************SAMPLE CATCH
                int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The read buffer is at least loopLength shorts.
                if (bufferSize <= loopLength) {
                    bufferSize = loopLength;
                }

                // The recorder is created once and reused by every later step.
                if (recorder == null) {
                    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    recorder.startRecording();
                }

                short[] shortSamples = new short[bufferSize];
                recorder.read(shortSamples, 0, bufferSize);
                // The step's tone has been read back: its track is let go before the next one.
                track.release();
                triggered = false;
                int lastLoudIndex = 0;
                short last = 0;
                // Set internal variable 'triggered' at the position in the
                // array where 'triggerLevel' is exceeded
                int triggerLevel = 50;

                for (int j = 0; j < bufferSize; j++) {
                    if (!triggered) {
                        // Determine Trigger start position
                        if (shortSamples[j] > triggerLevel) {
                            triggered = true;
                        }
                    }
                    if (triggered) {
                        // Skip runs of "0" values
                        if ((shortSamples[j] != 0) || (last != 0)) {
                            // samples is never cleared, so it gathers data from every step.
                            samples.add((0 + shortSamples[j]));
                            last = shortSamples[j];
                        }
                    }
                }

                // Drop everything after the last sample louder than 100
                for (int j = samples.size(); --j >= 0; ) {
                    if (Math.abs(samples.get(j)) > 100) {
                        lastLoudIndex = j;
                        break;
                    }
                }

                // lastLoudIndex stays 0 when no sample is louder than 100, and nothing is trimmed in
                // that case.
                if (lastLoudIndex != 0) {
                    for (int j = samples.size(); --j > lastLoudIndex; ) {
                        samples.remove(j);
                    }
                }

                startFrequency = endFrequency;
            }
            // The recorder holds the microphone: it is stopped and let go once the sweep ends.
            if (recorder != null) recorder.release();
        }).start();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(TestActivity.this, FirstActivity.class);
        TestActivity.this.finish();
        startActivity(intent);
    }
}
