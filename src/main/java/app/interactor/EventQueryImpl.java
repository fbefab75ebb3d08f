package app.interactor;

/**
 * EventQuery for the members screen. Presence itself reaches the screen through the presence
 * manager's listener, so this service holds nothing that needs freeing.
 */
public class EventQueryImpl implements EventQuery {

    @Override
    public void release() {
    }
}
