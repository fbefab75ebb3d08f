/*
 * Unchecked exception that carries any Throwable as its cause and adds nothing else.
 */
package app.http;

public final class WrappedException extends RuntimeException {
    public WrappedException(Throwable cause) {
        super(cause);
    }
}
