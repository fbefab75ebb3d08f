package app.scanner;

import android.graphics.Bitmap;

import moduleapi.Module;

/**
 * The QR code module (on demand): draws the QR code of a link (the dashboard shows the user's
 * profile link this way) and scans one (the client profile page).
 */
public interface QrScannerModule extends Module {

    /** The QR code of the text as a square bitmap of that many pixels. */
    Bitmap generateQrCode(String text, int sizePx);

    /** Opens the scanner; the scanned text comes back to the fragment's onActivityResult with that request code. */
    void start(androidx.fragment.app.Fragment fragment, int requestCode);
}
