/*
 * Runs TestActivity with audio output shadowed by Tracks and input fed from the Detector, so what
 * the sweep plays comes back to its recorder. The test waits for the recording thread to appear,
 * joins it, and then checks the sweep's results. These are the write count, that every track and
 * the recorder were released, the per-step periods and the sample range. The last check is that
 * back returns to FirstActivity.
 */
package com.brasavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import com.brasavel.android.Fragments.TestActivity;
import stubs.detector.Detector;

/** J15: the audio sweep, started as the manifest declares it, plays 100 Hz steps and records them back through the detector. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestActivityTest.Tracks.class)
public class TestActivityTest {

    /** The detector's speaker, also keeping every track the app played. */
    @Implements(AudioTrack.class)
    public static class Tracks extends Detector.Speaker {
        /**
         * Writes happen on the sweep's thread while the test thread reads, hence a copy-on-write
         * list; it gains one entry per write call, so 200 counts writes, not distinct tracks.
         */
        static final List<AudioTrack> played = new CopyOnWriteArrayList<>();
        @RealObject AudioTrack real;

        @Implementation
        @Override
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            played.add(real);
            return super.native_write_short(data, offset, size, format, blocking);
        }
    }

    @Test
    public void sweepRecordsEachStepBackAwayFromTheScreenAndLetsTheAudioGo() throws InterruptedException {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        Detector detector = Detector.plugIn(RuntimeEnvironment.getApplication());
        // played is static and outlives a test, so it is emptied before this sweep starts.
        Tracks.played.clear();
        AtomicReference<Thread> reader = new AtomicReference<>();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Records the thread of the read, proving where recording runs, then lets the
                // detector supply the samples.
                reader.set(Thread.currentThread());
                return detector.readInShortArray(buffer, offset, size, blocking);
            }
        });
        TestActivity sweep = Robolectric.buildActivity(TestActivity.class).setup().get();

        // The screen is up while the sweep records on a thread of its own.
        for (long end = System.currentTimeMillis() + 20000; reader.get() == null && System.currentTimeMillis() < end; ) Thread.sleep(5);
        assertNotNull(reader.get());
        assertNotSame(Looper.getMainLooper().getThread(), reader.get());
        // Waits up to two minutes for the recording thread to end; the counts below assume the
        // sweep has finished.
        reader.get().join(120000);
        assertEquals(200, Tracks.played.size());
        // A released AudioTrack reports STATE_UNINITIALIZED, so every played track was released
        // after the sweep.
        for (AudioTrack track : Tracks.played) assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, sweep.recorder.getState());

        assertEquals(100, sweep.periods.size());
        // Integer division, then clearing the low bit rounds down to an even number: 44100 / 19930
        // is 2, and 2 & ~1 stays 2.
        assertEquals((44100 / 19930) & ~1, (int) sweep.periods.get(30));
        // Recorded samples reach past both +100 and -100, so a tone really came back through the
        // detector.
        assertTrue(Collections.max(sweep.samples) > 100);
        assertTrue(Collections.min(sweep.samples) < -100);

        sweep.onBackPressed();
        assertTrue(sweep.isFinishing());
        // Back finishes the sweep and starts FirstActivity.
        assertEquals(FirstActivity.class.getName(), shadowOf(sweep).getNextStartedActivity().getComponent().getClassName());
    }
}
