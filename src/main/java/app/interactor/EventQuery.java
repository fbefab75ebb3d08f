package app.interactor;

/**
 * The members screen's presence service: it lives as long as the screen's presenter, which
 * releases it when it is destroyed.
 */
public interface EventQuery {

    void release();
}
