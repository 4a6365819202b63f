/*
 * Lazy singleton holding the phone's track list, the current index, the play mode, a
 * wanted-playing flag and a pending seek position, all guarded by its own monitor. loadMusic
 * queries MediaStore without the lock, then swaps the new list in under it. Both loadMusic and
 * setCurrentIndex post AB_REFRESH_BT_MUSIC_LIST through BleCommandSender after leaving the lock.
 * PlaybackController reads getCurrentItem and getSeekPosition and writes setPlaying, while
 * position and duration are forwarded to it.
 */
package player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.util.BleCommandSender;
import model.MusicItem;
import util.EventType;
import util.Logger;

/**
 * The phone's music: the track list found through MediaStore, the current track, the play mode
 * (0 cycle, 1 repeat one, 2 random) and the wanted play state. PlaybackController plays it.
 */
public class MusicPlayerManager {

    private static final String LOG_TAG = "MusicPlayerManager";

    public static final int MODE_CYCLE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_RANDOM = 2;

    private static MusicPlayerManager instance;

    /**
     * Replaced as a whole only in loadMusic. Items keep the MediaStore _ID as their id, which
     * PlaybackController uses to build the content URI.
     */
    private final List<MusicItem> musicList = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Kept within the list whenever the list is replaced. With an empty list it is 0, and
     * getCurrentItem then returns null.
     */
    private int currentIndex = 0;
    private int playMode = MODE_CYCLE;
    private boolean playing;
    private int seekPosition;

    public static synchronized MusicPlayerManager getInstance() {
        if (instance == null) {
            instance = new MusicPlayerManager();
        }
        return instance;
    }

    /**
     * Reads the phone's music from MediaStore into the list and posts AB_REFRESH_BT_MUSIC_LIST.
     */
    public void loadMusic(Context context) {
        List<MusicItem> items = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME
        };
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Only rows flagged as music are returned, sorted by title. The cursor is null when
            // the provider is unavailable, and the list then ends up empty.
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    MusicItem item = new MusicItem();
                    item.setKey((int) cursor.getLong(idColumn));
                    // The title is kept as the unit sends titles: UTF-16LE text.
                    String title = cursor.getString(titleColumn);
                    if (title == null) {
                        // A missing title falls back to the display name. If both are null, the
                        // item gets empty data and getTitle returns null.
                        title = cursor.getString(nameColumn);
                    }
                    item.setData(title == null ? null : title.getBytes(StandardCharsets.UTF_16LE));
                    // Marked complete at once because the whole title is already present, unlike
                    // unit titles that arrive in packets.
                    item.setComplete(true);
                    item.setFileName(cursor.getString(nameColumn));
                    items.add(item);
                }
            }
        } catch (RuntimeException e) {
            // No permission or no media provider: the list stays empty.
            Logger.log(LOG_TAG, "loadMusic: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only the swap holds the lock, so readers see either the old list or the new one, never a
        // half-filled list.
        synchronized (this) {
            musicList.clear();
            musicList.addAll(items);
            // A current index past the new end is reset, e.g. index 7 with 5 tracks becomes 0. An
            // index still in range is kept, even if it now points to another track.
            if (currentIndex >= musicList.size() || currentIndex < 0) {
                currentIndex = 0;
            }
        }
        Logger.log(LOG_TAG, "loadMusic: " + items.size() + " tracks");
        // Posted even when the query failed, so listeners also learn of an emptied list.
        BleCommandSender.sendEvent(EventType.AB_REFRESH_BT_MUSIC_LIST.toNumber());
    }

    public synchronized List<MusicItem> getMusicList() {
        // Returns a copy, so the caller can iterate it while loadMusic replaces the list.
        return new ArrayList<>(musicList);
    }

    synchronized MusicItem getCurrentItem() {
        if (currentIndex < 0 || currentIndex >= musicList.size()) {
            return null;
        }
        return musicList.get(currentIndex);
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the track at index the current one; PlaybackController.playCurrent plays it.
     * A change posts AB_REFRESH_BT_MUSIC_LIST so the list shows the selection.
     */
    public void setCurrentIndex(int index) {
        // The event is posted after leaving the lock, and only when the index actually changed. An
        // out-of-range index changes nothing and posts nothing.
        boolean changed;
        synchronized (this) {
            if (index < 0 || index >= musicList.size()) {
                return;
            }
            changed = index != currentIndex;
            currentIndex = index;
        }
        if (changed) {
            BleCommandSender.sendEvent(EventType.AB_REFRESH_BT_MUSIC_LIST.toNumber());
        }
    }

    /**
     * The index of the track before (previous) or after the current one by the play mode:
     * cycle wraps around the list, one repeats the current track, random picks another track.
     */
    public synchronized int getAdjacentIndex(boolean previous) {
        int size = musicList.size();
        if (size == 0) {
            // With no tracks, the current index is returned unchanged.
            return currentIndex;
        }
        // previous only matters in cycle mode; repeat-one and random ignore it.
        switch (playMode) {
            case MODE_ONE:
                return currentIndex;
            case MODE_RANDOM:
                if (size == 1) {
                    return 0;
                }
                // Picks uniformly among the size - 1 other tracks: a value at or above the current
                // index is shifted up by one, so the current track is never chosen. E.g. size 5
                // and current 2: nextInt(4) gives 0..3, which map to 0, 1, 3, 4.
                int next = random.nextInt(size - 1);
                return next >= currentIndex ? next + 1 : next;
            case MODE_CYCLE:
            default:
                // Adding size before the modulo keeps the result non-negative. With 5 tracks, the
                // previous of 0 is (0 - 1 + 5) % 5 = 4, and the next of 4 is 0.
                return previous ? (currentIndex - 1 + size) % size : (currentIndex + 1) % size;
        }
    }

    public synchronized int getPlayMode() {
        return playMode;
    }

    public synchronized void setPlayMode(int mode) {
        // Values outside 0..2 are ignored and the mode stays as it was.
        if (mode >= MODE_CYCLE && mode <= MODE_RANDOM) {
            playMode = mode;
        }
    }

    /** Position of the current track in ms (0 when none is loaded). */
    public int getCurrentPosition() {
        // Not synchronized. PlaybackController returns 0 unless its player holds a prepared track.
        return PlaybackController.getInstance().getPlayerPosition();
    }

    /** Length of the current track in ms (0 when none is loaded). */
    public int getDuration() {
        return PlaybackController.getInstance().getPlayerDuration();
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /**
     * Records the state only; PlaybackController sets it, and setting it here neither starts nor
     * stops playback.
     */
    public synchronized void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /** The position in ms that the next PlaybackController.seek moves to. */
    public synchronized void setSeekPosition(int ms) {
        // Only stored; nothing moves until PlaybackController.seek reads it.
        seekPosition = ms;
    }

    synchronized int getSeekPosition() {
        return seekPosition;
    }
}
