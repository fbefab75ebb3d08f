/*
 * A final class that declares no members or constants at all.
 */
package binder.filepreview;

public final class PreviewConstants {
}
