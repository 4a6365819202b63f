/*
 * Keeps a weak map from each row view to the adapter position it last showed, filled by
 * bindPosition. refreshItem looks up every view recorded for one position and calls the adapter's
 * getView on it, passing the view as convertView and its own parent. A reentrancy flag makes a
 * refresh requested from inside that getView return at once.
 */
package helper;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import adapter.PresenterAdapter;

/**
 * Remembers which item each row view of a PresenterAdapter shows, so that one item can be
 * refreshed by binding its on-screen row again instead of rebuilding the whole list.
 */
public class ViewHelper {
    private final PresenterAdapter adapter;
    /**
     * Weak keys let a discarded row view drop out of the map without an explicit removal. A
     * recycled view is overwritten by its next bindPosition, so each view maps to at most one
     * position.
     */
    private final Map<View, Integer> positions = new WeakHashMap<View, Integer>();
    private boolean refreshing = false;

    public ViewHelper(PresenterAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Records that the row view now shows the item at position.
     */
    public void bindPosition(View view, int position) {
        positions.put(view, position);
    }

    /**
     * Binds the row that shows the item at position again. Rows no longer attached to a list are
     * skipped, and a refresh asked for while a row is being re-bound is ignored, so a bindView that
     * calls notifyItemChanged for its own row does not loop.
     */
    public void refreshItem(int position) {
        // Positions out of range do nothing, e.g. 5 when getCount() is 5.
        if (refreshing || position < 0 || position >= adapter.getCount()) {
            return;
        }
        refreshing = true;
        try {
            // Matching rows are copied out first, so the getView calls below run after the
            // iteration over the map has ended. A change to a WeakHashMap during that iteration
            // would throw ConcurrentModificationException.
            List<View> rows = new ArrayList<View>();
            for (Map.Entry<View, Integer> entry : positions.entrySet()) {
                // More than one view may still be recorded for the same position; each one is
                // bound again.
                if (entry.getKey() != null && entry.getValue() == position) {
                    rows.add(entry.getKey());
                }
            }
            for (View view : rows) {
                // A detached view has no ViewGroup parent and is skipped.
                if (view.getParent() instanceof ViewGroup) {
                    adapter.getView(position, view, (ViewGroup) view.getParent());
                }
            }
        } finally {
            // Cleared in finally so an exception from getView does not block every later refresh.
            refreshing = false;
        }
    }
}
