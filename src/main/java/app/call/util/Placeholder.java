/*
 * Declares an empty final class with no fields or methods.
 */
package app.call.util;

public final class Placeholder {
}
