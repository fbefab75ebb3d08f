package app.interactor;

import app.model2.BaseObject;

/**
 * Interface to handle the retrieving of the branding logos and values
 */
public interface BrandingInteractor {

    /**
     * Reset the interactor state.
     */
    void reset();

    /**
     * Request server to download the white powered-by logo
     *
     * @param callback Callback to notify result
     */
    void downloadPoweredByLogo(BaseObject.Callback callback);

    /**
     * Get the int value for specific key specified in branding
     *
     * @param key          String key to retrieve value
     * @param defaultValue Default int value you will get if not found by key
     * @return The int value for the given key
     */
    int getBrandingInt(String key, int defaultValue);

    /**
     * Request server to download the white square logo
     *
     * @param callback Callback to notify result
     */
    void downloadMainSquareWhiteLogo(BaseObject.Callback callback);

    /**
     * Get the branding image for binder cover
     *
     * @return Image path
     */
    String getBinderCoverPath();

    /**
     * Get downloaded white square logo.
     *
     * @return Image path
     */
    String getMainWhiteSquareLogoPath();

    /**
     * Get downloaded white rectangle logo.
     *
     * @return Image path
     */
    String getMainWhiteRectangleLogoPath();

    /**
     * Whether to hide the vendor logo
     *
     * @return true to hide the logo, false otherwise
     */
    boolean isVendorLogoHidden();

    /**
     * Request server to download the white rectangle logo
     *
     * @param callback Callback to notify result
     */
    void downloadMainWhiteRectangleLogo(BaseObject.Callback callback);

    /**
     * Request server to download the color square logo.
     *
     * @param callback Callback to notify result
     */
    void downloadMainColorSquareLogo(BaseObject.Callback callback);

    /**
     * Get downloaded default project head image path
     *
     * @return Image path
     */
    String getDefaultProjectHeadImagePath();

    /**
     * Get branding record video water mark path
     *
     * @return Image path
     */
    String getRecordWaterMarkPath();

    /**
     * Get the String value for specific key specified in branding
     *
     * @param key          String key to retrieve value
     * @param defaultValue Default String value you will get if not found by key
     * @return The String value for the given key
     */
    String getBrandingString(String key, String defaultValue);

    /**
     * Request server to download default project head image
     *
     * @param callback Callback to notify result
     */
    void downloadDefaultProjectHeadImage(BaseObject.Callback callback);

    /**
     * Get downloaded white powered-by logo
     *
     * @return Image path
     */
    String getPoweredByLogoPath();

    /**
     * Get downloaded color square logo
     *
     * @return Image path
     */
    String getMainColorSquareLogoPath();

    /**
     * Request server to download the color rectangle logo
     *
     * @param callback Callback to notify result
     */
    void downloadMainColorRectangleLogo(BaseObject.Callback callback);

    default boolean isLogoHidden() {
        return isVendorLogoHidden();
    }
}
