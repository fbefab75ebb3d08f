/*
 * Declares no members; being final, it cannot be subclassed.
 */
package net.jalvovia;

public final class NetworkUtils {
}
