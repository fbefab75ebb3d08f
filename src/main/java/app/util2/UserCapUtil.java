/*
 * Reads plan limits through PlanManager and enforces them for board members, meeting users,
 * meeting duration, upload sizes and file types. Each value is read with a scope argument: 1 for
 * most readers, and 0 for the Raw readers and a few meeting switches. A limit of 0 disables its
 * check. A check that hits its limit shows a Material dialog, calls the MeetAnalytics listener, or
 * posts a BusEvent on the default EventBus (190 for body size, 191 for cloud size), depending on
 * the check.
 */
package app.util2;


import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.List;
import java.util.Locale;

import core.AppContext;
import app.event.BusEvent;
import app.files.FileInfo;
import app.text.TextUtil;
import app.interactor.PlanManager;
import app.model2.UserBinder;
import app.res.StringRes;
import app.res.FeatureFlags;
import app.sdk.MeetAnalytics;
import app.sdk.MeetListener;
import app.sdk.MeetListenerImpl;
import app.util.array.ListenerSet;
import com.belrazo.binder.ui.meet.MeetManager;

public class UserCapUtil {
    private static final String TAG = "UserCapUtil";

    /**
     * Reads the board member cap from scope 1; 0, the default, means no cap.
     */
    public static long getBoardUsersMax() {
        return PlanManager.getInstance().getLong(1, "board_users_max", 0);
    }

    public static long getClientMaxBodySize() {
        return PlanManager.getInstance().getLong(1, "client_max_body_size", 0);
    }

    public static long getMeetDurationMax() {
        return PlanManager.getInstance().getLong(1, "meet_duration_max", 0);
    }

    public static boolean isMeetRecordingAllowed() {
        // Any nonzero value means allowed, and a missing setting defaults to 1, so it is allowed.
        // Unlike isRecordingAllowed, this reads scope 0.
        return PlanManager.getInstance().getLong(0, "allow_meet_recording", 1) != 0;
    }

    public static boolean isMeetTelephonyAllowed() {
        return PlanManager.getInstance().getLong(0, "allow_meet_telephony", 1) != 0;
    }

    public static boolean isMeetVoipAllowed() {
        return PlanManager.getInstance().getLong(0, "allow_meet_voip", 1) != 0;
    }

    /**
     * The Raw readers use scope 0 with the same keys and defaults as their scope 1 counterparts.
     */
    public static long getMeetDurationMaxRaw() {
        return PlanManager.getInstance().getLong(0, "meet_duration_max", 0);
    }

    public static long getBoardHistoryMax() {
        return PlanManager.getInstance().getLong(1, "board_history_max", 0);
    }

    public static long getSessionUsersMax() {
        // A missing value defaults to 9999 users.
        return PlanManager.getInstance().getLong(1, "session_users_max", 9999);
    }

    public static long getSessionUsersMaxRaw() {
        return PlanManager.getInstance().getLong(0, "session_users_max", 9999);
    }

    private  static List<String> getStringList(String key) {
        return PlanManager.getInstance().getStringList(1, key);
    }

    private static long getLongSetting(int scope, String key, long defaultValue) {
        return PlanManager.getInstance().getLong(scope, key, defaultValue);
    }

    private static long getUserLongSetting(String key, long defaultValue) {
        return getLongSetting(1, key, defaultValue);
    }

    private static boolean getBooleanSetting(int scope, String key, boolean defaultValue) {
        // Booleans are stored as longs: true maps to a default of 1, and any nonzero value reads
        // back as true.
        return getLongSetting(scope, key, defaultValue ? 1 : 0) != 0;
    }

    private static boolean getUserBooleanSetting(String key, boolean defaultValue) {
        return getBooleanSetting(1, key, defaultValue);
    }

    public static long getUserCloudMax() {
        return getUserLongSetting("user_cloud_max", 0);
    }

