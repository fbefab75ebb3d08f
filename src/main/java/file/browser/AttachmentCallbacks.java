package file.browser;

/**
 * A presenter that opens and shares the files of a chat for the file screens (FileOpener and the
 * session cache hold it while a file is open).
 */
public interface AttachmentCallbacks {
}
