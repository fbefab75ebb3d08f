package app.qrscanner.api;

/**
 * The QR scanner feature: the class its on-demand module (app.scanner.QrScannerModule) is found
 * under in modules.ModuleInstaller.
 */
public interface QrScannerFeature {
}
