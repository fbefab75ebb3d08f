package meetstate;

import androidx.databinding.ObservableField;

import app.settings.ConfigManager;

/** The meet state the screens observe, and how a meet is joined. */
public final class FeatureFlags {

    /** True while the user waits in a meet's waiting room. */
    public static final ObservableField<Boolean> meetWaiting = new ObservableField<>(Boolean.FALSE);
    /** True while meets can be started or joined. */
    public static final ObservableField<Boolean> meetEnabled = new ObservableField<>(Boolean.TRUE);

    private FeatureFlags() {
    }

    /** A meet is joined with audio muted when the branding turns off auto-joining audio. */
    public static boolean isJoinMuted() {
        return ConfigManager.getInstance().isAutoJoinAudioDisabled();
    }
}
