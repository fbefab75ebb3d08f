/*
 * Tracks the users, teams and contacts chosen as members and counts them. They are kept in six
 * maps: default and selected users, default and selected teams, Google contacts and local
 * contacts. setInitialMembers refills the maps from scratch, and addMember and removeMember edit
 * them one object at a time. fetchAllMembers merges them, expanding selected teams into their
 * users, to set memberCount, and toParcelables turns the same maps into parcelables. memberCount
 * changes only in fetchAllMembers and clearAll, so getMemberCount reflects the last completed
 * fetch.
 */
package app.call.util;

import android.app.Application;
import android.os.Parcelable;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import androidx.lifecycle.AndroidViewModel;

import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractor;
import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserTeam;
import app.workspace.TeamManager;
import contact.ContactInfo;
import contacts.MemberHolder;
import parcel.ParcelUtil;

public class MembersCountViewModel extends AndroidViewModel {
    /**
     * Users are keyed by display name, teams by group id, Google contacts by email and local
     * contacts by phone number. Putting an object whose key is already present replaces the older
     * one.
     */
    private final Map<String, BoardUser> defaultUsers = new HashMap<>();
    private final Map<String, User> selectedUsers = new HashMap<>();
    private final Map<String, GoogleContact> googleContacts = new HashMap<>();
    private final Map<String, LocalContact> localContacts = new HashMap<>();

    private final Map<String, UserTeam> defaultTeams = new HashMap<>();
    private final Map<String, UserTeam> selectedTeams = new HashMap<>();

    private int memberCount;
    private final MyProfileInteractor sessionManager;
    private final TeamManager teamFetcher;
    /**
     * currentUserId holds sessionManager.getOrgId() and currentOrgId holds the organization's
     * display name; isOtherTeam compares team owners against just these two values.
     */
    private final String currentUserId;
    private final String currentOrgId;

    public MembersCountViewModel(Application application, MyProfileInteractor sessionManager, TeamManager teamFetcher) {
        super(application);
        this.sessionManager = sessionManager;
        this.teamFetcher = teamFetcher;
        // Both are read once here at construction and never refreshed.
        this.currentUserId = sessionManager.getOrgId();
        this.currentOrgId = sessionManager.getOrganization().getDisplayName();
    }

    private void addGoogleContact(GoogleContact contact) {
        googleContacts.put(contact.getEmail(), contact);
    }

    private void removeGoogleContact(GoogleContact contact) {
        googleContacts.remove(contact.getEmail());
    }

    private void addLocalContact(LocalContact contact) {
        localContacts.put(contact.getPhoneNum(), contact);
    }

    private void removeLocalContact(LocalContact contact) {
        localContacts.remove(contact.getPhoneNum());
    }

    private void addSelectedUser(User user) {
        selectedUsers.put(user.getDisplayName(), user);
    }

    /**
     * A non-group BoardUser is removed from both defaultUsers and selectedUsers. Every other user
     * is removed only from selectedUsers.
     */
    private void removeUser(User user) {
        if (user instanceof BoardUser && !((BoardUser) user).isGroupType()) {
            defaultUsers.remove(user.getDisplayName());
            selectedUsers.remove(user.getDisplayName());
        } else {
            selectedUsers.remove(user.getDisplayName());
        }
    }

    private void addSelectedTeam(UserTeam userTeam) {
        selectedTeams.put(userTeam.getGroupId(), userTeam);
    }

    private void removeTeam(UserTeam userTeam) {
        // Removing a default team also drops the default users whose only team it is
        String groupId = userTeam.getGroupId();
        if (defaultTeams.containsKey(groupId)) {
            defaultTeams.remove(groupId);
            // The values are copied before the loop, because removing from defaultUsers while
            // iterating its own values view would throw ConcurrentModificationException.
            Collection<BoardUser> defaultUserList = new ArrayList<>(defaultUsers.values());
            for (BoardUser boardUser : defaultUserList) {
                List<String> teams = boardUser.getTeams();
                // Example: once the team is removed, a default user in only that team is dropped,
                // while one also in a second team, or with no team list, stays.
                if (teams != null && teams.size() == 1 && groupId.equals(teams.get(0))) {
                    defaultUsers.remove(boardUser.getDisplayName());
                }
            }
        } else {
            selectedTeams.remove(groupId);
        }
    }

