/*
 * Names view id resources from this package's generated R: containers, the email input and its
 * layout, the phone number view, toolbar parts and menu items for done, duplicate, invite and
 * search.
 */
package sdk;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class ViewIds {
    public static final int contactsContainer = R.id.contactsContainer;
    public static final int emailEdit = R.id.emailEdit;
    public static final int emailInputLayout = R.id.emailInputLayout;
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int menuItemDone = R.id.menuItemDone;
    public static final int menuItemDuplicate = R.id.menuItemDuplicate;
    public static final int menuItemInvite = R.id.menuItemInvite;
    public static final int menuItemSearch = R.id.menuItemSearch;
    public static final int phoneNumberView = R.id.phoneNumberView;
    public static final int rootLayout = R.id.rootLayout;
    /**
     * This is the toolbar id from this package's R, not the field of the same name in res.ViewIds.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbarTitle;

    private ViewIds() {
    }
}
