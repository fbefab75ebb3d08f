package app.interactor;

import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

import app.base.StringHelper;
import core.AppContext;
import app.callbacks.InitialsCallback;
import app.client.SdkClient;
import app.model2.BaseObject;
import app.protocol.Request;

/**
 * The Interactor implementation to handle the retrieving of the branding logos and values
 */
public class BrandingInteractorImpl implements BrandingInteractor {
    private static final String tag = "BrandingInteractorImpl";
    private final SdkClient apiClient;
    private JSONObject brandingJson;

    public BrandingInteractorImpl() {
        super();
        apiClient = AppContext.getSdkClient();
    }

    /**
     * Every lookup here uses the profile interactor's getOrgId() value as the org id. It is
     * null when no profile interactor exists.
     */
    private String getOrgId() {
        MyProfileInteractor miInteractor = MyProfileInteractorImpl.getInstance();
        if (miInteractor != null) {
            return miInteractor.getOrgId();
        }
        return null;
    }

    /**
     * Without a client this returns a new empty object on each call and caches nothing. Otherwise
     * the profile JSON is cached on first use until reset. It can still be null when no profile
     * interactor exists, which is why callers check for null.
     */
    private JSONObject getBrandingJson() {
        if (apiClient == null) {
            return new JSONObject();
        }

        if (brandingJson == null) {
            MyProfileInteractor miInteractor = MyProfileInteractorImpl.getInstance();
            if (miInteractor != null)
                brandingJson = miInteractor.toJson();
        }
        return brandingJson;
    }

    /**
     * Reset the interactor state.
     */
    @Override
    public void reset() {
        // The next branding read reloads the JSON from the profile interactor.
        brandingJson = null;
    }

    /**
     * Request server to download the white powered-by logo
     *
     * @param callback Callback to notify result
     */
    @Override
    public void downloadPoweredByLogo(final BaseObject.Callback callback) {
        downloadLogo("branding_white_powerby_logo_path", callback);
    }

    /**
     * Get the int value for specific key specified in branding
     *
     * @param key          String key to retrieve value
     * @param defaultValue Default int value you will get if not found by key
     * @return The int value for the given key
     */
    @Override
    public int getBrandingInt(String key, int defaultValue) {
        int res = defaultValue;
        JSONObject json = getBrandingJson();
        if (json != null)
            res = json.optInt(key, defaultValue);
        return res;
    }

    /**
     * Request server to download the white square logo
     *
     * @param callback Callback to notify result
     */
    @Override
    public void downloadMainSquareWhiteLogo(final BaseObject.Callback callback) {
        downloadLogo("branding_main_white_square_logo_path", callback);
    }

    /**
     * Get the branding image for binder cover
     *
     * @return Image path
     */
    @Override
    public String getBinderCoverPath() {
        // Reads only the stored path and starts no download. The org id is passed as it is,
        // without an empty check.
        return apiClient.getProperty(getOrgId(), "", "branding_binder_cover_path");
    }

    /**
     * Get downloaded white square logo.
     *
     * @return Image path
     */
    @Override
    public String getMainWhiteSquareLogoPath() {
        return getLogoPath("branding_main_white_square_logo_path");
    }

    /**
     * Get downloaded white rectangle logo.
     *
     * @return Image path
     */
    @Override
    public String getMainWhiteRectangleLogoPath() {
        return getLogoPath("branding_main_white_rectangle_logo_path");
    }

    /**
     * Whether to hide the vendor logo
     *
     * @return true to hide the logo, false otherwise
     */
    @Override
    public boolean isVendorLogoHidden() {
        String orgId = getOrgId();
        if (!StringHelper.isEmpty(orgId)) {
            // The flag is read as a client credential for the org. An empty org id always gives
            // false.
            return apiClient.getBooleanProperty(orgId, "", "org_is_hide_belrazo_logo");
        }
        return false;
    }

    /**
     * Request server to download the white rectangle logo
     *
     * @param callback Callback to notify result
     */
    @Override
    public void downloadMainWhiteRectangleLogo(final BaseObject.Callback callback) {
        downloadLogo("branding_main_white_rectangle_logo_path", callback);
    }

