/*
 * Single callback, onToggle, receives the new flag state as a boolean.
 */
package binder.filepreview;

public interface FlagListener {
    void onToggle(boolean hasFlag);
}