    /**
     * Every entry counts except User objects flagged as guest; contacts and other types always
     * count. Example: five entries, two of them guest users, give 3.
     */
    private int countUsers(Collection<Object> users) {
        int total = users.size();
        Iterator<Object> iterator = users.iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof User && ((User) obj).isGuest()) {
                total--;
            }
        }
        return total;
    }

    private void clearAll() {
        defaultUsers.clear();
        defaultTeams.clear();
        selectedUsers.clear();
        selectedTeams.clear();
        googleContacts.clear();
        localContacts.clear();
        // memberCount is reset along with the maps, so it reads 0 until the next fetchAllMembers
        // completes.
        memberCount = 0;
    }

    private boolean isOtherTeam(UserTeam userTeam) {
        // A team owned by neither value counts as another team. getOwnerId must not return null,
        // or this throws NullPointerException.
        String ownerId = userTeam.getOwnerId();
        return !ownerId.equals(currentOrgId) && !ownerId.equals(currentUserId);
    }

    public void setInitialMembers(Collection<?> initialMembers, Collection<UserTeam> defaultTeams) {
        // Starts from empty maps, so earlier additions and the count are discarded.
        clearAll();
        if (initialMembers != null && initialMembers.size() > 0) {
            for (Object obj : initialMembers) {
                // A ContactInfo is unwrapped to its inner object. Unlike in addMember, a
                // MemberHolder is not unwrapped here; it matches no branch and is ignored.
                if (obj instanceof ContactInfo) {
                    obj = ((ContactInfo) obj).getObject();
                }
                if (obj instanceof User) {
                    User user = (User) obj;
                    if (obj instanceof BoardUser) {
                        BoardUser boardUser = (BoardUser) obj;
                        // A group-type BoardUser stands for a team, taken from getStatistics(),
                        // and is sorted like any UserTeam: other teams become defaults, and teams
                        // owned by the current values become selected.
                        if (boardUser.isGroupType()) {
                            UserTeam userTeam = boardUser.getStatistics();
                            String teamId = userTeam.getGroupId();
                            if (isOtherTeam(userTeam)) {
                                this.defaultTeams.put(teamId, userTeam);
                            } else {
                                selectedTeams.put(teamId, userTeam);
                            }
                        } else {
                            String userId = boardUser.getDisplayName();
                            // A non-group BoardUser becomes a default user and displaces any
                            // selected user with the same display name added earlier in the loop.
                            selectedUsers.remove(userId);
                            this.defaultUsers.put(userId, boardUser);
                        }
                    } else if (!user.isInactive()) {
                        selectedUsers.put(user.getDisplayName(), user);
                    }
                } else if (obj instanceof UserTeam) {
                    UserTeam userTeam = (UserTeam) obj;
                    String teamId = userTeam.getGroupId();
                    if (isOtherTeam(userTeam)) {
                        this.defaultTeams.put(teamId, userTeam);
                    } else {
                        selectedTeams.put(teamId, userTeam);
                    }
                } else if (obj instanceof GoogleContact) {
                    GoogleContact googleContact = (GoogleContact) obj;
                    googleContacts.put(googleContact.getEmail(), googleContact);
                } else if (obj instanceof LocalContact) {
                    LocalContact localContact = (LocalContact) obj;
                    localContacts.put(localContact.getPhoneNum(), localContact);
                }
            }
        }
        // The extra default teams go through the same owner test, so one owned by the current
        // values ends up selected rather than default.
        if (defaultTeams != null) {
            for (UserTeam userTeam : defaultTeams) {
                String teamId = userTeam.getGroupId();
                if (isOtherTeam(userTeam)) {
                    this.defaultTeams.put(teamId, userTeam);
                } else {
                    selectedTeams.put(teamId, userTeam);
                }
            }
        }
        Log.v("MembersCountViewModel", "setInitialMemberList(), default users num={}, default teams num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), this.defaultTeams.size(), selectedUsers.size(), selectedTeams.size(), googleContacts.size(), localContacts.size());
    }

    /**
     * Unwraps a ContactInfo or MemberHolder, then adds to the selected maps only. Unlike
     * setInitialMembers, it makes no inactive check for users and no owner test for teams. Types
     * not listed are ignored.
     */
    public void addMember(Object obj) {
        if (obj instanceof ContactInfo) {
            obj = ((ContactInfo) obj).getObject();
        } else if (obj instanceof MemberHolder) {
            obj = ((MemberHolder) obj).getUser();
        }
        if (obj instanceof User) {
            if (obj instanceof BoardUser) {
                BoardUser boardUser = (BoardUser) obj;
                if (boardUser.isGroupType()) {
                    addSelectedTeam(boardUser.getStatistics());
                } else {
                    addSelectedUser(boardUser);
                }
            } else {
                addSelectedUser((User) obj);
            }
        } else if (obj instanceof UserTeam) {
            addSelectedTeam((UserTeam) obj);
        } else if (obj instanceof GoogleContact) {
            addGoogleContact((GoogleContact) obj);
        } else if (obj instanceof LocalContact) {
            addLocalContact((LocalContact) obj);
        }
    }

    public void addMembers(List<?> members) {
        // Null or empty lists do nothing. Items are added in list order, so a later item with the
        // same key replaces an earlier one.
        if (members != null && members.size() > 0) {
            Iterator<?> iterator = members.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                addMember(obj);
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        clearAll();
    }

    public void fetchAllMembers(ResultCallback<Map<String, Object>> callback) {
        Log.v("MembersCountViewModel", "fetchAllUsers()");
        // Later putAll calls overwrite earlier ones on equal keys, so a selected user wins over a
        // default user with the same display name. All four maps share one key space of names,
        // emails and phone numbers, and teams themselves are never put in.
        final Map<String, Object> all = new HashMap<>(defaultUsers);
        all.putAll(selectedUsers);
        all.putAll(googleContacts);
        all.putAll(localContacts);

        Log.v("MembersCountViewModel", "Default users num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), selectedUsers.size(), selectedTeams.size(), googleContacts.size(), localContacts.size());
        // Only selected teams are expanded into members; default teams are not fetched. Active
        // team members are keyed by display name, overwriting any entry already there, before the
        // count is taken.
        if (!selectedTeams.isEmpty()) {
            teamFetcher.fetchMembersOfTeams(selectedTeams.values(),
                    new ResultCallback<Map<String, User>>() {
                        @Override
                        public void onSuccess(Map<String, User> teamMembers) {
                            for (User user : teamMembers.values()) {
                                if (!user.isInactive()) {
                                    all.put(user.getDisplayName(), user);
                                }
                            }
                            memberCount = countUsers(all.values());
                            Log.d("MembersCountViewModel", "Total users num={}", memberCount);
                            if (callback != null) {
                                callback.onSuccess(all);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // On failure only a log is written: the callback is not called and
                            // memberCount keeps its previous value.
                            Log.e("MembersCountViewModel", "fetchTeamsMembers errorCode={},message={}", errorCode, message);
                        }
                    });
        } else {
            // With no selected teams, the count and the callback happen at once on the calling
            // thread.
            memberCount = countUsers(all.values());
            Log.d("MembersCountViewModel", "Total users num={}", memberCount);
            if (callback != null) {
                callback.onSuccess(all);
            }
        }
    }

    public Collection<Parcelable> toParcelables() {
        // The order is default users, selected users, default teams, selected teams, Google
        // contacts, then local contacts; within each group it follows HashMap iteration order.
        Collection<Parcelable> parcelables = new ArrayList<>();
        for (BoardUser user : defaultUsers.values()) {
            parcelables.add(ParcelUtil.toParcelable(BinderMemberVO.from(user)));
        }
        for (User user : selectedUsers.values()) {
            parcelables.add(ParcelUtil.toParcelable(UserObjectVO.from(user)));
        }
        for (UserTeam userTeam : defaultTeams.values()) {
            parcelables.add(ParcelUtil.toParcelable(UserTeamVO.from(userTeam)));
        }
        for (UserTeam userTeam : selectedTeams.values()) {
            parcelables.add(ParcelUtil.toParcelable(UserTeamVO.from(userTeam)));
        }
        for (GoogleContact contact : googleContacts.values()) {
            parcelables.add(ParcelUtil.toParcelable(contact));
        }
        for (LocalContact contact : localContacts.values()) {
            parcelables.add(ParcelUtil.toParcelable(contact));
        }
        return parcelables;
    }

    public int getMemberCount() {
        return memberCount;
    }

    /**
     * Mirrors addMember: the same unwrapping and type checks decide which remove helper runs, and
     * a group-type BoardUser removes its team.
     */
    public void removeMember(Object obj) {
        if (obj instanceof ContactInfo) {
            obj = ((ContactInfo) obj).getObject();
        } else if (obj instanceof MemberHolder) {
            obj = ((MemberHolder) obj).getUser();
        }
        if (obj instanceof User) {
            if (obj instanceof BoardUser) {
                BoardUser boardUser = (BoardUser) obj;
                if (boardUser.isGroupType()) {
                    removeTeam(boardUser.getStatistics());
                } else {
                    removeUser(boardUser);
                }
            } else {
                removeUser((User) obj);
            }
        } else if (obj instanceof UserTeam) {
            removeTeam((UserTeam) obj);
        } else if (obj instanceof GoogleContact) {
            removeGoogleContact((GoogleContact) obj);
        } else if (obj instanceof LocalContact) {
            removeLocalContact((LocalContact) obj);
        }
    }
}
