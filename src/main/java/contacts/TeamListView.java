package contacts;

import app.mvp.Presenter;

import java.util.List;

import app.model2.User;

/**
 * Despite its name, this extends Presenter. Its view type is BinderListView, and it takes no model
 * (Void).
 */
public interface TeamListView extends Presenter<BinderListView, Void> {

    void setActionsEnabled(boolean enabled);
    void showLoading(boolean isLoading);
    void showMessage(String message, boolean refresh);
    void setRefreshing(final boolean refreshing);
    void showTeamDetails(final ContactType team, boolean isTeamTypeEditable, boolean isNotifiable);
    void setEmptyState(boolean emptyState);
    void showTags(final List<String> tags);
    <T extends User> void showBinders(List<T> teams);
    void showTeamHeader(String tmpName, boolean isEditable, boolean isShared, ContactType team, boolean offlineAccessEnable);
    void showError();
    void setToolbarState(boolean canEdit, boolean isAdmin, boolean showGroupOption);
    void setProgressVisible(boolean visible);
}