    /**
     * Shows alert dialog for an exceeded limit
     * @param titleResource Resource ID of the dialog message, or 0 for the default one.
     */
    public static void showLimitDialog(Context context, int capName, long limit, int titleResource) {
        // The title formats StringRes.LIMIT_EXCEEDED with capName and limit, and the message is
        // titleResource or the default. A null button listener just dismisses the dialog.
        Resources resources = context.getResources();
        String title = resources.getString(StringRes.LIMIT_EXCEEDED, capName, limit);
        int titleResourceId;
        if (titleResource != 0) {
            titleResourceId = titleResource;
        } else {
            titleResourceId = StringRes.DEFAULT_TITLE;
        }

        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context);
        builder.setTitle(title)
        .setMessage(titleResourceId)
        .setPositiveButton(StringRes.OK, null);
        builder.show();
    }

    /**
     * Shows alert dialog of error
     */
    public static void showErrorDialog(Context context) {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context);
        builder.setMessage(StringRes.LIMIT_REACHED)
        .setPositiveButton(StringRes.OK, null);
        builder.show();
    }

    public static boolean handleErrorCode(int code) {
        // Handles codes 413 and 120. Passing the limit itself as the count makes the check fire
        // whenever a limit is set: limit 10 gives 10 > 9. The result is true even when no limit is
        // set.
        if (code == 413 || code == 120) {
            enforceBoardUsersLimit(UserCapUtil.getBoardUsersMax());
            return true;
        }
        return false;
    }

    public static boolean enforceBoardUsersLimit(long num) {
        long limit = UserCapUtil.getBoardUsersMax();
        // num > limit - 1 means num >= limit: with limit 5, a count of 5 is reached and 4 is not.
        if (limit > 0 && num > limit - 1) {
            if (MeetAnalytics.getListener() != null) {
                MeetAnalytics.getListener().onLimitReached();
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the limit dialog when attendeeCount exceeds the board users limit.
     * @param titleResource Resource ID of the dialog message, or 0 for the default one.
     * @return true when the limit is exceeded
     */
    public static boolean checkBoardUsersNumLimit(Context context, int attendeeCount, int titleResource) {
        boolean result = false;
        long nBinderUsersMax = getBoardUsersMax();
        Log.d(TAG, "checkBoardUsersNumLimitation: attendeeCount={}, nBinderUsersMax={}", attendeeCount, nBinderUsersMax);
        // The test is strictly greater: with limit 10, 10 attendees pass and 11 show the dialog,
        // while checkAttendeeLimitWithType already stops at 10.
        if (nBinderUsersMax > 0 && attendeeCount > nBinderUsersMax) {
            result = true;
            showLimitDialog(context, attendeeCount, nBinderUsersMax, titleResource);
        }
        return result;
    }

    public static boolean checkAttendeeLimit(Context context, int attendeeCount) {
        // A title of 0 selects the default dialog message.
        return checkAttendeeLimitWithType(context, attendeeCount, 0);
    }

    /**
     * Shows the limit dialog when attendeeCount reaches the board users limit.
     * @return true when the limit is reached
     */
    public static boolean checkAttendeeLimitWithType(Context context, int attendeeCount, int title) {
        boolean result = false;
        long nBinderUsersMax = getBoardUsersMax();
        if (nBinderUsersMax > 0 && attendeeCount >= nBinderUsersMax) {
            result = true;
            showLimitDialog(context, attendeeCount, nBinderUsersMax, title);
        }
        return result;
    }

    /**
     * Checks only the body-size cap and posts no event; a null file is not over the limit.
     */
    public static boolean checkFileSizeLimit(FileInfo fileInfo) {
        boolean reached = false;
        if (fileInfo == null) {
            return reached;
        }

        long limit  = UserCapUtil.getClientMaxBodySize();
        if (limit > 0 && fileInfo.getSize() > limit) {
            reached = true;
        }

        return reached;
    }
    
    public static boolean enforceUploadSizeLimit(long bytesToUpload) {
        // A size of zero or less never counts as over a limit.
        if (bytesToUpload <= 0) {
            return false;
        }

        long clientMaxBodySize = UserCapUtil.getClientMaxBodySize();
        long userCloudMax = UserCapUtil.getUserCloudMax();
        // The body-size cap is checked before the cloud cap, so a file over both posts only 190.
        // Each hit stores its cap in AppContext before posting the event. Example: with caps of
        // 100 and 50, a size of 60 passes the first check and posts 191.
        if (clientMaxBodySize > 0 && bytesToUpload > clientMaxBodySize) {
            AppContext.getInstance().setClientMaxBodySize(clientMaxBodySize);
            BusEvent event = new BusEvent(190);
            EventBus.getDefault().post(event);
            return true;
        }
        if (userCloudMax > 0 && bytesToUpload > userCloudMax) {
            AppContext.getInstance().setUserCloudMax(userCloudMax);
            BusEvent event = new BusEvent(191);
            EventBus.getDefault().post(event);
            return true;
        }

        return false;
    }

    public static boolean checkFileSizeLimitByPath(String file) {
        boolean reached = false;
        if (TextUtil.isBlank(file)) {
            return reached;
        }

        // The int size widens to long; a size of 0 or less returns false.
        int size = FileSizeUtil.getFileSize(file);
        return enforceUploadSizeLimit(size);
    }

    public static boolean checkFilesTotalLimit(List<String> files) {
        boolean reached = false;
        if (files == null) {
            return reached;
        }

        long totalSize = 0;
        // Each file is checked alone first, which may post its own event and stops the loop at the
        // first oversize file.
        for (String file : files) {
            reached = checkFileSizeLimitByPath(file);
            if (reached) {
                return reached;
            }

            int size = FileSizeUtil.getFileSize(file);
            totalSize += size;
        }

        long userCloudMax = UserCapUtil.getUserCloudMax();
        // The total must stay below the cloud cap, so reaching it exactly fails. Example: cap 100
        // with files of 40 and 60 passes each single check, totals 100, and posts 191. Unlike
        // enforceUploadSizeLimit, this path does not store the cap in AppContext.
        if (userCloudMax == 0 || totalSize < userCloudMax) {
            return reached;
        }

        reached = true;

        BusEvent event = new BusEvent(191);
        EventBus.getDefault().post(event);

        return reached;
    }

    public static boolean checkFileObjectLimit(FileInfo fileInfo) {
        boolean reached = false;
        if (fileInfo == null) {
            return reached;
        }

        long size = fileInfo.getSize();
        return enforceUploadSizeLimit(size);
    }

    public static boolean isFileTypeAllowed(String filePath) {
        boolean allowed = true;

        if (TextUtils.isEmpty(filePath)) {
            return allowed;
        }

        // The whole argument is lowercased and given a leading dot, so "PDF" and ".pdf" both
        // become ".pdf", while "a.pdf" becomes ".a.pdf"; matching is exact list membership.
        String fileName = filePath.toLowerCase();
        if(!fileName.startsWith(".")) {
            fileName = "." + fileName;
        }

        List<String> typeList = getAllowedFileTypes();
        // An empty allowed-type list allows every type.
        if (TextUtils.isEmpty(fileName) || typeList.isEmpty()) {
            return allowed;
        }

        allowed = typeList.contains(fileName);

        return allowed;
    }
    
    public static boolean checkFileObjectsTotalLimit(List<FileInfo> fileInfos) {
        boolean reached = false;
        if (fileInfos == null) {
            return reached;
        }

        long totalSize = 0;
        // Follows the same steps as checkFilesTotalLimit, using each FileInfo's size instead of
        // reading files by path.
        for (FileInfo info : fileInfos) {
            reached = checkFileObjectLimit(info);
            if (reached) {
                return reached;
            }

            long size = info.getSize();
            totalSize += size;
        }

        long userCloudMax = UserCapUtil.getUserCloudMax();
        if (userCloudMax == 0 || totalSize < userCloudMax) {
            return reached;
        }

        reached = true;

        BusEvent event = new BusEvent(191);
        EventBus.getDefault().post(event);

        return reached;
    }

    public static boolean areFileTypesAllowed(List<String> filePaths) {
        boolean allAllowed = true;
        if (filePaths == null || filePaths.isEmpty()) {
            return allAllowed;
        }

        // Stops at the first disallowed path; null or empty input allows all.
        for (String path : filePaths) {
            allAllowed = isFileTypeAllowed(path);
            if (!allAllowed) {
                return allAllowed;
            }
        }

        return allAllowed;
    }

    public static boolean checkMeetUsersLimit(String meetId, int nErrCode) {
        boolean bResult = false;
        // Codes 413 and 130 return true, whether or not a listener is told. In a meeting the scope
        // 1 cap goes to checkSessionUsersLimit as the user count; otherwise the scope 0 cap goes
        // to checkUsersLimitForSession with the meeting id. Passing a cap as the count makes those
        // checks fire whenever a cap is set.
        if (nErrCode == 413 || nErrCode == 130) {
            bResult = true;
            long sessionUsers = UserCapUtil.getSessionUsersMax();
            if (!MeetManager.getInstance().isInMeet()) {
                sessionUsers = UserCapUtil.getSessionUsersMaxRaw();
            }

            if (MeetManager.getInstance().isInMeet()) {
                UserCapUtil.checkSessionUsersLimit(true, sessionUsers);
            } else {
                UserCapUtil.checkUsersLimitForSession(meetId, sessionUsers);
            }
        }

        return bResult;
    }

    public static boolean checkMeetUsersLimitCode(int nErrCode) {
        boolean bResult = false;
        if (nErrCode == 120 || nErrCode == 130) {
            bResult = true;
            // Handles codes 120 and 130. When a meeting is in progress but this user is not in it,
            // the scope 0 meet_duration_max value is passed as the count instead.
            long value = getSessionUsersMax();
            if (MeetManager.isMeetInProgress() && !MeetManager.getInstance().isInMeet()) {
                value = getMeetDurationMaxRaw();
            }
            checkSessionUsersLimit(true, value);
        }

        return bResult;
    }

    public static boolean checkMeetDurationLimit(long lMaxSeconds) {
        long limit = UserCapUtil.getMeetDurationMax();
        // Only a MeetListenerImpl is told, through onDurationLimit; the method still returns true
        // with any other listener or with none.
        if (limit > 0 && lMaxSeconds > limit) {
            if (MeetAnalytics.getListener() != null) {
                MeetListener listener = MeetAnalytics.getListener();
                if (listener instanceof MeetListenerImpl) {
                    ((MeetListenerImpl)listener).onDurationLimit(limit);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks whether the session users has reached the limit in Meeting
     * @return true when reached limit
     */
    public static boolean checkMeetUsersLimitSession(boolean showErrorMessage, long numSessionUsers) {
        // Always uses the scope 0 cap, with a test of >= limit - 1: with limit 10, 9 users count
        // as reached and the listener is told 10.
        long limit  = UserCapUtil.getSessionUsersMaxRaw();
        if (limit > 0 && numSessionUsers >= limit - 1) {
            if (showErrorMessage && MeetAnalytics.getListener() != null) {
                MeetAnalytics.getListener().onUsersLimit(limit, numSessionUsers + 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks whether the session users has reached the limit
     * @return true when reached limit
     */
    public static boolean checkSessionUsersLimit(boolean showErrorMessage, long numSessionUsers) {
        // A meeting in progress switches to the scope 0 cap. With limit 10, 9 users pass, and 10
        // are reached and reported as 11.
        long limit = UserCapUtil.getSessionUsersMax();
        if (MeetManager.isMeetInProgress()) {
            limit = UserCapUtil.getSessionUsersMaxRaw();
        }

        if (limit > 0 && numSessionUsers > limit - 1) {
            if (showErrorMessage && MeetAnalytics.getListener() != null) {
                MeetAnalytics.getListener().onUsersLimit(limit, numSessionUsers + 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Same as above, but numSessionUsers equal to limit - 1 also counts as reached
     * @return true when reached limit
     */
    public static boolean checkSessionUsersLimitInclusive(boolean showErrorMessage, long numSessionUsers) {
        long limit = UserCapUtil.getSessionUsersMax();
        if (MeetManager.isMeetInProgress()) {
            limit = UserCapUtil.getSessionUsersMaxRaw();
        }
        // Example: with limit 10, 9 users count as reached here but not in checkSessionUsersLimit.
        if (limit > 0 && numSessionUsers >= limit - 1) {
            if (showErrorMessage && MeetAnalytics.getListener() != null) {
                MeetAnalytics.getListener().onUsersLimit(limit, numSessionUsers + 1);
            }
            return true;
        }
        return false;
    }

    public static boolean checkUsersLimitForSession(String sessionId, long numSessionUsers) {
        boolean bResult = false;
        long limit = UserCapUtil.getSessionUsersMax();
        // Picks the scope by whether this user is in a meeting, not by isMeetInProgress as
        // checkSessionUsersLimit does.
        if (!MeetManager.getInstance().isInMeet()) {
            limit = UserCapUtil.getSessionUsersMaxRaw();
        }
        if (limit > 0 && numSessionUsers > limit - 1) {
            MeetListener listener = MeetAnalytics.getListener();
            if (listener != null) {
                if (MeetManager.getInstance().isInMeet()) {
                    listener.onUsersLimit(limit, numSessionUsers + 1);
                } else {
                    // Outside a meeting a MeetListenerImpl gets the session id and limit, while
                    // any other listener gets the general users-limit call.
                    if (listener instanceof MeetListenerImpl) {
                        ((MeetListenerImpl)listener).onUsersLimitForSession(sessionId, limit);
                    } else {
                        listener.onUsersLimit(limit, numSessionUsers + 1);
                    }
                }
            }
            bResult = true;
        }

        return bResult;
    }

    public static boolean isRecordingAllowed() {
        // Reads the same key as isMeetRecordingAllowed, but from scope 1.
        return getUserBooleanSetting("allow_meet_recording", true);
    }

    public static boolean isTelephonyAllowed() {
        return getUserBooleanSetting("allow_meet_telephony", true);
    }

    public static boolean isVoipAllowed() {
        return getUserBooleanSetting("allow_meet_voip", true);
    }

    /**
     * This method and the ones below it up to showLimitExceededAlert only delegate under other
     * names, passing values through unchanged.
     */
    public static boolean handleError(int code) {
        return handleErrorCode(code);
    }

    public static boolean checkFileTypeAllowed(String filePath) {
        return isFileTypeAllowed(filePath);
    }

    public static boolean isFileSizeAllowed(long bytesToUpload) {
        // Negates enforceUploadSizeLimit, so checking a size can still store a cap and post event
        // 190 or 191.
        return !enforceUploadSizeLimit(bytesToUpload);
    }

    public static boolean exceedsFileSizeLimit(FileInfo fileInfo) {
        return checkFileSizeLimit(fileInfo);
    }

    public static long getMaxUserCount() {
        return getSessionUsersMax();
    }

    public static long getUserLimit() {
        return getSessionUsersMax();
    }

    public static boolean isUserLimitExceeded(boolean showErrorMessage, long numSessionUsers) {
        return checkSessionUsersLimit(showErrorMessage, numSessionUsers);
    }

    public static boolean isLimitReached(boolean showErrorMessage, long numSessionUsers) {
        return checkSessionUsersLimit(showErrorMessage, numSessionUsers);
    }

    public static boolean checkLimitExceeded(boolean showErrorMessage, long numSessionUsers) {
        return checkSessionUsersLimit(showErrorMessage, numSessionUsers);
    }

    public static boolean isCapReached(Context context, int attendeeCount) {
        return checkAttendeeLimit(context, attendeeCount);
    }

    public static long maxMemberCount() {
        return getBoardUsersMax();
    }

    public static void showUserCapReached(Context context) {
        showErrorDialog(context);
    }

    public static void showBoardUsersLimitDialog(Context context, int count, long limit, int titleResource) {
        showLimitDialog(context, count, limit, titleResource);
    }

    public static void showBoardUsersLimit(Context context, int count, long limit, int titleResource) {
        showLimitDialog(context, count, limit, titleResource);
    }

    public static void showUsersLimitDialog(Context context, int count, long limit, int titleResource) {
        showLimitDialog(context, count, limit, titleResource);
    }

    public static void showLimitExceededAlert(Context context, int count, long limit, int titleResource) {
        showLimitDialog(context, count, limit, titleResource);
    }

    /** Why the server refused the session (auth errors 150/160/170): the session expired. */
    public static String getAuthErrorReason() {
        // Returns the localized session-expired text from StringRes.
        return AppContext.getString(StringRes.session_expired_message);
    }

    /** This app's version name and code, e.g. "1.0 (1)". */
    public static String getVersionInfo() {
        Context context = AppContext.getContext();
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Example: versionName "2.3" and versionCode 41 give "2.3 (41)"; an unknown package
            // yields "".
            return info.versionName + " (" + info.versionCode + ")";
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static List<String> getAllowedFileTypes() {
        // Reads the list from scope 1; an empty list makes isFileTypeAllowed accept every type.
        return getStringList("client_allowed_file_types");
    }

    /**
     * Return intersection set of two string list. Output type:comma separated token.
     */
    public static String getAllowedFileTypesText() {
        StringBuilder builder = new StringBuilder();
        // The feature-flag types and the plan's types are combined by intersectFileTypes, then
        // uppercased and joined with ", ", giving e.g. "PDF, DOC"; no types give "".
        String []fileTypes = intersectFileTypes(FeatureFlags.getInstance().getFileTypes(), UserCapUtil.getAllowedFileTypes());
        for (int i=0; i < fileTypes.length; ++i) {
            builder.append(fileTypes[i].toUpperCase(Locale.getDefault()));
            if (!(i == fileTypes.length - 1))
                builder.append(", ");
        }

        return builder.toString();
    }


    /**
     * Return intersection set of 2 string lists, or the non-empty one if the other is empty.
     */
    private static String[] intersectFileTypes(List<String> list1, List<String> list2) {
        ListenerSet<String> set1 = new ListenerSet<String>(3);
        ListenerSet<String> set2 = new ListenerSet<String>(3);
        if (list1 != null) {
            for (String type : list1) {
                // A leading dot is dropped and the case lowered, so ".PDF" and "pdf" compare
                // equal.
                if (type.startsWith(".")) {
                    String option = type.substring(1);
                    set1.add(option.toLowerCase(Locale.getDefault()));
                } else {
                    set1.add(type.toLowerCase(Locale.getDefault()));
                }
            }
        }

        if (list2 != null) {
            for (String type : list2) {
                if (type.startsWith(".")) {
                    type = type.substring(1);
                    set2.add(type.toLowerCase(Locale.getDefault()));
                } else {
                    set2.add(type.toLowerCase(Locale.getDefault()));
                }
            }
        }

        // An empty side does not filter: the other side is returned whole, and two empty sides
        // give an empty array. Otherwise only types found in both remain, e.g. {pdf, doc} and
        // {pdf} give {pdf}.
        if (set1.isEmpty() || set2.isEmpty()) {
            if (set1.isEmpty()) {
                return set2.toArray(new String[0]);
            } else {
                return set1.toArray(new String[0]);
            }
        } else {
            set1.retainAll(set2);
            return set1.toArray(new String[0]);
        }
    }

    public static long getHistoryExpiredMillis() {
        long nExpiredMillis = 0L;
        long lCreatedTimestampMillis = System.currentTimeMillis();
        UserBinder binder = AppContext.getInstance().getCurrentBinder();
        if (binder != null) {
            long updated = binder.getUpdatedTime();
            // Starts from now, or from the binder's update time when that is later.
            if (lCreatedTimestampMillis <= updated) {
                lCreatedTimestampMillis = updated;
            }
        }

        long lLifetimeDays = UserCapUtil.getBoardHistoryMax();
        // The board_history_max value is subtracted as it is from the millisecond time: a time of
        // 1,000,000 and a value of 200 give 999,800. A value of 0, or one larger than the time,
        // returns 0.
        if (0 != lLifetimeDays && lCreatedTimestampMillis >= lLifetimeDays) {
            nExpiredMillis = lCreatedTimestampMillis - lLifetimeDays;
        }

        return nExpiredMillis;
    }
}
