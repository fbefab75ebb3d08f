package invite;

/**
 * Holds the invite screen while it is attached. The selection itself is handed back by the
 * screen's member list (SearchResultHandler), so nothing is loaded here.
 */
public class InvitePresenterImpl implements InvitePresenter {

    private InviteView view;

    @Override
    public void attachView(InviteView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
    }
}
