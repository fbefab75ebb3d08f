package clientgroup;

import java.util.List;

import app.interactor.PresenceInteractor;
import app.model2.ChatConfig;
import app.model2.UserTeam;

/** The internal profile details screen, as InternalProfileDetailPresenter feeds it. */
public interface ProfileView {

    void onProfileLoaded(ChatConfig config);

    void onStatusProfileChanged(PresenceInteractor.PresenceData data, ChatConfig config);

    void showTeams(List<UserTeam> userTeams);
}
