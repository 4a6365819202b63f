/*
 * Checks the rules under phone playback by calling MusicActivity, MusicPlayerManager and
 * PlaybackController directly, without clicks: the percent-to-step volume conversion, which track
 * comes next in each play mode, and what a track that cannot be opened does. manager is the shared
 * singleton, so tearDown releases the controller and restores cycle mode for the next test.
 * loadMusic runs after MediaLibraryStandIn.install so the list holds the installed tracks, indices
 * 0 to 2.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.media.AudioManager;
import android.provider.MediaStore;

import com.wellarix.soundboxblecontrol_android.activity.MusicActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import host.MediaLibraryStandIn;
import player.MusicPlayerManager;
import player.PlaybackController;

/** The rules under the phone-music job: volume mappings, adjacent track by mode, a track that cannot play. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MusicPlayerManager manager = MusicPlayerManager.getInstance();

    @After
    public void tearDown() {
        PlaybackController.getInstance().release();
        manager.setPlayMode(MusicPlayerManager.MODE_CYCLE);
    }

    /** Slider percent and phone volume step map onto each other: every step survives the round trip. */
    @Test
    public void volumePercentAndStepMapBothWays() {
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class).setup().get();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(0, music.percentToVolume(audio, 0));
        assertEquals(max, music.percentToVolume(audio, 100));
        for (int step = 0; step <= max; step++) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, step, 0);
            int percent = music.volumeToPercent(audio);
            // Each step rounds to a percent; with a maximum of 15, step 7 gives 46.67, which
            // rounds to 47.
            assertEquals(Math.round(100f * step / max), percent);
            // And back: 47 percent of 15 is 7.05, which must return step 7, so no step is lost.
            assertEquals(step, music.percentToVolume(audio, percent));
        }
    }

    /** Cycle wraps both ways, one repeats, random picks another track; no tracks keeps the index. */
    @Test
    public void adjacentTrackFollowsPlayMode() {
        manager.loadMusic(app);
        // Loaded with no library, so there is no neighbour and the current index is returned.
        assertEquals(manager.getCurrentIndex(), manager.getAdjacentIndex(false));

        MediaLibraryStandIn.install(app);
        manager.loadMusic(app);
        manager.setCurrentIndex(2);
        // false is next and true is previous: next from the last index, 2, wraps to 0.
        assertEquals(0, manager.getAdjacentIndex(false));
        assertEquals(1, manager.getAdjacentIndex(true));
        manager.setCurrentIndex(0);
        // Previous from 0 wraps to the last index, 2.
        assertEquals(2, manager.getAdjacentIndex(true));

        manager.setPlayMode(MusicPlayerManager.MODE_ONE);
        assertEquals(0, manager.getAdjacentIndex(false));
        // MODE_ONE returns the current index in both directions.
        assertEquals(0, manager.getAdjacentIndex(true));

        manager.setPlayMode(MusicPlayerManager.MODE_RANDOM);
        manager.setCurrentIndex(1);
        Set<Integer> picked = new HashSet<>();
        for (int i = 0; i < 60; i++) {
            picked.add(manager.getAdjacentIndex(i % 2 == 0));
        }
        // Random never returns the current index, 1. Over 60 draws, if each were an even pick of
        // the other two, missing one of them would happen about twice in 2^60.
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), picked);
    }

    /** A track the player cannot open leaves the phone's music stopped. */
    @Test
    public void unplayableTrackStopsPlayback() {
        MediaLibraryStandIn.install(app);
        manager.loadMusic(app);
        PlaybackController controller = PlaybackController.getInstance();
        // Initialised before playCurrent, which uses it to open tracks.
        controller.init(app);
        manager.setCurrentIndex(0);
        controller.playCurrent();
        assertTrue(manager.isPlaying());
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, manager.getMusicList().get(1).getId())),
                new IOException("unreadable"));
        manager.setCurrentIndex(1);
        controller.playCurrent();
        assertFalse(manager.isPlaying());
        // After the failure nothing plays and the duration reads 0.
        assertEquals(0, manager.getDuration());
    }
}
