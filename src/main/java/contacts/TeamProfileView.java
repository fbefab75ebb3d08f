/*
 * Subclass of the SDK user profile presenter adding no members.
 */
package contacts;

import com.belrazo.mepsdk.profile.UserProfileContract;

public class TeamProfileView extends UserProfileContract.UserProfilePresenter {
}
