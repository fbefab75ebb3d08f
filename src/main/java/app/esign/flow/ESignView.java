package app.esign.flow;

import app.actionobject.FlowDetailsView;

import app.model2.Binder2;

public interface ESignView extends FlowDetailsView {
    void showSignatureObject(Binder2 signatureFile);
    void refreshSignatureFile();
    void onSignatureFileChanged(Binder2 signatureFile);

    /**
     * E-Sign document has not been found.
     */
    void onSignatureItemNotFound();

    void showErrorMessage();

    void showAlreadySigned();

    /**
     * Gets the server error code and the file whose completion failed.
     */
    void showSignError(int errorCode, Binder2 binder2);

    /** Opens the signer picker to reassign the file's signing (the result comes back to the view). */
    void launchSigningActivity();
}
