/*
 * Final class with no members; it declares nothing and holds no state.
 */
package misc;

public final class Placeholder {
}
