/*
 * Loads two tones that share one filter and starts them, then regenerates again while they play.
 * It checks that each tone's new AudioTrack plays and the track it replaced no longer does, so two
 * regenerations in a row leave no extra playing tracks.
 */
package app.calibration2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import com.brasavel.android.AppHarness;
import stubs.detector.Detector;

/** The tones the detector is driven with. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Detector.Speaker.class)
public class ToneControllerTest {

    @Test
    public void regeneratingPlayingTonesLeavesOneTrackPlayingEach() {
        AppHarness.install();
        ToneController tones = new ToneController(RuntimeEnvironment.getApplication());
        ArrayList<Double> filter = new ArrayList<>(List.of(1.0, 0.0));
        tones.loadTones(new ArrayList<>(List.of(2500.0, 604.0)), new ArrayList<>(List.of(filter, filter)));
        tones.regenerateAll(false);
        List<AudioTrack> before = new ArrayList<>();
        // Keeps the first tracks, because the second regeneration replaces each tone's track
        // field.
        for (ToneController.Tone tone : tones.tones) before.add(tone.track);
        // As the headset receiver and the screen's resume both do, one after the other.
        tones.regenerateAll(false);
        for (int i = 0; i < tones.toneCount(); i++) {
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, tones.tones.get(i).track.getPlayState());
            assertNotEquals(AudioTrack.PLAYSTATE_PLAYING, before.get(i).getPlayState());
        }
        // Stops the new tracks so none keep playing after the test.
        tones.stopAll();
    }
}
