/*
 * Lazy singleton owning one MediaPlayer and a main-thread Handler. init must run once with a
 * Context first, since playCurrent and play return early while context is null. playCurrent resets
 * the player, loads the content URI for the current item's id, prepares synchronously and starts,
 * then mirrors the state into MusicPlayerManager.setPlaying. started and stopped keep the
 * repeating progressTask in step with playback, and each posts one info event at once. The
 * prepared flag gates every call that MediaPlayer allows only on a loaded track.
 */
package player;

import android.content.ContentUris;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import app.util.BleCommandSender;
import model.MusicItem;
import util.EventType;
import util.Logger;

/**
 * Plays MusicPlayerManager's current track with android.media.MediaPlayer. While playing it posts
 * AB_REFRESH_BT_MUSIC_INFO every second, and on every state change; at the end of a track it plays
 * the next one by the play mode.
 */
public class PlaybackController {

    private static final String LOG_TAG = "PlaybackController";
    private static final long PROGRESS_INTERVAL_MS = 1000;

    private static PlaybackController instance;

    /**
     * Bound to the main looper, so progressTask runs on the main thread whichever thread started
     * playback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private MediaPlayer player;
    /** True while the player holds a prepared track (prepared, started, paused or completed). */
    private boolean prepared;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            postInfo();
            // Reschedules itself only while the player is still playing. After a pause or
            // completion, the loop ends after one last info post.
            if (player != null && prepared && player.isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public static synchronized PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        // Only the first call, or the first after release, creates the player; later calls just
        // replace context.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    MusicPlayerManager manager = MusicPlayerManager.getInstance();
                    // At the end of a track the next index follows the play mode. Repeat-one
                    // replays the same track, random picks a different one, and cycle wraps from
                    // the last track back to 0.
                    manager.setCurrentIndex(manager.getAdjacentIndex(false));
                    playCurrent();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.log(LOG_TAG, "error " + what + "/" + extra);
                    // The player goes back to idle after reset, so prepared must be cleared.
                    // Returning true marks the error as handled, so onCompletion is not called for
                    // it.
                    prepared = false;
                    mp.reset();
                    stopped();
                    return true;
                }
            });
        }
    }

    /**
     * After release, the next playCurrent runs init again with the kept context and builds a new
     * player.
     */
    public void release() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        MusicPlayerManager.getInstance().setPlaying(false);
    }

    /** Loads the current track from the start and plays it. */
    public void playCurrent() {
        if (context == null) {
            return;
        }
        // Recreates the player if release dropped it.
        init(context);
        MusicItem item = MusicPlayerManager.getInstance().getCurrentItem();
        if (item == null) {
            return;
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.getId());
        // Cleared before reset, so a failure anywhere below leaves the track marked as not loaded.
        prepared = false;
        try {
            player.reset();
            player.setDataSource(context, uri);
            // Prepares synchronously on the calling thread. A missing file or bad URI throws here
            // or in setDataSource, and the catch resets the player.
            player.prepare();
            prepared = true;
            player.start();
            MusicPlayerManager.getInstance().setPlaying(true);
            started();
        } catch (Exception e) {
            Logger.log(LOG_TAG, "playCurrent " + uri + ": " + e);
            player.reset();
            stopped();
        }
    }

    /** Resumes the loaded track, or starts the current one when none is loaded. */
    public void play() {
        // Without a prepared track, e.g. before the first play or after an error, the current
        // track is loaded from its start.
        if (player == null || !prepared) {
            playCurrent();
            return;
        }
        player.start();
        MusicPlayerManager.getInstance().setPlaying(true);
        started();
    }

    public void pause() {
        // MediaPlayer.pause is called only when the player is started. stopped still runs, so the
        // flag, the task and the info event reflect a pause even when nothing was playing.
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
        stopped();
    }

    /** Moves the loaded track to MusicPlayerManager's seek position. */
    public void seek() {
        if (player == null || !prepared) {
            return;
        }
        // Uses whatever setSeekPosition stored last, with no check against the duration.
        player.seekTo(MusicPlayerManager.getInstance().getSeekPosition());
        postInfo();
    }

    public void setPlaying(boolean playing) {
        if (playing) {
            play();
        } else {
            pause();
        }
    }

    int getPlayerPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    int getPlayerDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    private void started() {
        // Removing first keeps at most one progressTask pending, so repeated play calls do not
        // start parallel tick loops.
        handler.removeCallbacks(progressTask);
        postInfo();
        handler.postDelayed(progressTask, PROGRESS_INTERVAL_MS);
    }

    private void stopped() {
        // Always clears the playing flag, including after a failed load.
        MusicPlayerManager.getInstance().setPlaying(false);
        handler.removeCallbacks(progressTask);
        postInfo();
    }

    private void postInfo() {
        BleCommandSender.sendEvent(EventType.AB_REFRESH_BT_MUSIC_INFO.toNumber());
    }
}
