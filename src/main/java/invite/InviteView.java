package invite;

import app.mvp.Presenter;

/**
 * Presenter over an InviteSelectionView that also reports loading state and error messages.
 */
public interface InviteView extends Presenter<InviteSelectionView, Void> {

    void setLoading(boolean inProgress);

    void showError(String errMsg);

    /** Shows the items whose name contains the query; one with nothing to search leaves it. */
    default void search(String query) {
    }
}