    /**
     * Request server to download the color square logo.
     *
     * @param callback Callback to notify result
     */
    @Override
    public void downloadMainColorSquareLogo(final BaseObject.Callback callback) {
        downloadLogo("branding_main_color_square_logo_path", callback);
    }

    /**
     * Get downloaded default project head image path
     *
     * @return Image path
     */
    @Override
    public String getDefaultProjectHeadImagePath() {
        return getLogoPath("branding_default_project_head_img_path");
    }

    /**
     * Get branding record video water mark path
     *
     * @return Image path
     */
    @Override
    public String getRecordWaterMarkPath() {
        return apiClient.getProperty(getOrgId(), "", "branding_record_water_mark_path");
    }

    /**
     * Get the String value for specific key specified in branding
     *
     * @param key          String key to retrieve value
     * @param defaultValue Default String value you will get if not found by key
     * @return The String value for the given key
     */
    @Override
    public String getBrandingString(String key, String defaultValue) {
        String res = defaultValue;
        JSONObject json = getBrandingJson();
        if (json != null)
            res = json.optString(key, defaultValue);
        return res;
    }

    /**
     * Request server to download default project head image
     *
     * @param callback Callback to notify result
     */
    @Override
    public void downloadDefaultProjectHeadImage(final BaseObject.Callback callback) {
        downloadLogo("branding_default_project_head_img_path", callback);
    }

    /**
     * Get downloaded white powered-by logo
     *
     * @return Image path
     */
    @Override
    public String getPoweredByLogoPath() {
        return getLogoPath("branding_white_powerby_logo_path");
    }

    /**
     * Get downloaded color square logo
     *
     * @return Image path
     */
    @Override
    public String getMainColorSquareLogoPath() {
        return getLogoPath("branding_main_color_square_logo_path");
    }

    /**
     * Request server to download the color rectangle logo
     *
     * @param callback Callback to notify result
     */
    @Override
    public void downloadMainColorRectangleLogo(final BaseObject.Callback callback) {
        downloadLogo("branding_main_color_rectangle_logo_path", callback);
    }

    /**
     * Helper method to download logo
     *
     * @param logoId   Name of the logo to download
     * @param callback Callback to notify the result
     */
    public void downloadLogo(final String logoId, final BaseObject.Callback callback) {
        String orgId = getOrgId();
        String reqId = UUID.randomUUID().toString();
        // logoId is both the property requested from the server and the key getLogoPath reads, so
        // each downloadX pairs with its getX through that string. Each call gets a new request id.
        if (!StringHelper.isEmpty(orgId)) {
            retrieveProperty(logoId, reqId, orgId, new InitialsCallback(logoId, callback));
        } else if (callback != null) {
            Log.w(tag, "downloadMainLogo: org id is empty!!");
            callback.onError("", -1, "");
        }
    }

    /**
     * Returns null when the org id is empty; otherwise it returns the client's stored value for
     * logoId.
     */
    public String getLogoPath(String logoId) {
        String path = null;
        String orgId = getOrgId();
        if (!StringHelper.isEmpty(orgId)) {
            path = apiClient.getProperty(orgId, "", logoId);
        }
        return path;
    }

    /**
     * Helper method to retrieve default property
     *
     * @param reqId    Unique request Id
     * @param callback Callback for the result
     * @param property String key to retrieve the path
     * @param orgid    orgId
     */
    protected void retrieveProperty(final String property, final String reqId, final String orgid, SdkClient.ErrorCallback
            callback) {
        // Without a client nothing is sent and the callback is never called.
        if (apiClient == null) return;

        Request req = new Request("RETRIEVE_PROPERTY");
        req.setRequestId(reqId);
        req.setObjectId(orgid);
        // The request always names exactly one property.
        req.addArg("properties", Arrays.asList(property));
        // Callback delivery is requested only when there is a callback to receive it.
        if (callback != null)
            req.setNeedCallback(true);
        apiClient.sendRequest(req, callback);
    }
}
