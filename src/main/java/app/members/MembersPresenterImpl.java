/*
 * Loads a binder's members for the members screen and keeps them current. attach registers for
 * presence and binder events and requests binder details; each member or RSVP event refetches the
 * list through subscribeMembers, and a failed detail load falls back to the board's members and
 * teams. handleMembers either merges users with the board rosters when the meet is treated as
 * ended, or wraps each user and looks up RSVP statuses before delivering. Presence changes are
 * written onto matching users and the view is told to redraw. init must run before attach; detach
 * drops the view and presence listener, and destroy releases or clears the services.
 */
package app.members;

import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.callbacks.BinderResult;

import app.call.util.MeetUtil;

import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.EventQuery;
import app.interactor.EventQueryImpl;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;

import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;

public class MembersPresenterImpl implements MembersPresenter, PresenceManager.PresenceListener {

    private final static String TAG = "F";

    private UserBinder binder;
    private MembersView view;
    private BinderRepository binderService;
    private EventQuery presenceService;
    /**
     * Taken from the shared core manager when the presenter is built; this presenter is added as
     * its listener in attach and removed in detach.
     */
    private PresenceManager presence = MepCoreManager.getInstance().getPresenceManager();
    private MyProfileInteractor eventService;
    /**
     * Set in attach and read by handleMembers to choose the roster-merge path.
     */
    private boolean needsRefresh = false;
    /**
     * The list most recently handed to the view; the adapter sorts this same object in place, and
     * onPresenceChanged searches it.
     */
    List<MemberItem> members = new ArrayList<>();
    /**
     * Must be set before attach, which reads it.
     */
    private boolean restartFlag = false;

