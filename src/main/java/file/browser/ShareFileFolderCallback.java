package file.browser;

/**
 * Hears how sharing a file or folder ended when it failed.
 */
public interface ShareFileFolderCallback {
    void onShareError(int errorCode, String msg);
}
