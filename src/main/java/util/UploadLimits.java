package util;

import android.content.Context;

import app.interactor.PlanManager;

/**
 * How many files the user's plan lets one upload take ("upload_files_max" of the plan's user
 * settings; 0, the default, means no limit, as for the plan's other limits in UserCapUtil).
 */
public class UploadLimits {

    public static long getMaxFiles() {
        return PlanManager.getInstance().getLong(1, "upload_files_max", 0);
    }

    /** Whether count files are more than one upload may take. */
    public static boolean isOverLimit(Context context, int count) {
        long max = getMaxFiles();
        return max > 0 && count > max;
    }

    /** Whether count files may be uploaded at once. */
    public static boolean check(Context context, int count) {
        return !isOverLimit(context, count);
    }
}
