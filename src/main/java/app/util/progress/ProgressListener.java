/*
 * Callback that receives progress updates as an int value.
 */
package app.util.progress;

public interface ProgressListener {

    void onProgress(int progress);
}
