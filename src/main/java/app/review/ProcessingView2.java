/*
 * View contract that receives total, done and pending counts for display.
 */
package app.review;

import app.mvp.BaseView;

public interface ProcessingView2 extends BaseView {

    void showProcessingInfo(int total, int done, int pending);
}
