/*
 * Shows a snackbar alert over an anchor view when binder members the viewer is dealing with have a
 * presence status this class alerts on. checkIfNeedShowAlert picks the members to check in
 * getEffectMembers and queries their presence, then checkPresence sends the result to
 * checkOooStatus for internal viewers or checkOfflineIdleStatus for the rest; both build the text
 * and hand it to the inner PingUserAlertsDialog. The static pingTagCache records, per user id, the
 * presence updatedTime last alerted, so an unchanged status is not alerted twice, and it is shared
 * by every instance. While a snackbar is on screen, a presence listener stays registered, and
 * updates for users in the alert run refreshOooBanner, which hides the alert softly, clears the
 * cache and checks again with refresh set. A separate show method offers a picker of mentioned
 * users who are not members yet.
 */
package com.belrazo.binder.ui.common;

import app.workspace.PresenceManager;
import app.workspace.PresenceManager.PresenceListener;

import core.AppContext;

import com.belrazo.util.StringUtils;

import theme.ThemeManager;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.DrawableIds;
import app.res.FeatureConfig;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import app.workspace.MepCoreManager;

import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;

import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor.PresenceData;
import app.interactor.ResultCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class PingUserAlertsManager {
    private static final String TAG = "PingUserAlertsManager";

    /**
     * binder, userIds, members and clickListener keep the arguments of the last
     * checkIfNeedShowAlert call so refreshOooBanner can repeat the same check.
     */
    private UserBinder binder;
    private List<BoardUser> members;
    private List<String> userIds;
    private Context context;
    /**
     * JSON object text mapping user id to the alerted updatedTime, stored as a string; written by
     * updatePingTag, read by getLastShowTime and emptied by refreshOooBanner. Empty means no user
     * counts as alerted.
     */
    public static String pingTagCache = "";

    /** The id of the alert shown last; the chat clears it when it opens another binder. */
    public static String lastAlertId = "";

    /**
     * The view every snackbar is made on; the dialog builds a new snackbar when this differs from
     * the one it used last.
     */
    private View anchorView;
    private PingUserAlertsDialog alertDialog;
    private BackupUserClickListener clickListener;
    /**
     * Set only by checkOfflineIdleStatus, which resets it to null on each run; checkOooStatus
     * leaves it as it was and passes null to the dialog instead.
     */
    private User backupUser;
    /**
     * The binder host, set by checkOfflineIdleStatus and cleared by dismiss or when the snackbar
     * is dismissed; while null, the presence listener only reacts to message changes.
     */
    private User binderOwner;

    private final PresenceManager presenceManager;


    /**
     * Acts only for users the dialog is showing right now (isShowingUser needs shown). For the
     * host, a new backup user or a changed message redraws the alert; for anyone else only a
     * changed message does.
     */
    private final PresenceListener presenceListener = new PresenceListener() {
        @Override
        public void onPresentitiesUpdated(Collection<PresenceData> presenceDataList) {
            for (PresenceData data : presenceDataList) {
                boolean canUpdate = false;
                if (alertDialog != null && alertDialog.isShowingUser(data)) {
                    canUpdate = true;
                }
                Log.d(TAG, "onPresentitiesUpdated: presenceUserId={}, canUpdate={}", data.userId, canUpdate);
                if (canUpdate) {
                    boolean msgChanged = alertDialog.isMessageChanged(data);
                    Log.d(TAG, "onPresentitiesUpdated: binderOwner={}, msgChanged={}", binderOwner, msgChanged);
                    if (binderOwner != null && binderOwner.getUserId().equals(data.userId)) {
                        // With no backup shown the given id is "", so any backup id in the update
                        // differs from it and triggers a redraw.
                        String givenUserId = backupUser == null ? "" : backupUser.getUserId();
                        User presenceBackupUser = data.backupUser;
                        // A host update carrying no backup user always redraws, even when nothing
                        // else changed.
                        if (presenceBackupUser == null
                                || !Objects.equals(givenUserId, presenceBackupUser.getUserId())
                                || msgChanged) {
                            refreshOooBanner();
                        }
                    } else if (msgChanged) {
                        refreshOooBanner();
                    }
                }
            }
        }
    };

    /**
     * Keeps the presence listener registered only while a snackbar is visible; createSnackbar
     * attaches this to each new snackbar.
     */
    private final Snackbar.Callback callback = new Snackbar.Callback() {
        @Override
        public void onShown(Snackbar snackbar) {
            if (presenceManager != null) {
                presenceManager.addListener(presenceListener);
            }
        }

        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            if (presenceManager != null) {
                presenceManager.removeListener(presenceListener);
            }
            // Clearing the host here makes later presence updates use the message check alone.
            binderOwner = null;
        }
    };

    public User getBackupUser() {
        return backupUser;
    }

    /**
     * Hides the alert without running the callback's onDismissed, so the presence listener stays
     * registered and binderOwner is kept during a refresh.
     */
    private void softDismiss() {
        Log.d(TAG, "softDismiss: ");
        if (alertDialog != null) {
            alertDialog.softDismiss();
        }
    }

    /**
     * User id to member for every non-removed member getEffectMembers has seen; nothing in this
     * class removes entries. A backup user found here is already a member and is not offered.
     */
    private final Map<String, BoardUser> memberCache;

    /**
     * The dialog is created up front, so it exists before any check runs; the presence manager is
     * looked up once and reused.
     */
    public PingUserAlertsManager(Context context, View anchorView) {
        this.context = context;
        this.anchorView = anchorView;

        presenceManager = MepCoreManager.getInstance().getPresenceManager();
        alertDialog = new PingUserAlertsDialog();
        memberCache = new HashMap<>();
    }

    public interface BackupUserClickListener {
        void onBackupUserClick(User user);
    }

    /**
     * Merges the given users into pingTagCache: the existing JSON is parsed (on a parse error it
     * starts empty and old entries are lost), then each user's updatedTime is put as a string,
     * replacing an older entry. Example: cache {"a":"5"} with a at 7 and b at 3 gives
     * {"a":"7","b":"3"}.
     */
    private void updatePingTag(List<PresenceData> list) {

        JSONObject jsonObject = new JSONObject();
        if (!TextUtils.isEmpty(pingTagCache)) {
            try {
                jsonObject = new JSONObject(pingTagCache);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A JSONException stops the loop; entries put before it are still saved.
        try {
            for (PresenceData data : list) {
                // Stored as a string because getLastShowTime reads each value back with a String
                // cast.
                jsonObject.put(data.userId, String.valueOf(data.updatedTime));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String tag = jsonObject.toString();
        Log.d(TAG, "updateUserTag, value: {}", tag);
        pingTagCache = tag;
    }


    /**
     * Only users with status 400 are considered here. getLastShowTime returns -1 for a user never
     * alerted, so any real updatedTime passes the check, while an unchanged one is skipped.
     */
    private void checkOooStatus(List<BoardUser> members, List<PresenceData> list, UserBinder binder, boolean refresh) {
        Log.d(TAG, "checkOOOStatus: presenceDataList:{}", list);
        List<PresenceData> oooUsers = new ArrayList<>();
        for (PresenceData data : list) {
            // show alert for out-of-office users only
            if (isOooUser(data)) {
                // only show alert if given users's ooo reason has changed
                // FIXME: can the lastShowTime be older than presence data updated time?
                if (data.updatedTime != getLastShowTime(data.userId)) {
                    oooUsers.add(data);
                }
            }
            //todo 添加备用主持人ui
        }
        Log.d(TAG, "checkOOOStatus: oooList:{}", oooUsers);
        // On a refresh only users already in the current alert are kept, so a refresh never adds
        // new people to the banner.
        if (refresh) {
            filterPresenceData(oooUsers);
        }

        if (!oooUsers.isEmpty()) {
            // Names follow the order of oooUsers; a user missing from members adds no name.
            List<String> nameList = new ArrayList<>();
            for (PresenceData data : oooUsers) {
                for (BoardUser member : members) {
                    if (TextUtils.equals(member.getUserId(), data.userId)) {
                        nameList.add(DisplayNameUtils.getFullNameForBinder(member, binder));
                    }
                }
            }
            String msg, detail = "";
            boolean hasOfflineUser = false;
            if (oooUsers.size() == 1) {
                String status = "";
                // A reasonType of 0 or more goes through getStatusText, which gives text only for
                // 1. Example: reasonType 0 with customMessage "away" gives an empty status, so the
                // plain single message is used and the custom text is not consulted.
                if (oooUsers.get(0).reasonType >= 0) {
                    status = getStatusText(oooUsers.get(0).reasonType);
                } else if (!TextUtils.isEmpty(oooUsers.get(0).customMessage)) {
                    status = oooUsers.get(0).customMessage;
                }
                if (TextUtils.isEmpty(status)) {
                    msg = context.getString(StringRes.oooAlertSingle, String.join(", ", nameList));
                } else {
                    detail = status;
                    msg = context.getString(StringRes.oooAlertSingleWithDetail, String.join(", ", nameList));
                }
            } else {
                // Set for any multi-user alert, which makes getStatusIcon pick the offline icon.
                hasOfflineUser = true;
                msg = context.getString(StringRes.alertMultipleUsers, String.join(", ", nameList));
            }
            // Backup user and host are passed as null, so this alert never shows the backup row.
            alertDialog.show(context, anchorView, msg,
                    detail, hasOfflineUser, false, null, null, oooUsers, Collections.emptyList(), Collections.emptyList(), clickListener, callback);

            // Recording the alerted times is what stops the same users being alerted again on the
            // next non-refresh check.
            updatePingTag(oooUsers);
        } else {
            // Without refresh an empty result does nothing, and an alert already on screen stays.
            if (refresh) {
                // dismiss if the original alert was show but updated presence status has no OOO users any more
                dismiss();
            }
        }
    }

    /**
     * Sorts each user into a list: status 400 goes to oooUsers, status 300 with the idle flag goes
     * to idleUsers (only while the organisation idle alert is on), other status 300 goes to
     * offlineUsers, and other statuses are ignored. Each list skips users whose updatedTime equals
     * the cached one.
     */
    private void checkOfflineIdleStatus(List<BoardUser> members, List<PresenceData> list, UserBinder binder, boolean refresh) {
        Log.d(TAG, "checkOfflineIdleStatus: presenceDataList:{}", list);
        List<PresenceData> oooUsers = new ArrayList<>();
        List<PresenceData> offlineUsers = new ArrayList<>();
        List<PresenceData> idleUsers = new ArrayList<>();
        backupUser = null;
        // Read again on every run; the presence listener compares updates against this host.
        binderOwner = binder.getHost();

        boolean supportBackupHost = MyProfileInteractorImpl.getInstance().getCurrentUser().isBackupHostSupported();

        for (PresenceData data : list) {
            if (isOooUser(data)) {
                // FIXME: can the lastShowTime be older than presence data updated time?
                if (data.updatedTime != getLastShowTime(data.userId)) {
                    oooUsers.add(data);
                }
            } else if (isOfflineUser(data)) {
                if (isIdleUser(data)) {
                    // only show alert if given users's ooo reason has changed
                    if (isIdleAlertEnabled()
                            && data.updatedTime != getLastShowTime(data.userId)) {
                        idleUsers.add(data);
                        Log.d(TAG, "checkOfflineIdleOooStatus:idleList userId:{} updatedTime:{}", data.userId, data.updatedTime);
                    }
                } else {
                    // only show alert if given users's ooo reason has changed
                    if (data.updatedTime != getLastShowTime(data.userId)) {
                        offlineUsers.add(data);
                        Log.d(TAG, "checkOfflineIdleOooStatus:offlineList userId:{} updatedTime:{}", data.userId, data.updatedTime);
                    }
                }
            }

            //get backupHost
            if (supportBackupHost && BinderUtil.isInvitedMeet(binder)) {
                // 参会者中的 host
                if (data.userId.equals(binderOwner.getUserId())) {
                    // A backup user already in memberCache is a member of the binder and is not
                    // offered.
                    if (data.backupUser != null && !memberCache.containsKey(data.backupUser.getUserId())) {
                        backupUser = data.backupUser;
                    }
                }
            }
        }
        Log.d(TAG, "checkOfflineIdleOooStatus: oooList:{}", oooUsers);
        Log.d(TAG, "checkOfflineIdleOooStatus: offlineList:{}", offlineUsers);
        Log.d(TAG, "checkOfflineIdleOooStatus: idleList:{}", idleUsers);

        if (refresh) {
            filterPresenceData(oooUsers);
            filterPresenceData(offlineUsers);
            filterPresenceData(idleUsers);
        }

        if (oooUsers.isEmpty() && offlineUsers.isEmpty() && idleUsers.isEmpty()) {
            if (refresh) {
                // dismiss if the original alert was show but updated presence status has no OOO users any more
                dismiss();
            }
        } else {
            // Names are collected in the order ooo, offline, idle.
            List<String> nameList = new ArrayList<>();
            for (PresenceData data : oooUsers) {
                for (BoardUser member : members) {
                    if (TextUtils.equals(member.getUserId(), data.userId)) {
                        nameList.add(DisplayNameUtils.getFullNameForBinder(member, binder));
                    }
                }
            }

            for (PresenceData data : offlineUsers) {
                for (BoardUser member : members) {
                    if (TextUtils.equals(member.getUserId(), data.userId)) {
                        nameList.add(DisplayNameUtils.getFullNameForBinder(member, binder));
                    }
                }
            }

            for (PresenceData data : idleUsers) {
                for (BoardUser member : members) {
                    if (TextUtils.equals(member.getUserId(), data.userId)) {
                        nameList.add(DisplayNameUtils.getFullNameForBinder(member, binder));
                    }
                }
            }
            Log.d(TAG, "checkOfflineIdleOooStatus: nameList:{}", nameList.toString());

            String msg, detail = "";
            boolean hasOfflineUser = false, hasIdleUser = false;

            // 一共的总数量
            int totalSize = oooUsers.size() + offlineUsers.size() + idleUsers.size();

            // 如果只有一个人
            if (totalSize == 1) {

                // 只有离开的人
                if (idleUsers.size() == 1) {
                    hasIdleUser = true;
                    if (TextUtils.isEmpty(idleUsers.get(0).customMessage)) {
                        msg = context.getString(StringRes.idleAlertSingle, String.join(", ", nameList));
                    } else {
                        detail = idleUsers.get(0).customMessage;
                        // The custom message becomes the detail line and the message wording
                        // changes to the with-detail form.
                        msg = context.getString(StringRes.alertSingleWithDetail, String.join(", ", nameList));
                    }
                }

                // 离线的人
                else if (offlineUsers.size() == 1) {
                    hasOfflineUser = true;
                    if (!TextUtils.isEmpty(offlineUsers.get(0).customMessage)) {
                        detail = offlineUsers.get(0).customMessage;
                        msg = context.getString(StringRes.alertSingleWithDetail, String.join(", ", nameList));
                    } else {
                        msg = context.getString(StringRes.offlineAlertSingle, String.join(", ", nameList));
                    }
                }

                // 外出的人
                else if (oooUsers.size() == 1) {
                    String status = "";
                    if (oooUsers.get(0).reasonType >= 0) {
                        status = getStatusText(oooUsers.get(0).reasonType);
                    } else if (!TextUtils.isEmpty(oooUsers.get(0).customMessage)) {
                        status = oooUsers.get(0).customMessage;
                    }
                    if (TextUtils.isEmpty(status)) {
                        // With a backup user the backup wording is used whether or not there is a
                        // status; the status still goes to detail.
                        if (backupUser != null && BinderUtil.canAddUserToMeet(binder)) {
                            msg = context.getString(StringRes.oooAlertWithBackup, String.join(", ", nameList), DisplayNameUtils.getContactName(backupUser));
                        } else {
                            msg = context.getString(StringRes.oooAlertSingle, String.join(", ", nameList));
                        }
                    } else {
                        detail = status;
                        if (backupUser != null && BinderUtil.canAddUserToMeet(binder)) {
                            msg = context.getString(StringRes.oooAlertWithBackup, String.join(", ", nameList), DisplayNameUtils.getContactName(backupUser));
                        } else {
                            msg = context.getString(StringRes.oooAlertSingleWithDetail, String.join(", ", nameList));
                        }
                    }
                } else {
                    msg = "";
                }
            }

            // 多于一个人
            else {
                // Any multi-user alert sets the offline flag, so the offline icon is shown.
                hasOfflineUser = true;
                if (backupUser != null && BinderUtil.canAddUserToMeet(binder)) {
                    msg = context.getString(StringRes.alertMultipleWithBackup, String.join(", ", nameList), DisplayNameUtils.getContactName(backupUser));
                } else {
                    msg = context.getString(StringRes.alertMultipleUsers, String.join(", ", nameList));
                }
            }
            // Host and backup user go to the dialog so it can show the backup row and the listener
            // can compare later updates.
            alertDialog.show(context, anchorView, msg, detail, hasOfflineUser, hasIdleUser, backupUser, binderOwner, oooUsers, offlineUsers, idleUsers, clickListener, callback);

            // All three lists are recorded together, so each shown user is skipped until their
            // presence time changes.
            List<PresenceData> updateList = new ArrayList<>();
            updateList.addAll(oooUsers);
            updateList.addAll(offlineUsers);
            updateList.addAll(idleUsers);

            updatePingTag(updateList);
        }
    }


    /**
     * Read from the organisation config on each call, and only once a user has been classified
     * idle.
     */
    private boolean isIdleAlertEnabled() {
        //判断组织配置的开关是否开启
        boolean idleAlertEnabled = MepCoreManager.getInstance().getOrgConfig().isIdleAlertEnabled();
        Log.d(TAG, "checkOrgConfig: idleAlertEnabled: {}", idleAlertEnabled);
        return idleAlertEnabled;
    }

    /**
     * The viewer's own internal flag decides the path: internal viewers get only ooo alerts.
     */
    private void checkPresence(List<BoardUser> members, List<PresenceData> list, UserBinder binder, boolean refresh) {
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) {
            Log.d(TAG, "checkPresence: isInternalUser");
            checkOooStatus(members, list, binder, refresh);
        } else {
            Log.d(TAG, "checkPresence: isExternalUser");
            checkOfflineIdleStatus(members, list, binder, refresh);
        }
    }

    /**
     * Removes in place every entry not in the dialog's current entity. containsUser ignores
     * whether the alert is visible, so after a soft dismissal it still matches the users of the
     * hidden alert.
     */
    private void filterPresenceData(List<PresenceData> list) {
        Log.d(TAG, "filterPresenceData: before={}", list);
        Iterator<PresenceData> iterator = list.iterator();
        while (iterator.hasNext()) {
            PresenceData data = iterator.next();
            // remove if current presence user is not being shown in screen
            if (alertDialog != null && !alertDialog.containsUser(data)) {
                iterator.remove();
            }
        }
        Log.d(TAG, "filterPresenceData: after={}", list);
    }

    public void checkIfNeedShowAlert(UserBinder binder,
                                     List<String> userIds,
                                     List<BoardUser> members,
                                     BackupUserClickListener clickListener,
                                     boolean refresh) {
        // check whether feature is enabled
        if (!FeatureConfig.isPingUserAlertsEnabled()) {
            return;
        }

        this.binder = binder;
        this.userIds = userIds;
        this.members = members;
        this.clickListener = clickListener;

        // get full effect members list
        List<BoardUser> effectMembers = getEffectMembers(binder, userIds, members);
        // A null or empty result returns quietly; on a refresh the alert is already hidden by
        // softDismiss and stays hidden.
        if (effectMembers != null && !effectMembers.isEmpty()) {
            // get presence status of effect members
            presenceManager.queryList(effectMembers,
                    new ResultCallback<List<PresenceData>>() {
                        @Override
                        public void onCompleted(List<PresenceData> list) {
                            // Runs when the query completes, with the reduced member list used for
                            // names and the binder and refresh flag of this call.
                            checkPresence(effectMembers, list, binder, refresh);
                        }

                        @Override
                        public void onError(int errCode, String msg) {
                            // A failed query only logs, and any alert already on screen stays as
                            // it is. A failed refresh ends with a full dismissal.
                            Log.d(TAG, "checkIfNeedShowAlert mPresenceManager.queryList: errorCode {} message {}", errCode, msg);
                            if (refresh) {
                                PingUserAlertsManager.this.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Only 1 maps to text; any other value gives "", which callers treat as having no status.
     */
    private static String getStatusText(int status) {
        if (status == 1) {
            return AppContext.getString(StringRes.oooReasonText);
        } else {
            return "";
        }
    }

    /**
     * Returns the members whose presence has to be checked, or null when no alert should be shown.
     */
    private List<BoardUser> getEffectMembers(UserBinder binder, List<String> invitedUserIds, List<BoardUser> group) {
        // Binder or group null gives an empty list, not null.
        List<BoardUser> effectMembers = new ArrayList<>();
        if (binder != null && group != null) {
            // reduce the members list for logical review and implementation
            Iterator<BoardUser> groupIterator = group.iterator();
            while (groupIterator.hasNext()) {
                BoardUser user = groupIterator.next();
                // Removing here changes the caller's list itself, so the size checked below counts
                // only members still in the binder.
                if (user.isRemoved()) {
                    groupIterator.remove();
                } else {
                    memberCache.put(user.getUserId(), user);
                }
            }

            if (group.size() == 2) {
                // 2 person binder (excluding viewer), check the other member
                BoardUser effectMember = null;
                // Example: group [me, A] checks only A; any member with an empty id makes the
                // whole result null.
                for (BoardUser user : group) {
                    if (TextUtils.isEmpty(user.getUserId())) {
                        return null;
                    }

                    if (user.isMyself()) {
                        continue;
                    }
                    effectMember = user;
                }
                if (effectMember != null) {
                    if (effectMember.isInternalUser()) {
                        if (!effectMember.isPending()) {
                            if (!effectMember.isRemoved()) {
                                //针对当前用户的v2玻璃房过滤
                                if (binder.isGlassRoomV2()) {
                                    // In this kind of binder a member whose type is 10 is not
                                    // alerted on.
                                    if (effectMember.getType() != 10) {
                                        effectMembers.add(effectMember);
                                    }
                                } else {
                                    effectMembers.add(effectMember);
                                }
                            }
                        }
                    }
                }
            } else {
                if (invitedUserIds == null || invitedUserIds.isEmpty()) {
                    // something wrong, ingore
                    return null;
                }

                // Each id adds at most one member, the first match that is internal, not pending
                // and not removed; a duplicated id adds the same member twice. Example: group [me,
                // A, B] with ids ["B"] checks only B.
                for (String id : invitedUserIds) {
                    for (BoardUser user : group) {
                        if (TextUtils.equals(id, user.getUserId())) {
                            if (user.isInternalUser()) {
                                if (!user.isPending()) {
                                    if (!user.isRemoved()) {
                                        effectMembers.add(user);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG, "getEffectMemberForPingUserAlerts: {}", effectMembers.toString());
        return effectMembers;
    }

    /**
     * Returns -1 when the cache is empty, cannot be parsed or has no entry for the user, since get
     * throws JSONException for a missing key. Example: cache {"a":"7"} gives 7 for a and -1 for b.
     */
    private long getLastShowTime(String userId) {
        Log.d(TAG, "getPingUserAlertLastShowTime: sCacheValue: {}", pingTagCache);
        if (!TextUtils.isEmpty(pingTagCache)) {
            JSONObject result;
            long value;
            try {
                result = new JSONObject(pingTagCache);
                String time = (String) result.get(userId);
                Log.d(TAG, "getPingUserAlertLastShowTime: userId: {} -> value: {}", userId, time);
                value = Long.parseLong(time);
                return value;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Every idle user also passes isOfflineUser, which is why checkOfflineIdleStatus tests idle
     * inside its offline branch.
     */
    private boolean isIdleUser(PresenceData data) {
        return data.status == 300 && data.idle;
    }

    private boolean isOooUser(PresenceData data) {
        return data.status == 400;
    }

    private boolean isOfflineUser(PresenceData data) {
        return data.status == 300;
    }

    /**
     * Order matters: softDismiss keeps the dialog's entity and the presence listener, clearing the
     * cache makes getLastShowTime return -1 so every current user passes the time check, and
     * refresh then keeps only users of the hidden alert.
     */
    private void refreshOooBanner() {
        Log.d(TAG, "refreshOooBanner: ");
        softDismiss();
        PingUserAlertsManager.pingTagCache = "";
        checkIfNeedShowAlert(binder, userIds, members, clickListener, true);
    }

    /**
     * Holds one snackbar at a time; inner class because it reads the outer binder and context.
     * shown tracks whether it put the current snackbar on screen.
     */
    class PingUserAlertsDialog {
        private static final String TAG = "PingUserAlertsDialog";

        private Snackbar snackbar;

        /**
         * Snapshot of one alert; show sets the three user lists after construction. toString
         * leaves out the host and the lists.
         */
        class AlertEntity {
            Context context;
            View view;
            String message;
            String detail;
            boolean hasOfflineUser;
            final boolean hasIdleUser;
            User backupUser;
            User binderOwner;
            List<PresenceData> oooUsers;
            List<PresenceData> offlineUsers;
            List<PresenceData> idleUsers;

            public AlertEntity(Context context, View view, String message, String detail, boolean hasOfflineUser, boolean hasIdleUser, User backupUser, User binderOwner) {
                this.context = context;
                this.view = view;
                this.message = message;
                this.detail = detail;
                this.hasOfflineUser = hasOfflineUser;
                this.hasIdleUser = hasIdleUser;
                this.backupUser = backupUser;
                this.binderOwner = binderOwner;

            }

            @Override
            public String toString() {
                return "Entity{" +
                        "context=" + context +
                        ", view=" + view +
                        ", message='" + message + '\'' +
                        ", detail='" + detail + '\'' +
                        ", hasOfflineUser='" + hasOfflineUser + '\'' +
                        ", hasIdleUser='" + hasIdleUser + '\'' +
                        ", backupUser='" + backupUser + '\'' +
                        '}';
            }
        }

        /**
         * The last entity shown; kept after hide so containsUser and isMessageChanged still
         * compare against it.
         */
        private AlertEntity entity;

        /**
         * These views belong to the custom view of the latest snackbar and are replaced by each
         * createSnackbar.
         */
        TextView messageView;
        TextView detailView;
        private View view;
        private ImageView statusIcon;
        private ImageView closeButton;
        private TextView dismissText;

        private MXBackupUserItemView backupUserView;
        private TextView backupActionText;
        private ImageView expandIcon;
        private BackupUserClickListener listener;
        private Snackbar.Callback callback;
        private boolean shown = false;

        /**
         * The snackbar is indefinite, so it stays until hide dismisses it. The default content at
         * index 0 is hidden and the themed custom view is added in its place.
         */
        private Snackbar createSnackbar(AlertEntity entity) {
            Log.d(TAG, "createSnackbar: entity: {}", entity.toString());
            snackbar = Snackbar.make(entity.view, entity.message, Snackbar.LENGTH_INDEFINITE);
            // hide the default snackbar content, the custom view replaces it
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
            layout.getChildAt(0).setVisibility(View.GONE);

            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(entity.context, ThemeManager.getInstance().getThemeResId(entity.context));
            View customView = LayoutInflater.from(entity.context)
                    .cloneInContext(contextThemeWrapper)
                    .inflate(LayoutRes.pingUserAlertView, null);

            messageView = customView.findViewById(ViewIds2.messageText);
            detailView = customView.findViewById(ViewIds2.detailText);
            statusIcon = customView.findViewById(ViewIds2.statusIcon);
            backupUserView = customView.findViewById(ViewIds2.backupUserView);
            dismissText = customView.findViewById(ViewIds2.dismissText);
            backupActionText = customView.findViewById(ViewIds2.backupActionText);
            closeButton = customView.findViewById(ViewIds2.closeButton);
            expandIcon = customView.findViewById(ViewIds2.expandIcon);
            expandIcon.setRotation(0);
            closeButton.setOnClickListener(this::onCloseClick);
            dismissText.setOnClickListener(this::onDismissClick);
            layout.setPadding(0, 0, 0, 0);
            layout.addView(customView, 0);
            // Attaching the manager's callback is what registers the presence listener when this
            // snackbar appears; show sets callback before this runs.
            snackbar.addCallback(callback);
            return snackbar;
        }

        /**
         * Any offline or idle flag picks the offline icon; the ooo icon is used only when both are
         * false.
         */
        private int getStatusIcon(AlertEntity entity) {
            if (entity.hasOfflineUser || entity.hasIdleUser) {
                return DrawableIds.offlineStatusIcon;
            }
            return DrawableIds.oooStatusIcon;
        }

        private void onCloseClick(View view) {
            // Unlike softDismiss this runs the callback, so the presence listener is removed and
            // the host cleared.
            hide();
        }

        private void onDismissClick(View view) {
            hide();
        }

        private void onBackupClick(User backupUser, View view) {

            // Without a connection the alert stays open and the listener is not called.
            if (!AndroidUtils.checkConnectionAndBiz(context)) {
                Log.w(TAG, "onClick: no internet connection!");
                return;
            }

            if (listener != null) {
                listener.onBackupUserClick(backupUser);
            }

            hide();
        }

        /**
         * Rotation 0 marks the detail collapsed and 90 expanded.
         */
        private void toggleDetail(View view) {
            if (detailView.getVisibility() == View.VISIBLE) {
                detailView.setVisibility(View.GONE);
                expandIcon.setRotation(0);
            } else {
                detailView.setVisibility(View.VISIBLE);
                expandIcon.setRotation(90);
            }
        }


        private void show(Context context, View view, String msg, String detail, boolean hasOfflineUser, boolean hasIdleUser, User backupUser, User binderOwner, List<PresenceData> oooUsers, List<PresenceData> offlineUsers, List<PresenceData> idleUsers, BackupUserClickListener clickListener, Snackbar.Callback callback) {
            entity = new AlertEntity(context, view, msg, detail, hasOfflineUser, hasIdleUser, backupUser, binderOwner);
            entity.oooUsers = oooUsers;
            entity.offlineUsers = offlineUsers;
            entity.idleUsers = idleUsers;

            // Stored before showEntity because createSnackbar attaches this.callback to a new
            // snackbar.
            listener = clickListener;
            this.callback = callback;
            showEntity(entity);
        }


        private void showEntity(AlertEntity newEntity) {
            // Same anchor and already on screen: the views are updated in place and the snackbar
            // is not shown again.
            if (snackbar != null && shown && view == newEntity.view) {
                Log.d(TAG, "showEntity: isShown, entity={}", newEntity);

                // An empty message leaves the previous text in place.
                if (messageView != null && !TextUtils.isEmpty(newEntity.message)) {
                    messageView.setText(newEntity.message);
                }

                if (detailView != null) {
                    detailView.setVisibility(View.GONE);
                    if (!StringUtils.isEmpty(newEntity.detail)) {
                        // The detail is wrapped in double quotes, so detail On leave appears as
                        // "On leave" with the quotes.
                        detailView.setText("\"" + newEntity.detail + "\"");
                        detailView.setVisibility(View.VISIBLE);
                    }
                }

                statusIcon.setImageResource(getStatusIcon(newEntity));

                // Must follow the detail setup, because with a backup user it collapses the detail
                // behind the expand icon.
                updateBackupUserInfo(newEntity.binderOwner, newEntity.backupUser, !TextUtils.isEmpty(newEntity.detail));

                shown = true;
                return;
            }


            Log.d(TAG, "showEntity: entity={}", newEntity);

            // A new snackbar is needed when none exists or the anchor changed; otherwise the
            // existing one is refilled.
            if (snackbar == null || view != newEntity.view) {
                view = newEntity.view;
                snackbar = createSnackbar(newEntity);
            }

            if (messageView != null && !TextUtils.isEmpty(newEntity.message)) {
                messageView.setText(newEntity.message);
            }

            if (detailView != null) {
                detailView.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(newEntity.detail)) {
                    detailView.setText("\"" + newEntity.detail + "\"");
                    detailView.setVisibility(View.VISIBLE);
                }
            }

            statusIcon.setImageResource(getStatusIcon(newEntity));

            updateBackupUserInfo(newEntity.binderOwner, newEntity.backupUser, !TextUtils.isEmpty(newEntity.detail));

            shown = true;
            snackbar.show();
        }

        /**
         * The backup row needs a backup user and the outer binder (the last one checked) allowing
         * users to be added. It then replaces the close button with the dismiss text; without it
         * the detail visibility set by showEntity is left alone.
         */
        private void updateBackupUserInfo(User binderOwner, User backupUser, boolean hasDetailMessage) {
            Log.d(TAG, "updateBackupUserInfoView: backupUser={}, hasDetailMessage={}", backupUser, hasDetailMessage);
            if (backupUser != null && BinderUtil.canAddUserToMeet(binder)) {
                backupUserView.setVisibility(View.VISIBLE);
                dismissText.setVisibility(View.VISIBLE);
                backupActionText.setVisibility(View.VISIBLE);

                closeButton.setVisibility(View.GONE);
                backupUserView.setUser(backupUser, false);
                // The lambda keeps this backup user, so a later update with another backup user
                // sets a new listener.
                backupActionText.setOnClickListener((view) -> onBackupClick(backupUser, view));

                if (hasDetailMessage) {
                    detailView.setVisibility(View.GONE);
                    expandIcon.setVisibility(View.VISIBLE);
                    expandIcon.setOnClickListener(this::toggleDetail);
                } else {
                    expandIcon.setVisibility(View.GONE);
                }
            } else {
                backupUserView.setVisibility(View.GONE);
                dismissText.setVisibility(View.GONE);
                backupActionText.setVisibility(View.GONE);

                closeButton.setVisibility(View.VISIBLE);
                expandIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Needs shown, so presence updates for users of a hidden alert are ignored by the
         * listener.
         */
        boolean isShowingUser(PresenceData data) {
            return containsUser(data) && shown;
        }

        /**
         * shown is cleared last. Dismissing runs the snackbar callback unless softDismiss removed
         * it. The snackbar is dropped so the next show builds a new one.
         */
        public void hide() {
            if (snackbar != null && (snackbar.isShown() || shown)) {
                snackbar.dismiss();
                snackbar = null;
            }
            shown = false;
        }

        /**
         * Matches by user id across all three lists of the last entity; false before any alert was
         * shown.
         */
        boolean containsUser(PresenceData data) {
            if (entity == null) {
                return false;
            }
            if (entity.oooUsers != null) {
                for (PresenceData presenceData : entity.oooUsers) {
                    if (TextUtils.equals(data.userId, presenceData.userId)) {
                        return true;
                    }
                }
            }

            if (entity.offlineUsers != null) {
                for (PresenceData presenceData : entity.offlineUsers) {
                    if (TextUtils.equals(data.userId, presenceData.userId)) {
                        return true;
                    }
                }
            }

            if (entity.idleUsers != null) {
                for (PresenceData presenceData : entity.idleUsers) {
                    if (TextUtils.equals(data.userId, presenceData.userId)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Derives the status the same way checkOooStatus does and compares it with the shown
         * detail. Example: reasonType 1 against a detail equal to getStatusText(1) counts as
         * unchanged. Called only after isShowingUser, so entity is set.
         */
        boolean isMessageChanged(PresenceData data) {
            String msg = null;
            int status = data.reasonType;
            if (status >= 0) {
                msg = PingUserAlertsManager.getStatusText(status);
            } else if (!TextUtils.isEmpty(data.customMessage)) {
                msg = data.customMessage;
            }
            return !TextUtils.equals(msg, entity.detail);
        }

        public void softDismiss() {
            if (snackbar != null) {
                // The callback is taken off only this snackbar; createSnackbar adds it to the next
                // one, which registers the listener again when shown.
                snackbar.removeCallback(callback);
                hide();
            }
        }
    }


    /**
     * Full dismissal: the presence listener is removed and binderOwner cleared, also when no
     * snackbar is left to run the callback.
     */
    public void dismiss() {
        Log.d(TAG, "dismiss: ");
        if (alertDialog != null) {
            alertDialog.hide();
        }
        if (presenceManager != null) {
            presenceManager.removeListener(presenceListener);
        }
        binderOwner = null;
    }

    /** The user picked last in the mention picker (show); null before any pick. */
    private User selectedUser;

    public User getSelectedUser() {
        return selectedUser;
    }

    /**
     * The mention picker: lists the mentioned users (ids in newUsers, found among allUsers) who are
     * not members yet; the one picked becomes the selected user and goes to listener. With nobody
     * to offer nothing is shown. cancelable: whether the list closes on back or outside touch.
     */
    public void show(List<BoardUser> members, List<String> newUsers, List<BoardUser> allUsers,
                     BackupUserClickListener listener, boolean cancelable) {
        // Example: allUsers [A, B, C] with newUsers [B, C] and C already in members offers only B.
        List<User> candidates = new ArrayList<>();
        for (BoardUser user : allUsers) {
            if (newUsers.contains(user.getUserId()) && !BinderUtil.containsUser(members, user)) {
                candidates.add(user);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        String[] names = new String[candidates.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = DisplayNameUtils.getContactName(candidates.get(i));
        }
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
                .setTitle(StringRes.add_member)
                .setItems(names, (dialog, which) -> {
                    // which is the index into names, and names follows candidates, so it maps back
                    // to the picked user. listener is called without a null check.
                    selectedUser = candidates.get(which);
                    listener.onBackupUserClick(selectedUser);
                })
                .setNegativeButton(StringRes.cancel, null)
                .setCancelable(cancelable)
                .show();
    }
}
