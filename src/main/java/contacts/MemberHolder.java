package contacts;

import app.model2.BaseObject;
import app.model2.User;
import app.model2.UserTeam;
import app.util2.DisplayNameUtils;

/**
 * One row of a member chooser: the user (UserObject) or team (UserTeam) it stands for, whether it
 * is checked and can be checked, and its name for sorting and search. A holder without an item is
 * an action row (add team, create team). MembersCountViewModel reads it as a user, the selection
 * check of SelectUserActivity as an item.
 */
public class MemberHolder<T extends BaseObject> {

    private final T item;
    private boolean checked;
    private boolean enabled = true;
    private boolean newlyInvited;
    /** The name taken once while a sort runs, so comparisons don't rebuild it. */
    private String sortName;

    public MemberHolder() {
        this(null);
    }

    public MemberHolder(T item) {
        this.item = item;
    }

    public static <T extends BaseObject> MemberHolder<T> of(T item) {
        return new MemberHolder<>(item);
    }

    public T getItem() {
        return item;
    }

    public T getUser() {
        return item;
    }

    public T getData() {
        return item;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Same as isChecked: the row is in the selection. */
    public boolean isSelected() {
        return checked;
    }

    /** Whether the row can be checked or unchecked (isEnabled). */
    public boolean isEnabled() {
        return enabled;
    }

    public void setSelectable(boolean selectable) {
        this.enabled = selectable;
    }

    /** A removed row can be put back only while it can be selected. */
    public boolean isRestorable() {
        return enabled;
    }

    /** Invited from this chooser (e.g. by email) rather than picked from the list. */
    public void setNewlyInvited(boolean newlyInvited) {
        this.newlyInvited = newlyInvited;
    }

    public boolean isNewlyInvited() {
        return newlyInvited;
    }

    /** While sorting, the name is computed once and kept; after it, it is read afresh. */
    public void setSorting(boolean sorting) {
        sortName = sorting ? readName() : null;
    }

    /** The user's display name or the team's name; empty for an action row. */
    public String getName() {
        return sortName != null ? sortName : readName();
    }

    private String readName() {
        if (item instanceof User) {
            return DisplayNameUtils.getDisplayName((User) item);
        }
        if (item instanceof UserTeam) {
            String name = ((UserTeam) item).getName();
            return name != null ? name : "";
        }
        return "";
    }

    /** Two rows are equal when they stand for the same user or team (action rows: the same row). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MemberHolder) || item == null) {
            return false;
        }
        return item.equals(((MemberHolder<?>) o).item);
    }

    @Override
    public int hashCode() {
        return item != null ? item.hashCode() : System.identityHashCode(this);
    }
}
