/*
 * Callbacks for showing a signature or reporting its file changed.
 */
package app.decline;

import app.mvp.BaseView;

public interface SignatureView extends BaseView {

    void showFileChanged();
    void showSignature();

}
