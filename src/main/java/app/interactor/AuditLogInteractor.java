package app.interactor;

/**
 * Define service interface to control the audit log
 * <p>
 */
public interface AuditLogInteractor {


    /**
     * Does nothing when no audit log subscription is active.
     */
    void cleanup();
}
