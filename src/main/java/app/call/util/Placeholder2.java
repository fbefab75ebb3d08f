/*
 * Declares an empty final class with no members or behavior.
 */
package app.call.util;

public final class Placeholder2 {
}
