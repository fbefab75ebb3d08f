package features;

import app.workspace.MepCoreManager;

/** Display settings of the user's org: hide the profile icon on the dashboard ("hide_profile_icon"). */
public final class FeatureSettings {
    private static final FeatureSettings INSTANCE = new FeatureSettings();

    public static FeatureSettings getInstance() {
        return INSTANCE;
    }

    public boolean isProfileIconHidden() {
        return MepCoreManager.getInstance().getGroupManager().getGroup().getBoolean("hide_profile_icon");
    }
}
