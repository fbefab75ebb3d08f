package meetfloat;

import app.mvp.Presenter;

/**
 * The floating meeting window's presenter (initialize, attachView, detachView, cleanup).
 */
public interface FloatPresenter extends Presenter<ChatWrapper, Void> {
}
