package attachment;

import app.model2.Binder2;
import app.mvp.BaseView;

/**
 * The signer-selection screen as its presenter sees it. The presenter's own names for the calls
 * (onSigningFailed, onSignersAssigned, onSignatureFileChanged) reach the screen's.
 */
public interface SelectSignersView extends BaseView {

    /** Assigning the signers failed; true when a network or quota error was the cause. */
    void showSubmitError(boolean isNetworkError);

    void close();

    /** The sign file now has its signers. */
    void onSignatureFileSelected(Binder2 file);

    default void onSigningFailed(boolean isNetworkError) {
        showSubmitError(isNetworkError);
    }

    default void onSignersAssigned(Binder2 file) {
        onSignatureFileSelected(file);
    }

    /** The sign file was opened elsewhere: this screen is done. */
    default void onSignatureFileChanged() {
        close();
    }
}
