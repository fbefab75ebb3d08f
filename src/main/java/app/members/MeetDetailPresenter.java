/*
 * Drives a meeting detail screen by holding the meeting as baseObject, loading its binder through
 * a BinderRepository and running meeting operations through a VendorMeetRepository, then pushing
 * members, owner info and progress to a MeetDetailView. initWithFlow creates both repositories and
 * registers this presenter as a meeting-state listener, so it must run before any action method;
 * destroy releases both and sets them to null. Edits to a recurring meeting build a MeetInfo from
 * a recurrent copy of baseObject, change its exdate, start and end, or rrule, and send it through
 * updateMeet. Bus events and meeting callbacks close the view, redraw members or attach files,
 * matching meetings with BinderUtil.isSameMeet.
 */
package app.members;

import app.call.util.TimeZoneUtil;
import core.AppContext;
import core.AppState;

import agenda.RsvpStatusCallback;

import android.os.Bundle;
import android.text.TextUtils;

import app.actionobject.AbsFlowDetailsPresenter;
import app.call.util.MeetUtil;
import app.event.BusEvent;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.CommentEvents;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.interactor.VendorMeetRepository;
import app.model2.BoardUser;
import app.model2.ChatConfig;
import app.model2.Document3;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.Folder;
import app.model2.Reference;
import app.model2.User;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import app.util2.FilePermissions;
import app.res.AppRegistry;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;

import contact.MeetInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import parcel.ParcelUtil;

