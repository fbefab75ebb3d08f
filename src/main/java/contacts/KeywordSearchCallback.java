/*
 * Handles the first page of a keyword search started by the presenter's fetchContacts. A result is
 * applied only while the presenter is still in search mode and its current keyword and contact
 * type equal those captured when this callback was built; otherwise the loading indicator is
 * hidden. For external searches the user's organization may be added and the list sorted. Unless
 * useDirect is set, teams whose contact name contains the keyword are appended before
 * applySearchResult replaces the list and stores the paging state.
 */
package contacts;

import app.util.StringUtils;

import android.text.TextUtils;

import app.util2.DisplayNameUtils;

import com.belrazo.util.Log;

import java.util.List;

import app.mvp.BaseView;

import app.model2.GroupMember;
import app.model2.User;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

class KeywordSearchCallback extends KeywordCallback {

    final BaseContactPresenter presenter;
    /**
     * type, from the superclass, is the presenter's type at creation and is used for the staleness
     * check; requestedType decides whether the organization is handled.
     */
    final ContactType requestedType;
    final String requestedKeyword;
    final boolean useDirect;
    final boolean includeTeams;

    KeywordSearchCallback(BaseContactPresenter presenter,
                          String keyword,
                          ContactType type,
                          ContactType requestedType,
                          String requestedKeyword,
                          boolean useDirect, boolean includeTeams) {
        super(keyword, type);
        this.presenter = presenter;
        this.requestedType = requestedType;
        this.requestedKeyword = requestedKeyword;
        this.useDirect = useDirect;
        this.includeTeams = includeTeams;
    }

    @Override
    public void onError(int errCode, String errMsg) {
        if (presenter.view != null) {
            presenter.view.showErrorCode(errCode, errMsg);
        }
    }

    @Override
    public void onResult(List<User> contacts, boolean hasNext, long nextSequence) {
        if (presenter.searchMode) {
            if (TextUtils.equals(presenter.keyword, keyword) && presenter.contactType == type) {
                // The organization is added only while external contacts are included, it is a
                // group and it matches the keyword. The list is sorted whenever it is a group,
                // even if it was not added.
                if (requestedType == ContactType.EXTERNAL) {
                    User org = MyProfileInteractorImpl.getInstance().getOrganization();
                    if (presenter.includeExternal) {
                        if (org.isGroup() && BaseContactPresenter.matchesKeyword(requestedKeyword, org)) {
                            contacts.add(org);
                        }
                    }
                    if (org.isGroup()) {
                        contacts = BaseContactPresenter.sortByName(contacts);
                    }
                }
                final List<User> result = contacts;
                // useDirect comes from skipGroupFetch and skips team loading.
                if (useDirect) {
                    presenter.applySearchResult(result, nextSequence, hasNext, requestedKeyword, includeTeams);
                } else {
                    // Matching teams are appended after the sorted contacts without being sorted,
                    // so result must be mutable. If team loading fails, the contacts are still
                    // applied on their own.
                    MyProfileInteractorImpl.getInstance().loadTeams(new ResultCallback<List<GroupMember>>() {
                        @Override
                        public void onSuccess(List<GroupMember> groupMembers) {
                            for (GroupMember member : groupMembers) {
                                if (StringUtils.containsIgnoreCase(DisplayNameUtils.getContactName(member), requestedKeyword)) {
                                    result.add(member);
                                }
                            }

                            presenter.applySearchResult(result, nextSequence, hasNext, requestedKeyword, includeTeams);
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            presenter.applySearchResult(result, nextSequence, hasNext, requestedKeyword, includeTeams);
                        }
                    });
                }
            } else {
                Log.d(BaseContactPresenter.TAG, "searchByKeyword : mKeyword + " + presenter.keyword + " mCurrentType = " + presenter.contactType);
                BaseView view = presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
            }
        } else {
            Log.d(BaseContactPresenter.TAG, "searchByKeyword : mIsSearchModel" + presenter.searchMode);
            BaseView view = presenter.view;
            if (view != null) {
                view.hideLoading();
            }
        }
    }
}
