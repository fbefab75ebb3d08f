package loading;

/**
 * Stand-in for the PDF library's password check (part of the PDF renderer, which is not available
 * here): whether a password opens a PDF file.
 */
public interface ParcelWrapper {

    /** 0 when the password opens the file at path, otherwise an error code. */
    int checkPassword(String path, String password);

    /** Lets go of the file last checked. */
    void close();
}
