package app.mvp;

/**
 * What every presenter may ask of its view. BaseFragment and BaseActivity show these on screen;
 * a view that is neither overrides what it shows.
 */
public interface BaseView {

    default void showProgress() {
    }

    default void hideProgress() {
    }

    default void showLoading() {
        showProgress();
    }

    default void hideLoading() {
        hideProgress();
    }

    default void showProgressDialog() {
        showProgress();
    }

    default void hideProgressDialog() {
        hideProgress();
    }

    default void dismissProgress() {
        hideProgress();
    }

    default void showError(int errorCode, String message) {
    }

    default void showError(String message) {
        showError(0, message);
    }
}
