/*
 * Combines three independent flags into one show decision that is true only when visible, not
 * dismissed and allowed. It starts hidden, undismissed and allowed, so setVisible(true) alone
 * makes shouldShow return true.
 */
package app.call.util;

public final class FlagGate {
    private boolean visible = false;
    private boolean dismissed = false;
    private boolean allowed = true;

    public boolean shouldShow() {
        return visible && !dismissed && allowed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }
}
