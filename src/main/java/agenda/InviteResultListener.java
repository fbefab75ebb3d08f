/*
 * Receives the result of creating a meeting and, on success, sorts the chosen contacts into invite
 * groups and sends one InviteRequest, with CreateMeetCallback closing the loading once the invite
 * is answered. When a topic was given it also queries the new meeting through QueryMeetCallback so
 * the topic can be patched in. Failures close any progress and show the meeting-limit error for
 * code 413.
 */
package agenda;

import android.text.TextUtils;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.MeetManager;

import java.util.ArrayList;
import java.util.List;

import app.interactor.UserBinderInteractorImpl;
import app.model2.BoardUser;
import app.model2.UserTeam;

import contact.ContactInfo;

import invite.InviteRequest;

class InviteResultListener implements MeetManager.ResultListener {
    final InvitePresenter presenter;
    /**
     * Raw list of ContactInfo items; a null entry is skipped when building the request.
     */
    final List contacts;
    final String topic;
    final boolean isACDCall;

    InviteResultListener(InvitePresenter presenter, List contacts, String topic, boolean isACDCall) {
        this.presenter = presenter;
        this.contacts = contacts;
        this.topic = topic;
        this.isACDCall = isACDCall;
    }

    /**
     * Each contact goes to exactly one list by priority: group id first, then user id, company,
     * email and phone. A contact with an email and a phone but no user id or company is invited by
     * email only; one with none of these is dropped.
     */
    @Override
    public void onSuccess(String meetKey) {
        if (contacts != null && !contacts.isEmpty()) {
            List<String> emails = new ArrayList<>();
            List<String> phones = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            List<String> groupIds = new ArrayList<>();
            List<String> companies = new ArrayList<>();
            for (ContactInfo<?> info : (List<ContactInfo<?>>) contacts) {
                if (info == null) {
                    continue;
                }
                Object object = info.getObject();
                if (object instanceof UserTeam) {
                    groupIds.add(((UserTeam) object).getGroupId());
                } else if (object instanceof BoardUser && ((BoardUser) object).isGroupType()) {
                    UserTeam statistics = ((BoardUser) object).getStatistics();
                    if (statistics != null) {
                        groupIds.add(statistics.getGroupId());
                    }
                } else {
                    String chooseEmail = info.getEmail();
                    String phoneNumber = info.getPhoneNumber();
                    String userId = info.getUserId();
                    String company = info.getCompany();
                    if (!TextUtils.isEmpty(userId)) {
                        userIds.add(userId);
                    } else if (!TextUtils.isEmpty(company)) {
                        companies.add(company);
                    } else if (!TextUtils.isEmpty(chooseEmail)) {
                        emails.add(chooseEmail);
                    } else if (!TextUtils.isEmpty(phoneNumber)) {
                        phones.add(phoneNumber);
                    }
                }
            }
            InviteRequest request = new InviteRequest();
            request.setEmails(emails);
            request.setPhones(phones);
            request.setUserIds(userIds);
            request.setGroupIds(groupIds);
            request.setCompanies(companies);
            MeetManager.getInstance().inviteMembers(request, null, new CreateMeetCallback(this));
        } else if (presenter.view != null) {
            presenter.view.hideLoading();
        }
        if (!TextUtils.isEmpty(topic)) {
            new UserBinderInteractorImpl().queryMeetById(meetKey, new QueryMeetCallback(this));
        }
        // Runs without waiting for the invite result, so the screen is cleared while the invite
        // may still be pending.
        if (presenter.view != null) {
            presenter.view.onInviteSent();
            presenter.view.clearView();
        }
    }

    @Override
    public void onFailure(int errorCode, String s) {
        // Code 413 is the one treated as the meeting limit; other codes only close the progress.
        if (errorCode == 413 && presenter.view != null) {
            presenter.view.showMeetLimitError();
        }
        ProgressHelper.dismiss();
        if (presenter.view != null) {
            presenter.view.hideLoading();
        }
    }
}