import recurrence.DateValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MeetDetailPresenter extends AbsFlowDetailsPresenter<MeetDetailView, UserBinder> implements VendorMeetRepository.MeetingStateListener {
    /**
     * Passed as the tag to every Log call in this class.
     */
    static final String TAG = "j";

    /**
     * Created in initWithFlow, released and set to null in destroy; deleteMeetSeries,
     * cancelMeetSeries and updateMeet call it without a null check, so they need initWithFlow to
     * have run and destroy not yet.
     */
    private VendorMeetRepository meetManager;
    /**
     * A fresh BinderController per initWithFlow, released and set to null in destroy.
     */
    private BinderRepository binderManager;

    /**
     * Latched by showMembers once the meeting has ended and its scheduled end lies in the past;
     * nothing resets it, so later member lists keep going through the roster merge.
     */
    private boolean endPassed = false;

    /**
     * Ensures loadBinderInfo adds the OnBinderListener to binderManager at most once; initWithFlow
     * resets it because it creates a new binderManager with no listener yet.
     */
    private boolean binderListenerAdded = false;

    @Override
    public void initWithFlow(FlowItem baseObject) {
        super.initWithFlow(baseObject);
        meetManager = createMeetManager();
        meetManager.addMeetingStateListener(this);
        // Both this presenter and RsvpStatusCallback.INSTANCE receive events from the new meeting
        // repository.
        meetManager.addMeetingListener(RsvpStatusCallback.INSTANCE);
        // the meetings' updates reach the listener (attachView subscribes too, but the page binds through bindView)
        detachMeetListener();

        binderManager = new BinderController();
        // Reset here because the BinderController created just above has no listener registered
        // yet.
        binderListenerAdded = false;
    }

    @Override
    public void attachView(MeetDetailView view) {
        super.attachView(view);
        // After the base attach, asks the meeting repository for its meeting list again, with no
        // callback.
        detachMeetListener();
    }

    /**
     * Replaces baseObject and reloads binder info straight away, so the new meeting's members or
     * binder details are loaded for it.
     */
    public void setMeet(UserBinder meet) {
        baseObject = meet;
        loadBinderInfo();
    }

    /**
     * Success is ignored and failures are only logged; nothing happens once the repository has
     * been released.
     */
    public void createMeetReminder(long time) {
        if (meetManager != null) {
            meetManager.createReminder(baseObject, time, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "createMeetReminder errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Chooses between two paths: for a current-user member, or whenever draftFlow is set, it
     * subscribes to binder changes once and starts loading binder details, whose listener
     * callbacks later call refreshView; otherwise it shows members and owner straight from
     * baseObject's inner board. With no baseObject it only logs a warning.
     */
    private void loadBinderInfo(){
        if (baseObject != null){
            UserBinder binder = (UserBinder) baseObject;
            boolean isCurrentUserMember = false;
            // A member matches when its display name equals the organization config's user id; the
            // config is fetched on each pass and a null config never matches, so an empty member
            // list leaves the flag false.
            for(BoardUser user : binder.getInnerBoard().getMembers()){
                ChatConfig chatConfig = MyProfileInteractorImpl.getInstance().getOrganization();
                if(chatConfig != null && user.getDisplayName().equals(chatConfig.getUserId())){
                    isCurrentUserMember = true;
                    break; // no need to do a loop anymore
                }
            }

            if (isCurrentUserMember || draftFlow != null) {
                if (!binderListenerAdded) {
                binderListenerAdded = true;
                // Each callback except onDeleted rebuilds the member display through refreshView;
                // onDeleted closes the view.
                binderManager.addBinderListener(new BinderRepository.OnBinderListener() {
                        @Override
                        public void onUpToDateChanged(boolean isUpToDate) {
                            refreshView();
                        }

                        @Override
                        public void onDeleted() {
                            Log.d(TAG, "onBinderDeleted");
                            if (view != null) {
                                view.close();
                            }
                        }

                        @Override
                        public void onCleared() {
                            Log.d(TAG, "onBinderUpdated");
                            refreshView();
                        }

                        @Override
                        public void onRoutingUpdated() {
                            Log.d(TAG, "onBinderUpToDate");
                            refreshView();
                        }
                    });
                }
                binderManager.loadBinderDetails(baseObject, null);
                // Returning here keeps the inner-board display below for non-members without a
                // draft flow only.
                return;
            }

            if (view != null) {
                List<BoardUser> users = baseObject.getInnerBoard().getMembers();
                // The first call is this class's showMembers for users; the view's showMembers
                // then gets the inner board's isAcd flag, whereas refreshView and onMeetingUpdated
                // pass canManageMembers() there.
                showMembers(users);

                view.showBinderInfo(baseObject.getInnerBoard().getOwner());
                view.showMembers(getBinderMembers(), baseObject.getInnerBoard().isAcd());
            }

           return;
         }

        Log.w(TAG, "onBinderLoadSuccess: no base object!");
    }

    private VendorMeetRepository createMeetManager() {
        return new UserMeetsInteractor();
    }

    /**
     * Starts an async member fetch whose result arrives later through showMembers, then at once
     * clears and redraws the item list from binderManager's cached items and the owner from its
     * profile; with a view attached it dereferences binderManager, so it needs the presenter not
     * yet destroyed.
     */
    private void refreshView() {
        loadMembers();
        if (view != null) {
            view.clearMembers();
            view.showMembers(getBinderMembers(), canManageMembers());

            view.showBinderInfo(binderManager.getProfile().getOwner());
        }
    }

    private void loadMembers() {
        if (binderManager != null) {
            // The fetched list goes to showMembers; errors are only logged.
            binderManager.fetchUnreadBinders(new ResultCallback<List<BoardUser>>() {
                @Override
                public void onSuccess(List<BoardUser> binderUsers) {
                    showMembers(binderUsers);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "retrieveMembers errorCode{} message{}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Shows progress and asks the meeting repository to remove the given meeting; either outcome
     * only hides progress. When the repository is null nothing happens, not even the progress
     * indicator.
     */
    public void deleteSingleMeet(UserBinder meet) {
        if (meetManager != null) {
            if (view != null) {
                view.showProgress();
            }
            meetManager.removeMeeting(meet, new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Same progress pattern as deleteSingleMeet, handing the meeting to the repository's
     * joinMeeting.
     */
    public void cancelSingleMeet(UserBinder meet) {
        if (meetManager != null) {
            if (view != null) {
                view.showProgress();
            }
            meetManager.joinMeeting(meet, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Same progress pattern, calling endMeeting; meetManager is not null-checked here.
     */
    public void deleteMeetSeries(UserBinder meet) {
        if (view != null) {
            view.showProgress();
        }
        meetManager.endMeeting(meet, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Same progress pattern, calling deleteMeeting; meetManager is not null-checked here.
     */
    public void cancelMeetSeries(UserBinder meet) {
        if (view != null) {
            view.showProgress();
        }
        meetManager.deleteMeeting(meet, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Uses the MeetManager singleton instead of the meetManager field, so it does not depend on
     * initWithFlow or destroy; references are shown only while a view is attached, errors are
     * logged.
     */
    public void loadTelConfList(String binderId) {
        MeetManager.getInstance().getTelConf(binderId, new ResultCallback<List<Reference>>() {
            @Override
            public void onSuccess(List<Reference> references) {
                if (view != null) {
                    view.showTelConfList(references);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "getMeetTelConf errorCode{} message{}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Calls getMeeting for baseObject and on success tells the view onMeetDeleted; the returned
     * binder is not used. Skips entirely when the repository is released or baseObject is null.
     */
    public void deleteMeet() {
        if (meetManager != null) {
            if (baseObject == null) {
                return;
            }

            Log.i(TAG, "deleteNormalMeet");
            meetManager.getMeeting(baseObject, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    if (view != null) {
                        view.onMeetDeleted();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "deleteMeet errorCode{} message{}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void onMeetingCreated(List<UserBinder> meets) {
    }

    /**
     * Closes the view for the first deleted meeting that is the one shown and stops looking.
     */
    @Override
    public void onMeetingDeleted(List<UserBinder> meets) {
        for (UserBinder meet : meets) {
            if (BinderUtil.isSameMeet(meet, baseObject)) {
                if (view != null) {
                    view.close();
                }
                break;
            }

        }
    }

    /**
     * Only the first matching meeting counts: baseObject's cache is cleared, an async member fetch
     * starts and the item list is redrawn at once from cached items.
     */
    @Override
    public void onMeetingUpdated(List<UserBinder> meets) {
        for (UserBinder meet : meets) {
            if (BinderUtil.isSameMeet(meet, baseObject)) {
                baseObject.clearCache();
                loadMembers();
                if (view != null) {
                    view.clearMembers();
                    view.showMembers(getBinderMembers(), canManageMembers());
                }
                break;
            }
        }
    }

    /**
     * Scope 10 removes the single meeting, 20 passes the meeting itself to deleteMeetSeries, and
     * any other value passes meet.createRecurrentCopy() there; for example scope 30 ends the
     * copy's series.
     */
    public void deleteMeetByScope(UserBinder meet, int operationScope) {
        if (operationScope == 10) {
            deleteSingleMeet(meet);
        } else if (operationScope == 20) {
            deleteMeetSeries(meet);
        } else {
            UserBinder thisMeet = meet.createRecurrentCopy();
            deleteMeetSeries(thisMeet);
        }
    }

    /**
     * Ids 10, 20 and 30 map to edit, end repeating and deleteMeet; any other id is ignored.
     */
    public void onActionSelected(int actionId) {
        if (actionId == 10) {
            editMeetByRecurrence();
        } else if (actionId == 20) {
            endRepeatingMeet();
        } else if (actionId == 30) {
            deleteMeet();
        }
    }

    /**
     * Same scope mapping as deleteMeetByScope, with cancelSingleMeet and cancelMeetSeries.
     */
    public void cancelMeetByScope(UserBinder binder, int operationScope) {
        if (operationScope == 10) {
            cancelSingleMeet(binder);
        } else if (operationScope == 20) {
            cancelMeetSeries(binder);
        } else {
            UserBinder meet = binder.createRecurrentCopy();
            cancelMeetSeries(meet);
        }
    }

    /**
     * Decision order: a single occurrence gets an exdate; else the original instance gets a new
     * start; else the last occurrence within the end cuts the rrule; else an exdate. Example:
     * isOnlyOne false, isOriginalMeet false, isLastMeet true leads to endRepeatingMeet.
     */
    public void editMeetByRecurrence() {
        boolean isOnlyOne = MeetUtil.hasSingleOccurrence(baseObject);
        boolean isOriginalMeet = MeetUtil.isSameMeetInstance(baseObject);
        boolean isLastMeet = MeetUtil.isLastOccurrenceWithinEnd(baseObject);
        Log.i(TAG, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", isOnlyOne, isOriginalMeet, isLastMeet);
        if (isOnlyOne) {
            addRepeatDate();
        } else {
            if (isOriginalMeet) {
                updateMeetTime();
            } else {
                if (isLastMeet) {
                    endRepeatingMeet();
                } else {
                    addRepeatDate();
                }
            }
        }
    }

    private void addRepeatDate() {
        // add the current start as an exdate
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(baseObject.getScheduledStartTime());
        DateValue dateValue = new DateValue(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        String exDate = baseObject.getExdate();
        // TextUtils.isEmpty covers null too: no exdate gives just the new value, while an existing
        // "A" becomes "A,B".
        if (TextUtils.isEmpty(exDate)) {
            exDate = dateValue.toString();
        } else {
            exDate += "," + dateValue.toString();
        }

        MeetInfo meetInfo = buildMeetParams();
        // Replaces the exdate copied by buildMeetParams with the extended list.
        meetInfo.setExdate(exDate);
        updateMeet(meetInfo);
    }

    private void updateMeetTime() {
        // Falls back to the day after start when MeetUtil finds no next occurrence, so newStart is
        // set before its time is read.
        Date newStart = MeetUtil.getNextOccurrenceAfterEndDate(baseObject);
        if (newStart == null) {
            newStart = MeetUtil.getDayAfterStart(baseObject);
        }

        // The end keeps the old length: a 10:00 to 11:00 meeting (3,600,000 ms) moved to 09:00
        // ends at 10:00.
        long oldDuration = baseObject.getScheduledEndTime() - baseObject.getScheduledStartTime();
        Date newEnd = new Date(newStart.getTime() + oldDuration);

        MeetInfo meetInfo = buildMeetParams();
        meetInfo.setStartTime(newStart);
        meetInfo.setEndTime(newEnd);
        updateMeet(meetInfo);
    }

    //********** update a repeating meeting
    private void endRepeatingMeet() {
        // The cut-off is the last occurrence date, or the end of the day before start when there
        // is none.
        Date skipDate = MeetUtil.getLastOccurrenceDate(baseObject);
        if (skipDate == null) {
            skipDate = MeetUtil.getEndOfDayBeforeStart(baseObject);
        }

        AppState appState = AppContext.getInstance().getAppState();

        // The rrule is parsed, given the new end date and end type 5, and formatted back with the
        // same app-wide parser; the result replaces the rrule copied by buildMeetParams.
        RepeatEntity r = appState.getRepeatParser().parse(baseObject.getRrule());
        r.setEndDate(skipDate);
        r.setEndType(5);
        String rrule = appState.getRepeatParser().format(r);

        MeetInfo meetInfo = buildMeetParams();
        meetInfo.setRrule(rrule);
        updateMeet(meetInfo);
    }

    private void updateMeet(MeetInfo meetInfo) {
        // Captured before the async update so the callback acts on the instance state from before
        // the change.
        final boolean isSameInstance = MeetUtil.isSameMeetInstance(baseObject);
        if (view != null) {
            view.showProgress();
        }
        meetManager.updateMeeting(((UserBinder)baseObject), (((UserBinder)baseObject)).getMeetOriginalBoardId(), meetInfo.getTopic(), meetInfo.getStartTime().getTime(),
            meetInfo.getEndTime().getTime(), meetInfo.getAgenda(), meetInfo.getLocation(), meetInfo.isPasswordProtected(), meetInfo.getRrule(), meetInfo.getExdate(),
            false, false, meetInfo.isPrivate(), meetInfo.isRecordingEnabled(), meetInfo.getReminderInterval(), meetInfo.isWaitingRoomEnabled(),
            meetInfo.isAttendeeOnly(), meetInfo.isMuteOnEntry(), meetInfo.isHostVideo(), meetInfo.getMaxParticipants(), meetInfo.getTimezone(), new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    if (isSameInstance) {
                        // onSubscribeEvent handles type 206 for a matching meeting by closing the
                        // view.
                        EventBus.getDefault().post(new BusEvent(baseObject, 206));
                    }
                    if (view != null) {
                        view.hideProgress();
                        view.onMeetDeleted();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "updateMeetInfo errorCode{} message{}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
    }

    /**
     * Fills the MeetInfo from a recurrent copy of baseObject, not from baseObject itself; the
     * owner time zone comes from the device default. Callers then override one or two fields
     * before updateMeet.
     */
    private MeetInfo buildMeetParams() {
        UserBinder meet = baseObject.createRecurrentCopy();
        MeetInfo meetInfo = new MeetInfo();
        meetInfo.setTopic(meet.getMeetTopic());
        meetInfo.setAgenda(meet.getMeetAgenda());
        meetInfo.setStartTime(new Date(meet.getScheduledStartTime()));
        meetInfo.setEndTime(new Date(meet.getScheduledEndTime()));
        meetInfo.setRrule(meet.getRrule());
        meetInfo.setTimezone(meet.getMeetTimezone());
        meetInfo.setExdate(meet.getExdate());
        meetInfo.setOwnerTimezone(TimeZoneUtil.defaultZoneId());
        meetInfo.setReminderInterval(meet.getReminderInterval());
        meetInfo.setPasswordProtected(meet.isPasswordProtected());
        meetInfo.setPrivate(meet.isPrivate());
        meetInfo.setLocation(meet.getLocation());
        return meetInfo;
    }

    @Subscribe
    @Override
    public void onSubscribeEvent(final BusEvent event) {
        // Type 206 closes the view for a matching meeting, 212 shows whether baseObject is in the
        // posted list (by equals) and 107 attaches a binder item to the meeting; 206 and 212 still
        // fall through to super.onSubscribeEvent, while 107 always returns before it.
        int type = event.getType();
        if (type == 206) {
            UserBinder meeting = (UserBinder)event.getData();
            if (BinderUtil.isSameMeet(meeting, baseObject)) {
                if (view != null) {
                    view.close();
                }
            }
        }else if (type == 212) {
            List<UserBinder> list = (List<UserBinder>)event.getData();
            if (view != null) {
                view.showJoinStatus(list.contains(baseObject));
            }
        } else if (type == 107) {
            final UserBinder meet = (UserBinder)event.getData();
            final Bundle data = event.getExtras();
            // Without extras the event is dropped with no progress or error shown.
            if (data == null) return;

            BinderFolderVO folderVO = (BinderFolderVO) ParcelUtil.unwrap(event.getExtras().getParcelable("BinderFolderVO"));

            final Folder binderFolder;
            // The folder is optional: null when the bundle holds no BinderFolderVO.
            if (folderVO != null) {
                binderFolder = folderVO.toBinderFolder();
            } else {
                binderFolder = null;
            }
            String resourceId = data.getString("record_id");
            if (resourceId == null) return;

            if (binderManager == null) {
                return;
            }

            // Get resource object by resourceId
            Document3 resource = null;
            // Linear search of binderManager's items by id; an unmatched id ends the handling
            // silently.
            for (Document3 item : binderManager.getBinderItems()) {
                if (resourceId.equals(item.getId())) {
                    resource = item;
                    break;
                }
            }

            if (resource == null) {
                return;
            }

            // The attached chat resource is uploaded only after the first upload succeeds, so
            // success is shown once after both; a failure in either shows the edit error.
            final Document3 attached = resource.getAttachedMeetChatResource();

            final Folder folder = binderFolder;
            addFilesToMeet(resource, meet, folder, data, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (attached != null) {
                        addFilesToMeet(attached, meet, folder, data, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                if (view != null) {
                                    view.hideProgress();
                                    view.showEditSuccess();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                if (view != null) {
                                    view.hideProgress();
                                    view.showEditError(errorCode, errorMsg);
                                }
                            }
                        });
                    } else {
                        if (view != null) {
                            view.hideProgress();
                            view.showEditSuccess();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.showEditError(errorCode, errorMsg);
                    }
                }
            });
            return;
        }
        super.onSubscribeEvent(event);
    }

    /**
     * Shows the upload state, then adds the resource under a name that
     * FilePermissions.makeUniqueName derives from its display name and the bundle's
     * "arg_file_list" entries.
     */
    private void addFilesToMeet(Document3 resource, UserBinder binder, Folder folder, Bundle data, ResultCallback<Void> callback) {
        if (view != null) {
            view.showUploading();
        }
        binderManager.addContentToBinder(resource, binder, folder,
            FilePermissions.makeUniqueName(resource.getDisplayName(), data.getStringArrayList("arg_file_list")), callback);
    }

    //load member information
    public void loadMemberById(String id) {
        // Finds the binder item whose id equals id (so id must not be null) and registers
        // CommentEvents on it; with no repository or no match nothing is registered.
        if (binderManager == null) {
            return;
        }

        // Get resource object by resourceId
        Document3 resource = null;
        for (Document3 item : binderManager.getBinderItems()) {
            if (id.equals(item.getId())) {
                resource = item;
                break;
            }
        }

        if (resource == null) {
            return;
        }

        //register comment event
        binderManager.registerListener(resource, new CommentEvents() {
            @Override
            public void onCommentAdded(String profileId, String contactId, String contactBinderId) {
                if ((view != null)) {
                    // Only profileId reaches the view; the other two ids are ignored.
                    view.showMemberProfile(profileId);
                }
            }

            @Override
            public void onCommentError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.showMemberError();
                }
            }
        });
    }

    public boolean canManageMembers() {
        // True in offline mode, otherwise whether binderManager is syncing; binderManager must be
        // non-null.
        return AppRegistry.getInstance().getAclManager().isOfflineMode() ? true : binderManager.isSyncing();
    }

    //update members
    private void showMembers(List<BoardUser> binderMembers) {

        // Example: isMeetEnded true and a scheduled end an hour ago latch endPassed; an ended
        // meeting whose end is still ahead does not.
        if ((baseObject != null) && ((UserBinder) baseObject).isMeetEnded() && ((baseObject.getScheduledEndTime() < System.currentTimeMillis()))) {
            endPassed = true;
        }

        if (endPassed) {
            // After the end the list merges binder members with the inner board's rosters and
            // shows each merged item's member; before it the BoardUser list is shown as is.
            List<MemberItem> nameList = MeetUtil.mergeMembers(binderMembers, baseObject.getInnerBoard().getRosters());
            List<User> users = new ArrayList<>();
            for (MemberItem item : nameList) {
                users.add(item.getMember());
            }

            if (view != null) {
                view.showMeetMembers(users);
            }
        } else {
            List<User> users = new ArrayList<>();
            for (BoardUser user : binderMembers) {
                users.add(user);
            }
            if (view != null) {
                view.showMeetMembers(users);
            }
        }
    }

    /**
     * After destroy this yields a new empty list instead of null.
     */
    List<Document3> getBinderMembers() {
        if (binderManager != null) {
            return binderManager.getBinderItems();
        }
        return new ArrayList<>();
    }

    private void detachMeetListener() {
        if (meetManager != null) {
            meetManager.fetchMeetingList(null);
        }
    }

    /**
     * Only the first feed is examined; types 801 and 806 redraw the members, and a null or empty
     * list or a null first entry stops after super.
     */
    @Override
    public void onActivitiesCreated(List<Feed> events) {
        super.onActivitiesCreated(events);
        if (events == null || events.isEmpty()) {
            return;
        }

        Feed event = events.get(0);
        if (event == null) {
            return;
        }

        switch (event.getFeedType()) {
            case 801:
            case 806:
                refreshView();
                break;

            default:
                break;
        }
    }

    @Override
    public void onUpToDateChanged(boolean isUpToDate) {
        super.onUpToDateChanged(isUpToDate);
        // Every up-to-date change reloads binder info, which for members registers the binder
        // listener only once.
        loadBinderInfo();
    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onSessionsUpdated() {

    }

    @Override
    public void destroy() {
        super.destroy();
        if (meetManager != null) {
            meetManager.release();
            meetManager = null;
        }

        if (binderManager != null) {
            binderManager.release();
            binderManager = null;
        }
    }

    @Override
    public void onStart(){
        super.onStart();

    }

}
