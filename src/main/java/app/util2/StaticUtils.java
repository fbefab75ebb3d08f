/*
 * Declares a final class with no members, so nothing here runs.
 */
package app.util2;

public final class StaticUtils {
}
