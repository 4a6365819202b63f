/*
 * Writes short sine-tone WAV files into the app's music folder, scans them into tracks whose ids
 * follow the sorted file names and whose durations come from each WAV header, and serves them
 * through a ContentProvider registered under MediaStore's authority. install must run in each test
 * before the app queries MediaStore. It also gives Robolectric's MediaPlayer each track's
 * duration, so the tracks' content Uris can be prepared and played.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the phone's media library, which these machines lack: it writes a few short real
 * WAV files (sine tones) into the app's music folder, serves them as MediaStore's audio
 * collection (authority "media") from a ContentProvider that reads the files themselves, and
 * tells Robolectric's MediaPlayer each file's length so the app's player can prepare and play
 * their content Uris.
 */
public final class MediaLibraryStandIn {

    /** Titles of the tracks install writes, ids 1, 2, 3 (also their order by title). */
    public static final String[] TITLES = {"Alpha Tone", "Beta Tone", "Gamma Tone"};
    /** Length of each track in seconds. */
    public static final int[] SECONDS = {3, 5, 4};
    /** Pitch of each track's tone in Hz. */
    private static final int[] FREQUENCIES = {440, 523, 659};

    private static final int SAMPLE_RATE = 8000;
    private static final String FOLDER = "standin_music";

    private MediaLibraryStandIn() {
    }

