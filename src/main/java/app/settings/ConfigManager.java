/*
 * Exposes organization branding settings and per-user feature switches through one lazily created,
 * process-wide instance. Most getters read integer or string entries from a BrandingInteractor
 * created in the constructor. They turn integer flags into booleans by treating only 0 as off,
 * while a few read the group's user config from MepCoreManager instead. The add/remove observer
 * methods each hand a callback to one of the store's logo or image download calls. Callers reach
 * everything through getInstance, and the static updateWatermark goes through it too.
 */
package app.settings;

import android.text.TextUtils;

import feature.FeatureToggles;
import app.interactor.BrandingInteractor;
import app.interactor.BrandingInteractorImpl;
import app.model2.BaseObject;
import app.res.FeatureFlags;
import app.workspace.MepCoreManager;

public class ConfigManager {
    /**
     * Volatile so that a thread seeing a non-null value in getInstance's unlocked check also sees
     * the fully constructed object.
     */
    private static volatile ConfigManager instance;
    private BrandingInteractor configStore;

    private ConfigManager() {
        this.configStore = new BrandingInteractorImpl();
    }

    public static void updateWatermark() {
        // Reads the record watermark path only when the note watermark flag is on and the image
        // entry is non-empty.
        if (getInstance().isWatermarkEnabled() && getInstance().hasWatermarkImage()) {
            getInstance().getServerUrl();
        }
    }

    public static ConfigManager getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance is built, and
        // the inner check stops two racing threads from both constructing one.
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    /** The current org's settings. */
    public app.model2.Group2 getOrgConfig() {
        return MepCoreManager.getInstance().getGroupManager().getGroup();
    }

    public boolean isLocked() {
        // The HIDE_LOGO feature toggle forces true whatever the branding store says.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.HIDE_LOGO)) {
            return true;
        }
        return configStore.isLogoHidden();
    }

    public void clear() {
        if (configStore != null) {
            configStore.reset();
        }
    }

    public boolean isAutoJoinAudioDisabled() {
        boolean ret = true;
        // The default of 1 means a missing entry reads as disabled; only a stored 0 returns false.
        if (configStore.getBrandingInt("Disable_Auto_Join_Meet_Audio", 1) == 0) {
            ret = false;
        }
        return ret;
    }

    public void addObserver(BaseObject.Callback observer) {
        // Forwards the callback to the main-color rectangle logo download; each add/remove method
        // below likewise maps to exactly one logo or image download.
        configStore.downloadMainColorRectangleLogo(observer);
    }

    public void removeObserver(BaseObject.Callback observer) {
        configStore.downloadDefaultProjectHeadImage(observer);
    }

    public void addCallback(BaseObject.Callback observer) {
        configStore.downloadMainColorSquareLogo(observer);
    }

    public void removeCallback(BaseObject.Callback callback) {
        configStore.downloadPoweredByLogo(callback);
    }

    public void addListener(BaseObject.Callback callback) {
        configStore.downloadMainWhiteRectangleLogo(callback);
    }

    public void removeListener(BaseObject.Callback callback) {
        configStore.downloadMainSquareWhiteLogo(callback);
    }

    public String getServerUrl() {
        return configStore.getRecordWaterMarkPath();
    }

    public String getAppUrl() {
        return configStore.getBinderCoverPath();
    }

    public String getSupportUrl() {
        return configStore.getDefaultProjectHeadImagePath();
    }

    public String getDownloadLink() {
        return configStore.getBrandingString("OrgConfig_DownloadLink_Android", null);
    }

    public String getOrgUrl() {
        return configStore.getMainColorSquareLogoPath();
    }

    public String getOrgName() {
        return configStore.getPoweredByLogoPath();
    }

    public String getLogoUrl() {
        return configStore.getMainWhiteRectangleLogoPath();
    }

    public String getPrivacyUrl() {
        return configStore.getMainWhiteSquareLogoPath();
    }

    public boolean isWatermarkEnabled() {
        boolean ret = true;
        // The default here is 0, so unlike the other flags a missing entry means off; for example,
        // a stored 2 gives true, and 0 or no entry gives false.
        if (configStore.getBrandingInt("Show_Note_Watermark", 0) == 0) {
            ret = false;
        }
        return ret;
    }

    public boolean hasWatermarkImage() {
        String image = configStore.getBrandingString("Note_Watermark_Image", null);
        boolean ret = false;
        // TextUtils.isEmpty covers both null (no entry) and the empty string.
        if (!TextUtils.isEmpty(image)) {
            ret = true;
        }
        return ret;
    }

    /** The org brands notes with its own watermark picture. */
    public boolean hasCustomWatermark() {
        return hasWatermarkImage();
    }

    /** The org's watermark picture ("Note_Watermark_Image"), null when it has none. */
    public String getWatermarkPath() {
        return configStore.getBrandingString("Note_Watermark_Image", null);
    }

    public boolean isTelephonyEnabled() {
        boolean ret = true;
        if (configStore.getBrandingInt("Enable_Meet_Telephony", 1) == 0) {
            ret = false;
        }
        return ret;
    }

    public boolean isMeetingFeatureEnabled() {
        // Read from the group manager's user config, not from the branding store.
        return MepCoreManager.getInstance().getGroupManager().getUserConfig().isMeetEnabled();
    }

    public boolean isMeetAudioVisible() {
        boolean ret = true;
        if (configStore.getBrandingInt("Show_Meet_Audio", 1) == 0) {
            ret = false;
        }
        return ret;
    }

    public boolean isPresenceIndicatorShown() {
        boolean ret = true;
        if (configStore.getBrandingInt("Show_Presence_Indicator", 1) == 0) {
            ret = false;
        }
        return ret;
    }

    public boolean isCalendarEnabled() {
        return MepCoreManager.getInstance().getGroupManager().getUserConfig().isCalendarEnabled();
    }

    public boolean isShareVisible() {
        boolean ret = true;
        if (configStore.getBrandingInt("Show_Share", 1) == 0) {
            ret = false;
        }
        return ret;
    }
}
