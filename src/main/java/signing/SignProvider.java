package signing;

/** Told when the user confirms signing in the page viewer. */
public interface SignProvider {
    void onSignConfirmed();
}