    /**
     * On failure the error is only logged and the view keeps its previous list.
     */
    private void subscribeMembers() {
        if (binderService != null) {
            binderService.fetchRecentBinders(new ResultCallback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> users) {
                    handleMembers(users);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeMembers errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    private void handleMembers(List<BoardUser> users) {
        if (needsRefresh) {
            // This path skips the RSVP lookup and delivers the merged list straight away.
            List<MemberItem> items = MeetUtil.mergeMembers(users, binder.getInnerBoard().getRosters());
            members = items;
            if (view != null) {
                view.onMembersLoaded(items);
            }

        } else {
            // A new list is built; the adapter keeps the previous one until this one is delivered.
            members = new ArrayList<>();
            List<String> needRetrieveRSVP = new ArrayList<>();
            for (BoardUser user : users) {
                needRetrieveRSVP.add(user.getUserId());

                MemberItem<User> item = MemberItem.of(user);
                members.add(item);
            }

            if (binderService != null) {
                binderService.checkMembersExist(binder, needRetrieveRSVP, true, new ResultCallback<Map<String, Integer>>() {
                    @Override
                    public void onCompleted(Map<String, Integer> map) {
                        Log.d(TAG, "retrieveMembersRSVPStatus: {}", map);
                        // Statuses are written onto the same BoardUser objects the new items wrap,
                        // so MemberItem.getRsvp picks them up when the list is bound. Users with
                        // an empty id, or missing from the map, keep the status they already had.
                        for (BoardUser user : users) {
                            if (!TextUtils.isEmpty(user.getUserId())) {
                                Integer rsvp = map.get(user.getUserId());
                                if (rsvp != null) {
                                    user.setRsvpStatus(rsvp);
                                }
                            }
                        }
                        if (view != null) {
                            view.onMembersLoaded(members);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, message);
                        // The list is still delivered on failure, using whatever RSVP statuses the
                        // users already carried.
                        if (view != null) {
                            view.onMembersLoaded(members);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPresenceChanged(Collection<PresenceInteractor.PresenceData> presenceDatas) {
        boolean updated = false;
        for (PresenceInteractor.PresenceData data : presenceDatas) {
            // The break stops at the first item with a matching id, so each presence entry updates
            // at most one member; data.userId must be non-null for equals.
            for (MemberItem item : members) {
                User m = item.getMember();
                if (data.userId.equals(m.getUserId())) {
                    // update member presence status
                    m.setPresenceStatus(data.status);
                    updated = true;
                    break;
                }
            }
        }
        // Only refresh the list when some members got updated (status changed)
        if (updated && view != null) {
            // Passes null because the fragment redraws the whole list regardless of the argument.
            view.onPresenceUpdated(null);
        }
    }

    @Override
    public void setRestartFlag(boolean restart) {
        restartFlag = restart;
    }

    @Override
    public void queryPresence(List<MemberItem> memberItemList) {
        // A null or empty list makes no request.
        if (memberItemList == null || memberItemList.size() <= 0) {
            return;
        }

        final List<MemberItem> items = memberItemList;
        List<User> members = new ArrayList<>();
        for (MemberItem memberItem : memberItemList) {
            // Every member is a User, so this only leaves out null members, for which instanceof
            // is false.
            if (memberItem.getMember() instanceof User) {
                members.add(memberItem.getMember());
            }
        }

        if (presence != null) {
            presence.queryPresence(members, new ResultCallback<Void>() {

                @Override
                public void onCompleted(Void v) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");
                    // Errors are only logged, so the view is not redrawn when the query fails.
                    if (view != null) {
                        view.onPresenceUpdated(items);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void destroy() {
        // Removing the presence listener is left to detach.
        if (presenceService != null) {
            presenceService.release();
            presenceService = null;
        }

        if (eventService != null) {
            eventService = null;
        }

        if (binderService != null) {
            binderService.release();
            binderService = null;
        }
    }

    @Override
    public void init(UserBinder binder) {
        // binderService must exist before attach, which sets its event listener and loads binder
        // details through it.
        presenceService = createPresenceService();
        eventService = MyProfileInteractorImpl.getInstance();
        this.binder = binder;
        binderService = new BinderController();
    }

    @Override
    public void detach() {
        view = null;
        presence.removeListener(this);
    }

    EventQuery createPresenceService() {
        return new EventQueryImpl();
    }

    @Override
    public void attach(MembersView view) {
        this.view = view;
        presence.addListener(this);

        // Example: for an ended meet with restartFlag false, needsRefresh is set whatever the
        // time; with restartFlag true it is set only once the scheduled end time has passed.
        if (binder != null && binder.isMeetEnded()) {
            if (!restartFlag || binder.getScheduledEndTime() < System.currentTimeMillis()) {
                needsRefresh = true;
            }
        }

        // Every membership, RSVP and up-to-date event refetches the whole member list rather than
        // patching it.
        binderService.setEventListener(new BinderRepository.BinderEventListener() {
            @Override
            public void onRsvpUpdated() {
                Log.d(TAG, "onBinderRSVPUpdated");
                //reload members with RSVP status
                subscribeMembers();
            }

            @Override
            public void onBinderDeleted() {
                Log.d(TAG, "onBinderDeleted");
                if(view != null) {
                    view.onBinderRemoved();
                }
            }

            @Override
            public void onMembersRemoved(List<BoardUser> members) {
                subscribeMembers();
            }

            @Override
            public void onUpToDateChanged(boolean upToDate) {
                subscribeMembers();
            }

            @Override
            public void onMembersUpdated(List<BoardUser> members) {
                subscribeMembers();
            }

            @Override
            public void onMembersAdded(List<BoardUser> members) {
                subscribeMembers();
            }
        });

        // A successful load does nothing here; member lists reach the view through the event
        // listener's calls to subscribeMembers.
        binderService.loadBinderDetails(binder, new ResultCallback<BinderResult>() {
            @Override
            public void onCompleted(BinderResult selectionListener) {
                // Noop
            }

            @Override
            public void onError(int errorCode, String message) {
                // Fall back to the members known by the board
                List<BoardUser> members = binder.getInnerBoard().getMembers();
                // Teams are appended after the members before being handled like any fetched list.
                members.addAll(binder.getInnerBoard().getTeams());
                handleMembers(members);
            }
        });
    }
}
