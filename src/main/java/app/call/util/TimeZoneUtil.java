/*
 * Maps any time zone id onto a list of supported zones read from the asset time_zone_data.json. It
 * also formats instants after shifting them from one zone to another. The zone data loads on the
 * first resolveZoneId into two static lists kept in step, with each entry filled with its
 * TimeZone, English display name and offset. defaultZoneId tries the device zone, then the
 * organization's zone, then a fixed fallback. resolveZoneIdAsync resolves on the disk executor and
 * posts the answer to the main handler.
 */
package app.call.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.AppExecutors;

import core.AppContext;

import agenda.TimeZoneInfo;

import app.interactor.AppSession;
import app.interactor.ResultCallback;

import app.util2.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtil {

    /**
     * Filled only by loadZoneData, in step with each other: the same index refers to the same
     * zone. Both are reached only under the class lock held by resolveZoneId.
     */
    private static ArrayList<String> zoneIds = new ArrayList<String>();
    private static ArrayList<TimeZoneInfo> zoneInfos = new ArrayList<TimeZoneInfo>();

    /**
     * Tries three matches in order. First an exact id; then any supported id containing the
     * input's last path segment, so an unlisted "Europe/Paris" matches any supported id containing
     * "Paris"; then any supported zone with the same rules. An id unknown to TimeZone resolves as
     * GMT there, so it can still match a GMT-rule zone. Returns "" when nothing matches.
     */
    public static synchronized String resolveZoneId(String zoneId) {
        loadZoneData();

        if (zoneIds.contains(zoneId)) {
            return zoneId;
        }

        String[] words;
        for (String zone : zoneIds) {
            words = zoneId.split("/");
            if (words.length > 0 && zone.contains(words[words.length - 1])) {
                return zone;
            }
        }

        TimeZone timeZone = TimeZone.getTimeZone(zoneId);
        for (TimeZoneInfo info : zoneInfos) {
            if (timeZone.hasSameRules(info.getTimeZone())) {
                return info.getName();
            }
        }

        return "";
    }

    /**
     * Used only by isSameLocalTime. It subtracts the raw-offset difference: origin 0 and target +2
     * h raise millis by 7,200,000. One hour is then added or removed when exactly one zone is in
     * daylight time at the shifted instant. The output shows abbreviated month, day and year, with
     * no time of day.
     */
    private static String formatDateTimeInZone(Context context, long millis,
            TimeZone originSourceTimeZone, TimeZone targetSourceTimeZone) {
        if (originSourceTimeZone != null && targetSourceTimeZone != null) {
            millis = millis -
                    (originSourceTimeZone.getRawOffset() - targetSourceTimeZone.getRawOffset());
            //calculate DST if either origin or target is in DST. Suppose 1 hour is the offset.
            if (!originSourceTimeZone.inDaylightTime(new Date(millis)) &&
                    targetSourceTimeZone.inDaylightTime(new Date(millis))) {
                millis = millis + 3600 * 1000;
            } else if (originSourceTimeZone.inDaylightTime(new Date(millis)) &&
                    !targetSourceTimeZone.inDaylightTime(new Date(millis))) {
                millis = millis - 3600 * 1000;
            }
        }
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Applies the same shift as formatDateTimeInZone and formats with the same flags: abbreviated
     * month, day and year, with no time of day.
     */
    public static String formatTimeInZone(Context context, long millis,
            TimeZone originSourceTimeZone, TimeZone targetSourceTimeZone) {
        if (originSourceTimeZone != null && targetSourceTimeZone != null) {
            millis = millis -
                    (originSourceTimeZone.getRawOffset() - targetSourceTimeZone.getRawOffset());
            //calculate DST if either origin or target is in DST. Suppose 1 hour is the offset.
            if (!originSourceTimeZone.inDaylightTime(new Date(millis)) &&
                    targetSourceTimeZone.inDaylightTime(new Date(millis))) {
                millis = millis + 3600 * 1000;
            } else if (originSourceTimeZone.inDaylightTime(new Date(millis)) &&
                    !targetSourceTimeZone.inDaylightTime(new Date(millis))) {
                millis = millis - 3600 * 1000;
            }
        }
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Applies the same shift and also shows the time of day, in 24- or 12-hour form per the flag
     * from AndroidUtils.
     */
    public static String formatDateTimeLocalized(Context context, long millis, TimeZone originSourceTimeZone, TimeZone targetSourceTimeZone) {
        if (originSourceTimeZone != null && targetSourceTimeZone != null) {
            millis = millis -
                    (originSourceTimeZone.getRawOffset() - targetSourceTimeZone.getRawOffset());
            //calculate DST if either origin or target is in DST. Suppose 1 hour is the offset.
            if (!originSourceTimeZone.inDaylightTime(new Date(millis)) &&
                    targetSourceTimeZone.inDaylightTime(new Date(millis))) {
                millis = millis + 3600 * 1000;
            } else if (originSourceTimeZone.inDaylightTime(new Date(millis)) &&
                    !targetSourceTimeZone.inDaylightTime(new Date(millis))) {
                millis = millis - 3600 * 1000;
            }
        }
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | AndroidUtils.is24HourFormatFlag(context));
    }

    /**
     * The organization's zone is looked up only when the device zone does not resolve.
     */
    public static String defaultZoneId() {
        String defaultId = TimeZone.getDefault().getID();
        String resolvedId = resolveZoneId(defaultId);
        if (TextUtils.isEmpty(resolvedId)) {
            defaultId = AppSession.getInstance().getOrganization().getTimeZoneId();
            if (defaultId != null && !TextUtils.isEmpty(defaultId)) {
                resolvedId = resolveZoneId(defaultId);
            }
        }

        if (TextUtils.isEmpty(resolvedId)) {
            // Used when neither the device zone nor the organization's zone resolves to a
            // supported one.
            resolvedId = "America/Los_Angeles";
        }

        return resolvedId;
    }

    /**
     * Fills the given info in place from its name. The display name comes in English, and the
     * offset comes from DateFormatter.
     */
    public static void fillZoneInfo(TimeZoneInfo info) {
        TimeZone timeZone = TimeZone.getTimeZone(info.getName());
        info.setTimeZone(timeZone);
        // Decided from the current moment, so the same zone gets a daylight or a standard display
        // name depending on when it is filled.
        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
            info.setDisplay(timeZone.getDisplayName(true, TimeZone.LONG, Locale.ENGLISH));
        } else {
            info.setDisplay(timeZone.getDisplayName(Locale.ENGLISH));
        }
        info.setTzOffset(DateFormatter.getTzOffset(timeZone));
    }

    public static TimeZoneInfo createZoneInfo(String zoneName) {
        TimeZoneInfo zoneInfo = new TimeZoneInfo();
        zoneInfo.setName(zoneName);
        fillZoneInfo(zoneInfo);
        return zoneInfo;
    }

    /**
     * Loads only while the id list is empty; an asset holding an empty array leaves it empty, so
     * the load is tried again on each call.
     */
    private static void loadZoneData() {
        if (zoneIds.isEmpty()) {
            Context context = AppContext.getContext();
            String text = AssetUtil.readAssetText(context, "time_zone_data.json");
            JsonArray array = new JsonParser().parse(text).getAsJsonArray();
            Gson gson = new Gson();
            TimeZoneInfo info;
            for (JsonElement json : array) {
                info = gson.fromJson(json, TimeZoneInfo.class);
                fillZoneInfo(info);
                zoneIds.add(info.getName());
                zoneInfos.add(info);
            }
        }
    }

    /**
     * Returns at once; the callback later runs through the main handler with the resolved id or
     * "".
     */
    public static void resolveZoneIdAsync(String zoneId, ResultCallback<String> callback) {
        AppExecutors.diskIO().execute(() -> resolveAndDeliver(zoneId, callback));
    }

    /**
     * True when the instant, shifted from utc into each zone, formats to the same date text, so it
     * compares calendar days rather than clock times.
     */
    public static boolean isSameLocalTime(Context context, long timestamp, TimeZone utc,
            TimeZone tz1, TimeZone tz2) {
        return TextUtils.equals(formatDateTimeInZone(context, timestamp, utc, tz1),
                formatDateTimeInZone(context, timestamp, utc, tz2));
    }

    private static void deliverResult(ResultCallback<String> callback, String result) {
        callback.onCompleted(result);
    }

    private static void resolveAndDeliver(String zoneId, ResultCallback<String> callback) {
        String result = resolveZoneId(zoneId);
        // Resolution, including a first-time asset load, runs on the disk thread; only the
        // callback moves to the main thread.
        AppExecutors.mainHandler().post(() -> deliverResult(callback, result));
    }
}
