package app.interactor;

/**
 * The join status of a meeting of another account (named by its domain or account id). The client
 * keeps one session, so the status comes through it as for the current account.
 */
public class DomainMeetSession extends MeetStatusInteractorImpl {
    private final String account;

    public DomainMeetSession(String account) {
        this.account = account;
    }

    @Override
    public String toString() {
        return "DomainMeetSession{account=" + account + "}";
    }
}
