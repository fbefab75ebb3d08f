package clientgroup;

import android.os.Bundle;

import com.belrazo.mepsdk.profile.InternalProfileDetailFragment;

/**
 * An internal user's account settings (ProfileDetailsActivity, settings for a non-client user): the
 * internal profile details opened from the account, i.e. with from_account set.
 */
public class InternalAccountSettingsFragment extends InternalProfileDetailFragment {

    public InternalAccountSettingsFragment() {
        Bundle args = new Bundle();
        args.putBoolean("from_account", true);
        setArguments(args);
    }
}
