/*
 * Carries a checked IOException as the cause of an unchecked exception; getIoException returns it
 * cast back.
 */
package app.http;

import java.io.IOException;

public class IoRuntimeException extends RuntimeException {
    public IoRuntimeException(IOException cause) {
        super(cause);
    }

    public IOException getIoException() {
        return (IOException) getCause();
    }
}
