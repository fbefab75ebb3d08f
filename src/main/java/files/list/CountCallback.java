/*
 * Callback interface through which a count is reported as one int.
 */
package files.list;

public interface CountCallback {
    void onCount(int count);
}
