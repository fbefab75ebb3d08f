/*
 * Empty final class in the constants package that declares no members.
 */
package app.constants;

public final class FeedConstants {
}
