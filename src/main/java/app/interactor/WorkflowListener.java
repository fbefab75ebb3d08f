package app.interactor;

/**
 * Told when a flow's roles (its variables) change.
 */
public interface WorkflowListener {
    void onRolesChanged();
}
