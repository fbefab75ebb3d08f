/*
 * Presenter contract for the decline screen, taking the binder object and the sign file being
 * declined.
 */
package app.decline;

import app.model2.Binder2;
import app.mvp.Presenter;

import com.belrazo.binder.ui.vo.BinderObjectVO;

public interface DeclinePresenter extends Presenter<DeclineView, BinderObjectVO> {
    void bindObject(BinderObjectVO object);

    void setSignFile(Binder2 signFile);
}
