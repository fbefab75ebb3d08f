/*
 * Per-feature checks: whether a user is allowed, a feature's name, and whether it is enabled.
 */
package meet.service;

public interface AccessChecker {
    boolean isAllowed(String userId, String feature);

    String resolveName(String feature);

    boolean isEnabled(String feature);
}
