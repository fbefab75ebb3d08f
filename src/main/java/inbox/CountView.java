package inbox;

/**
 * Told how many inbox entries InboxEntryPresenter holds (MyProfilePresenter shows it as the
 * updates count). The presenter calls setCount; implementers override onInboxCount.
 */
public interface CountView {

    void onInboxCount(int count);

    default void setCount(int count) {
        onInboxCount(count);
    }
}
