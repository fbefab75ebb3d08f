package wrapper;

/**
 * The privileges a board grants to one member role (owner, editor, viewer), as the bit mask the
 * board settings hold ("board_owner_privileges", ...). PagerPresenter keeps one per role.
 */
public class ChatWrapper {
    private final long privileges;

    public ChatWrapper(long privileges) {
        this.privileges = privileges;
    }

    public long getPrivileges() {
        return privileges;
    }
}
