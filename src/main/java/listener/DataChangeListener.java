/*
 * Callback interface with a single no-argument notification that list data has changed.
 */
package listener;

/**
 * Told when the data behind a list has changed.
 */
public interface DataChangeListener {
    void onDataChanged();
}
