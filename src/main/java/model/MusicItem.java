/*
 * Holds a track's id, a model value, a file name and raw title bytes, plus a completeness flag,
 * and decodes the bytes only when getTitle is called. setData replaces the buffer with a copy, and
 * appendData grows it by copying both parts into a new array. Neither method touches complete, so
 * the caller sets it separately.
 */
package model;

import java.nio.charset.Charset;

/**
 * One track: a track of the unit (assembled from the 0xAB packets that carry its title) or a track
 * of the phone. The id is the unit's 16-bit track number (setKey). The unit sends the title as
 * UTF-16LE text, possibly split over several packets: appendData adds a packet, setData restarts
 * the text, and setComplete(true) marks the last packet.
 */
public class MusicItem {

    private static final Charset UTF_16LE = Charset.forName("UTF-16LE");

    private int id;
    private int model;
    private String fileName;
    /**
     * Starts empty rather than null, so appendData and getTitle need no null check.
     */
    private byte[] data = new byte[0];
    private boolean complete;

    public void setKey(int key) {
        this.id = key;
    }

    public int getId() {
        return id;
    }

    public void setModel(int model) {
        this.model = model;
    }

    /**
     * The title decoded from the assembled bytes (UTF-16LE, up to the first NUL), or null while
     * no bytes have arrived.
     */
    public String getTitle() {
        // One byte cannot form a UTF-16 unit, so fewer than two bytes give null.
        if (data.length < 2) {
            return null;
        }
        // data.length & ~1 drops a trailing odd byte, e.g. 7 bytes decode as 6, which is three
        // chars. The half character stays in data and decodes once the next append completes it.
        String text = new String(data, 0, data.length & ~1, UTF_16LE);
        // Anything after the first NUL, such as padding, is cut off.
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setData(byte[] bytes) {
        // Copies the array so later writes to the caller's buffer do not change the title; null
        // empties it.
        data = bytes == null ? new byte[0] : bytes.clone();
    }

    public void appendData(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        // Old bytes come first, then the packet, e.g. 4 + 6 bytes give a 10-byte buffer.
        byte[] joined = new byte[data.length + bytes.length];
        System.arraycopy(data, 0, joined, 0, data.length);
        System.arraycopy(bytes, 0, joined, data.length, bytes.length);
        data = joined;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
