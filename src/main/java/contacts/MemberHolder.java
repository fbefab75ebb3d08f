package contacts;

/**
 * A contact picked in a member chooser: the user (UserObject) or team (UserTeam) it stands for.
 * MembersCountViewModel reads it as a user, the selection check of SelectUserActivity as an item.
 */
public class MemberHolder<T> {

    private final T item;

    public MemberHolder(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    public T getUser() {
        return item;
    }
}
