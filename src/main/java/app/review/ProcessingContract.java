/*
 * Presenter contract for the processing screen: refresh its counts or cancel processing.
 */
package app.review;

import app.mvp.Presenter;

public interface ProcessingContract extends Presenter<ProcessingView2, Void> {

    void refreshProcessingInfo();

    void cancelProcessing();
}
