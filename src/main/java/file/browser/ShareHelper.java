package file.browser;

import java.util.List;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import app.mvp.BaseView;

/**
 * Shares pages of a board into the running meeting.
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    /**
     * Presents the pages in the meeting: the first page's file when uploadFile (its file is the
     * board's), else the url. The progress view shows while it runs; errors go to the error view.
     */
    public static void uploadAndShare(String url, List<BinderPage> items, boolean uploadFile, Board board,
                                      final BaseView progressView, final BaseView errorView) {
        if (progressView != null) {
            progressView.showProgress();
        }
        MeetCallback<Void> done = new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (progressView != null) {
                    progressView.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (progressView != null) {
                    progressView.hideProgress();
                }
                if (errorView != null) {
                    errorView.showError(error.getErrorCode(), error.getMessage());
                }
            }
        };
        Document2 file = uploadFile && items != null && !items.isEmpty() ? items.get(0).getFile() : null;
        if (file != null) {
            MeetManager.getInstance().shareDocument(file, done);
        } else {
            MeetManager.getInstance().shareUrl(url, board != null ? board.getName() : null, done);
        }
    }
}
