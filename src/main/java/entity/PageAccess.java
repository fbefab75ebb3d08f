package entity;

/** What the viewer's user may do on the open page (the page controller's answer). */
public class PageAccess {
    private final boolean signAllowed;

    public PageAccess(boolean signAllowed) {
        this.signAllowed = signAllowed;
    }

    public boolean isSignAllowed() {
        return signAllowed;
    }
}