    /**
     * Writes the tracks (once), registers the media provider and the tracks' media info.
     * Call it in each test before the app queries MediaStore; Robolectric resets both between tests.
     */
    public static void install(Context context) {
        File dir = musicDir(context);
        for (int i = 0; i < TITLES.length; i++) {
            File file = new File(dir, fileName(i));
            if (!file.exists()) {
                writeTone(file, FREQUENCIES[i], SECONDS[i]);
            }
        }
        Robolectric.setupContentProvider(AudioProvider.class, MediaStore.AUTHORITY);
        for (Track track : tracks(context)) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.id);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                    new ShadowMediaPlayer.MediaInfo(track.durationMs, 0));
        }
    }

    /** The folder that holds the tracks. */
    public static File musicDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        }
        dir = new File(dir, FOLDER);
        dir.mkdirs();
        return dir;
    }

    private static String fileName(int index) {
        return String.format("%02d_%s.wav", index + 1, TITLES[index].toLowerCase().replace(' ', '_'));
    }

    /** A 16-bit mono PCM WAV file holding a sine tone. */
    private static void writeTone(File file, int frequency, int seconds) {
        int samples = SAMPLE_RATE * seconds;
        int dataBytes = samples * 2;
        byte[] wav = new byte[44 + dataBytes];
        putAscii(wav, 0, "RIFF");
        putInt(wav, 4, 36 + dataBytes);
        putAscii(wav, 8, "WAVE");
        putAscii(wav, 12, "fmt ");
        putInt(wav, 16, 16);
        putShort(wav, 20, 1);
        putShort(wav, 22, 1);
        putInt(wav, 24, SAMPLE_RATE);
        putInt(wav, 28, SAMPLE_RATE * 2);
        putShort(wav, 32, 2);
        putShort(wav, 34, 16);
        putAscii(wav, 36, "data");
        putInt(wav, 40, dataBytes);
        for (int i = 0; i < samples; i++) {
            short value = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000);
            putShort(wav, 44 + i * 2, value);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    /** One WAV file of the folder as the media library sees it. */
    static final class Track {
        final long id;
        final String title;
        final String displayName;
        final int durationMs;
        final File file;

        Track(long id, String title, String displayName, int durationMs, File file) {
            this.id = id;
            this.title = title;
            this.displayName = displayName;
            this.durationMs = durationMs;
            this.file = file;
        }
    }

    /**
     * Scans the folder: ids follow the file-name order (1-based), the title is the name's part
     * after the number, the duration is read from the WAV header.
     */
    static List<Track> tracks(Context context) {
        File[] files = musicDir(context).listFiles();
        List<Track> tracks = new ArrayList<>();
        if (files == null) {
            return tracks;
        }
        Arrays.sort(files);
        long id = 1;
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".wav")) {
                continue;
            }
            int durationMs = readWavDurationMs(file);
            if (durationMs < 0) {
                continue;
            }
            tracks.add(new Track(id++, titleOf(name), name, durationMs, file));
        }
        return tracks;
    }

    private static String titleOf(String fileName) {
        String base = fileName.substring(0, fileName.length() - ".wav".length());
        int underscore = base.indexOf('_');
        String words = (underscore >= 0 ? base.substring(underscore + 1) : base).replace('_', ' ');
        StringBuilder title = new StringBuilder();
        for (String word : words.split(" ")) {
            if (word.isEmpty()) {
                continue;
            }
            if (title.length() > 0) {
                title.append(' ');
            }
            title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return title.toString();
    }

    /** Duration from the byte rate in the fmt chunk and the data chunk's size; -1 if not a WAV. */
    private static int readWavDurationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            in.readFully(header);
            if (header[0] != 'R' || header[8] != 'W' || header[36] != 'd') {
                return -1;
            }
            long byteRate = readInt(header, 28) & 0xffffffffL;
            long dataBytes = readInt(header, 40) & 0xffffffffL;
            return byteRate == 0 ? -1 : (int) (dataBytes * 1000 / byteRate);
        } catch (IOException e) {
            return -1;
        }
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    /**
     * MediaStore's audio collection over the stand-in folder: answers queries of
     * content://media/external/audio/media (and of one track by id) and opens a track's file.
     */
    public static class AudioProvider extends ContentProvider {

        private static final String[] ALL_COLUMNS = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.IS_MUSIC
        };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (!isAudioUri(uri)) {
                return null;
            }
            String[] columns = projection != null ? projection : ALL_COLUMNS;
            List<Track> tracks = select(uri);
            sort(tracks, sortOrder);
            // Every track is music, so a selection on is_music matches all of them.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Track track : tracks) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = value(track, columns[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            List<Track> tracks = isAudioUri(uri) ? select(uri) : Collections.<Track>emptyList();
            if (tracks.size() != 1 || !isItemUri(uri)) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(tracks.get(0).file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return isItemUri(uri) ? "audio/x-wav" : null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("read-only media library stand-in");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read-only media library stand-in");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read-only media library stand-in");
        }

        private static boolean isAudioUri(Uri uri) {
            String collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath();
            return uri.getPath() != null && uri.getPath().startsWith(collection);
        }

        private static boolean isItemUri(Uri uri) {
            return !uri.getPath().equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath());
        }

        private List<Track> select(Uri uri) {
            List<Track> tracks = tracks(getContext());
            if (!isItemUri(uri)) {
                return tracks;
            }
            long id;
            try {
                id = ContentUris.parseId(uri);
            } catch (RuntimeException e) {
                return new ArrayList<>();
            }
            List<Track> one = new ArrayList<>();
            for (Track track : tracks) {
                if (track.id == id) {
                    one.add(track);
                }
            }
            return one;
        }

        /**
         * Only the first word of sortOrder is read as a column name, and an optional second word
         * as DESC; MediaStore, unlike this stub, accepts a full SQL ORDER BY clause.
         */
        private static void sort(List<Track> tracks, String sortOrder) {
            if (sortOrder == null) {
                return;
            }
            String[] parts = sortOrder.trim().split("\\s+");
            final String column = parts[0];
            boolean descending = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
            Comparator<Track> comparator = new Comparator<Track>() {
                @Override
                public int compare(Track a, Track b) {
                    Object va = value(a, column);
                    Object vb = value(b, column);
                    if (va instanceof Number && vb instanceof Number) {
                        return Long.compare(((Number) va).longValue(), ((Number) vb).longValue());
                    }
                    return String.valueOf(va).compareToIgnoreCase(String.valueOf(vb));
                }
            };
            Collections.sort(tracks, descending ? Collections.reverseOrder(comparator) : comparator);
        }

        private static Object value(Track track, String column) {
            switch (column) {
                case MediaStore.Audio.Media._ID:
                    return track.id;
                case MediaStore.Audio.Media.TITLE:
                    return track.title;
                case MediaStore.Audio.Media.DISPLAY_NAME:
                    return track.displayName;
                case MediaStore.Audio.Media.DURATION:
                    return track.durationMs;
                case MediaStore.Audio.Media.DATA:
                    return track.file.getAbsolutePath();
                case MediaStore.Audio.Media.MIME_TYPE:
                    return "audio/x-wav";
                case MediaStore.Audio.Media.IS_MUSIC:
                    return 1;
                default:
                    return null;
            }
        }
    }
}
