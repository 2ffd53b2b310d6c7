package com.brasavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import com.brasavel.android.Fragments.TestActivity;
import stubs.detector.Detector;

/** J15: the audio sweep, started as the manifest declares it, plays 100 Hz steps and records them back through the detector. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Detector.Speaker.class)
public class TestActivityTest {
    @Test
    public void sweepRecordsEachStepBackAndBackReturnsToTheFirstScreen() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        Detector.plugIn(RuntimeEnvironment.getApplication());
        TestActivity sweep = Robolectric.buildActivity(TestActivity.class).setup().get();

        assertEquals(100, sweep.periods.size());
        assertEquals((44100 / 19930) & ~1, (int) sweep.periods.get(30));
        assertTrue(Collections.max(sweep.samples) > 100);
        assertTrue(Collections.min(sweep.samples) < -100);

        sweep.onBackPressed();
        assertTrue(sweep.isFinishing());
        assertEquals(FirstActivity.class.getName(), shadowOf(sweep).getNextStartedActivity().getComponent().getClassName());
    }
}
