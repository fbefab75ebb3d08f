/*
 * Static Android helpers that are never instantiated. They cover dialogs and alerts built on
 * AlertDialogBuilder or MXAlertDialog, bitmap work (decoding a picked image, rotating by EXIF and
 * writing PNG files), date and duration formatting, device, network, process and permission
 * checks, and theme colour lookups. Many later methods are alternate names that only forward to an
 * earlier one, so the behaviour lives in that earlier definition. Two static fields carry state
 * between calls: savedOrientation links a locking lockOrientation call to the later release that
 * restores it, and one audio focus listener serves both the request and the release in
 * setAudioFocus. The network guards show an alert and return false at once; they do not wait for
 * the user.
 */
package com.belrazo.binder.ui.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.text.format.Formatter;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import core.AppContext;

import app.client.SdkClient;

import app.color.ThemeColors;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.mepsdk.chat.FlowWelcomeActivity;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;


import app.content.FileContent;

import dialog.AlertDialogBuilder;

import app.res.AppRegistry;
import app.util2.BinderUtil;
import app.util2.DateFormatter;
import app.util2.TempFiles;
import app.util2.UserCapUtil;

import app.interactor.MyProfileInteractorImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import limits.UploadLimits;

import app.model2.Folder;
import app.model2.UserBinder;

import com.google.android.material.elevation.SurfaceColors;

import permission.PermissionHelper;

import app.res.R;
import base.BaseActivity;

import res.BoolRes;
import app.res.ColorRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.res.ViewIds2;

import app.res.FeatureFlags;
import sdk.MeetAnalytics;

import service.SyncService;

import theme.ThemeManager;

import feature.FeatureToggles;

import app.workspace.MepCoreManager;

/**
 * This class contains the android platform utilities functions.
 *
 */
public class AndroidUtils {
    private static final String TAG = "AndroidUtils";

    /**
     * Requested orientation that lockOrientation remembers when asked to lock and reapplies when
     * asked to release. It starts as UNSPECIFIED, so a release with no earlier lock asks for an
     * unspecified orientation. Because it is static, every activity passed to lockOrientation
     * shares it.
     */
    private static int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * The || short-circuits, so Settings.canDrawOverlays, which exists only from API 23, is called
     * only there. Older platforms have no runtime overlay check, so the method reports true for
     * them.
     */
    @TargetApi(23)
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * When the overlay permission is missing, this opens the system overlay permission screen for
     * this app's package. The outcome comes back to the fragment's onActivityResult under request
     * code 109. A null fragment, a platform below API 23 or an already granted permission leaves
     * it doing nothing.
     */
    public static void requestOverlayPermission(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        if (AndroidUtils.isMarshmallowOrLater()) {
            try {
                if (!Settings.canDrawOverlays(fragment.getContext())) {
                    // Send Intent to request the Overlay permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + AppContext.getAppPackageName()));
                    fragment.startActivityForResult(intent, 109);
                }
            } catch (Exception e) {
                // Any failure to start the settings screen, such as no activity resolving the
                // intent, is only logged, so the caller gets no signal that nothing opened.
                Log.e(TAG, "Error call SYSTEM_ALERT_WINDOW activity", e);
            }
        }
    }

    /**
     * get mobile device screen size
     *
     * @return the size of the screen (width, height)
     */
    public static int[] getScreenSize(Context context) {
        // Sizes are in pixels, as Display.getSize fills them in for the default display. Index 0
        // holds the width and index 1 the height, so the two values swap when the device rotates.
        int[] sz = new int[2];
        Point p = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(p);
        sz[0] = p.x;
        sz[1] = p.y;
        return sz;
    }

    /**
     * Inflates a popup whose three buttons share clickListener, so the listener has to tell them
     * apart by view id. The popup is created focusable but is not shown here; the caller shows it.
     * As a side effect the activity window is dimmed to half alpha, and nothing in this method
     * undoes that, so the window stays dim until setWindowAlpha is called again with 1.
     */
    public static PopupWindow showActionPopup(Activity act,
                                              android.view.View.OnClickListener clickListener) {
        LayoutInflater inflater = act.getLayoutInflater();
        View v = inflater.inflate(LayoutRes.actionPopup, null);
        PopupWindow popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        v.findViewById(ViewIds2.popupPrimaryButton).setOnClickListener(clickListener);
        v.findViewById(ViewIds2.popupSecondaryButton).setOnClickListener(clickListener);
        v.findViewById(ViewIds2.popupTertiaryButton).setOnClickListener(clickListener);

        // On older platform versions a PopupWindow needs a non-null background drawable to close
        // on outside touches and on the back key. A transparent one keeps the look of the layout.
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        AndroidUtils.setWindowAlpha(act, 0.5f);
        return popupWindow;
    }

    /**
     * alpha runs from 0 (fully transparent) to 1 (opaque). The attributes object is written back
     * with setAttributes, because changing the returned copy alone does not reach the window.
     */
    public static void setWindowAlpha(Activity act, float alpha) {
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        lp.alpha = alpha;
        act.getWindow().setAttributes(lp);
    }

    /**
     * A null context or view makes this a no-op. The view only supplies a window token, so any
     * view in the focused window works. HIDE_NOT_ALWAYS leaves on screen a keyboard that was shown
     * with SHOW_FORCED.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        if (context != null && view != null) {
            Log.d(TAG, "hideSoftKeyboard()");
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * SHOW_IMPLICIT only takes effect when view can take input focus and currently has it. A null
     * context or view is ignored.
     */
    public static void showSoftKeyboard(Context context, View view) {
        if (context != null && view != null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Reads the content URI in data, decodes it through TempFiles.decodeBitmap with bounds of 1024
     * by 768, and writes it as a PNG to a random UUID-named file under the app temp directory. It
     * returns that path, or null when the stream cannot be opened, the image cannot be decoded or
     * writing fails. Try-with-resources closes both streams on every path.
     */
    public static String copyImageToFile(Context context, Intent data) {
        String filename = AppContext.getTempDirPath() + "/" + UUID.randomUUID().toString() + ".png";

        try (FileOutputStream fos = new FileOutputStream(filename);
             InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            Bitmap b = TempFiles.decodeBitmap(in, 1024, 768, false);
            if (b == null) {
                Log.w(TAG, "getPathForAnnotationImage: cannot decode as bitmap!");
                return null;
            }
            // PNG is lossless, so the quality argument of 100 is ignored. The decoded bitmap is
            // recycled right after writing because only the file path is handed back.
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            b.recycle();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error when pick image", e);
            return null;
        } catch (IOException io) {
            Log.e(TAG, "Error when pick image", io);
            return null;
        }
        return filename;
    }

    /**
     * Writes bmp as a PNG into outputFile; I/O errors are logged, not thrown. The finally block
     * recycles the bitmap whether or not writing worked, so the caller must not draw or reuse bmp
     * after this call.
     */
    public static void saveBitmapToPng(Bitmap bmp, File outputFile) {
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "initResources: File not found.", e);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToPng exception for {}", e.getMessage());
        } finally {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    /**
     * Returns b rotated clockwise by angle degrees, with bilinear filtering. If creating the
     * rotated copy runs out of memory, the original comes back unrotated. When a new bitmap is
     * made the source is recycled, so callers keep only the returned reference, as in b =
     * rotateBitmap(90, b).
     */
    public static Bitmap rotateBitmap(int angle, Bitmap b) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap bitmapnew = null;
        try {
            // For an angle of 0, createBitmap may hand back the source object itself, which is why
            // the recycle below is guarded by an identity check.
            bitmapnew = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }
        // If from first createBitmap() method we get out-of-memory error, then use below method
        if (null == bitmapnew) {
            bitmapnew = b;
        }
        // Recycles the source only when a distinct rotated bitmap exists. If both names referred
        // to one object, recycling here would free the bitmap being returned.
        if (b != bitmapnew) {
            b.recycle();
        }
        return bitmapnew;
    }

    /**
     * Maps the EXIF orientation tag to the clockwise rotation, in degrees, that makes the image
     * upright, ready to pass to rotateBitmap. A missing tag reads as ORIENTATION_NORMAL. Mirrored
     * and transposed orientations also fall through to 0, so flips are not corrected. Example:
     * ORIENTATION_ROTATE_270 gives 270.
     */
    public static int getExifRotation(ExifInterface exif) {
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return 0;
        }
    }

    /**
     * Reads EXIF from a file path. A missing or unreadable file is logged and reported as 0, the
     * same result as an upright image.
     */
    public static int getImageRotation(String filePath) {
        try {
            final ExifInterface exif = new ExifInterface(filePath);
            return AndroidUtils.getExifRotation(exif);
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }
        return 0;
    }

    /**
     * Same as getImageRotation but reads EXIF from a content URI stream, which try-with-resources
     * closes. Any IOException yields 0.
     */
    public static int getImageRotationFromUri(Context ctx, Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            final ExifInterface exif = new ExifInterface(in);
            return AndroidUtils.getExifRotation(exif);
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }
        return 0;
    }

    /**
     * Gives the DateUtils flag that matches the user's 12/24-hour system setting, ready to be
     * OR-ed into the flags of a formatting call the way formatDateTime does.
     */
    public static int is24HourFormatFlag(Context context) {
        return DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
    }

    /**
     * Formats an epoch-millisecond time as a date with year plus a time of day. Month and weekday
     * names are abbreviated, the field order follows the locale, and the hour style follows
     * is24HourFormatFlag.
     */
    public static String formatDateTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_TIME | is24HourFormatFlag(context));
    }

    /**
     * Picks one of three formats. For a time today it shows the time only. When isTomorrow or
     * isYesterday holds, it uses getRelativeDateTimeString: DAY_IN_MILLIS makes it count in days,
     * and WEEK_IN_MILLIS is the span beyond which it switches to absolute dates. Otherwise it
     * shows an abbreviated date with year and time. The today check runs first, so a time later
     * today never reaches the relative branch. NO_NOON and NO_MIDNIGHT print 12 o'clock as a clock
     * time rather than a word, and CAP_AMPM capitalises the marker.
     */
    public static String formatRelativeDateTime(Context context, long time) {
        if (DateUtils.isToday(time)) {
            // display time only for today
            return DateUtils.formatDateTime(context, time,
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MIDNIGHT
                            | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_CAP_AMPM
                            | DateUtils.FORMAT_SHOW_TIME);
        } else if (AndroidUtils.isTomorrow(time) || AndroidUtils.isYesterday(time)) {
            // display "tomorrow" or "yesterday" instead of date
            return DateUtils.getRelativeDateTimeString(context, time, DateUtils.DAY_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }
        // otherwise, display date-time
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MIDNIGHT
                        | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_CAP_AMPM
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Returns true when the day of time, minus one, equals today, counted in Julian days so that
     * month and year ends are crossed. For example, time on the 16th with today the 15th gives 15 == 15.
     */
    private static boolean isYesterday(long time) {
        // Time fields use the default time zone, so after setToNow, gmtoff holds the current
        // offset in seconds, which gives the Julian day of now.
        Time t = new Time();
        t.setToNow();
        int today = Time.getJulianDay(System.currentTimeMillis(), t.gmtoff);
        // set(time) updates gmtoff to the offset in force at time, so a daylight-saving change
        // between now and time does not move the day boundary.
        t.set(time);
        return Time.getJulianDay(time, t.gmtoff) - 1 == today;
    }

    /**
     * Returns true when the day of time, plus one, equals today, counted in Julian days so that
     * month and year ends are crossed. For example, time on the 14th with today the 15th gives 15 == 15.
     */
    private static boolean isTomorrow(long time) {
        Time t = new Time();
        t.setToNow();
        // Same day arithmetic as isYesterday, with the sign of the one-day step reversed.
        int today = Time.getJulianDay(System.currentTimeMillis(), t.gmtoff);
        t.set(time);
        return Time.getJulianDay(time, t.gmtoff) + 1 == today;
    }

    /**
     * Retrieve Android device Build number
     *
     * @return "build_number" or "0" if not used
     */
    public static String getBuildNumber(Context context) {
        // The resource is looked up by name at run time, so the code needs no compile-time
        // reference to it. getIdentifier returns 0 when the app defines no string named
        // build_number, and "0" is returned in that case.
        int resId = context.getResources().getIdentifier("build_number", "string",
                context.getPackageName());
        if (resId != 0) {
            return context.getString(resId);
        }
        return "0";
    }

    /**
     * Same as saveBitmapToPng but opens the file by path. A missing directory shows up as a
     * FileNotFoundException and is only logged. The bitmap is recycled on every path.
     */
    public static void saveBitmapToPngPath(Bitmap bmp, String path) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "initResources: File not found.", e);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToPng exception for {}", e.getMessage());
        } finally {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    /**
     * A colour set on ThemeManager takes precedence. Otherwise ThemeColors resolves
     * ColorRes.accentColor for context, with defaultValue handed to it.
     */
    public static int getAccentColor(Context context, int defaultValue) {
        if (ThemeManager.getInstance().hasAccentColor()) {
            return ThemeManager.getInstance().getAccentColor();
        }
        return ThemeColors.getColor(context, ColorRes.accentColor, defaultValue);
    }

    /**
     * Same precedence as getAccentColor, applied to the secondary colour.
     */
    public static int getSecondaryColor(Context context, int defaultValue) {
        if (ThemeManager.getInstance().hasSecondaryColor()) {
            return ThemeManager.getInstance().getSecondaryColor();
        }
        return ThemeColors.getColor(context, ColorRes.secondaryColor, defaultValue);
    }

    /**
     * msg is inserted into the errorMessageWithDetail template. OK sits in the negative button
     * slot with no listener.
     */
    public static void showErrorDialog(Context context, String msg) {
        new AlertDialogBuilder(context).setTitleRes(StringRes.errorTitle)
                .setMessageText(context.getString(StringRes.errorMessageWithDetail, msg))
                .setNegativeButton(StringRes.ok, null)
                .showDialog();
    }

    /**
     * Each zero resource id leaves that part out, so a dialog can have a title only or a single
     * button. For example, showNetworkErrorDialog passes 0 and null for the cancel side and gets
     * OK alone. A listener is attached only together with its non-zero label. cancelable is passed
     * to setDismissible.
     */
    public static void showAlertDialog(Context ctx, int titleRes, int msgRes, int okLabel,
                                       DialogInterface.OnClickListener onOkListener, int cancelLabel,
                                       DialogInterface.OnClickListener onCancelListener, boolean cancelable) {
        AlertDialogBuilder builder = new AlertDialogBuilder(ctx);
        if (titleRes != 0) {
            builder.setTitleRes(titleRes);
        }

        if (msgRes != 0) {
            builder.setMessageRes(msgRes);
        }

        if (okLabel != 0) {
            builder.setPositiveButton(okLabel, onOkListener);
        }

        if (cancelLabel != 0) {
            builder.setNegativeButton(cancelLabel, onCancelListener);
        }

        builder.setDismissible(cancelable);

        builder.showDialog();
    }

    /**
     * The dialog is non-dismissible, so the user leaves it only through OK, which runs
     * onOkListener.
     */
    public static void showNetworkErrorDialog(Context ctx, DialogInterface.OnClickListener onOkListener) {
        AndroidUtils.showAlertDialog(ctx, StringRes.networkErrorTitle, StringRes.networkErrorMessage,
                StringRes.ok, onOkListener, 0, null, false);
    }

    /**
     * Reacts to a numeric error code. Codes 150, 160 and 170 show no dialog; instead they pass
     * UserCapUtil.getAuthErrorReason() to the session handler's onSessionError. Code 403 shows
     * nothing. Code 2040 shows the not-allowed text, 2050 the version dialog, and 3010 a
     * file-too-large dialog built from extra. Every other code shows a short generic toast. extra
     * is read only for 3010.
     */
    public static void showErrorByCode(Context ctx, int error, String extra) {
        switch (error) {
            case 150:
            case 160:
            case 170:
                String reason = UserCapUtil.getAuthErrorReason();
                AppContext.getSessionHandler().onSessionError(reason);
                break;
            case 403:
                break;
            case 2040:
                MXAlertDialog.showText(ctx, ctx.getString(StringRes.notAllowedMessage), null);
                break;
            case 2050:
                showVersionInfo(ctx);
                break;
            case 3010:
                // extra is expected in the form "name;size". For "report.pdf;2048", fname is
                // "report.pdf" and size is 2048 bytes, which formatShortFileSize turns into a
                // short unit string. With fewer than two fields, fname stays empty and size stays
                // 0. A size that is not a number is logged and left at 0.
                String fname = "", fsize = null;
                long size = 0;
                if (!TextUtils.isEmpty(extra)) {
                    String[] params = extra.split(";");
                    if (params.length > 1) {
                        fname = params[0].trim();
                        try {
                            size = Long.parseLong(params[1].trim());
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Parse file size failed for {}", e.getMessage());
                        }
                    }
                }
                fsize = Formatter.formatShortFileSize(ctx, size);
                // Exactly one leading dot is removed, so ".notes" is shown as "notes".
                if (fname.startsWith(".")) {
                    fname = fname.substring(1);
                }
                String title = ctx.getString(StringRes.fileTooLargeTitle);
                title = MXKtxKt.capitalizeSentence(title);
                AlertDialogBuilder builder = new AlertDialogBuilder(ctx);
                // The dialog is non-dismissible with only an OK button, so the user must
                // acknowledge the message.
                builder.setTitle(title)
                        .setMessageText(ctx.getString(StringRes.fileTooLargeMessage, fname, fsize))
                        .setDismissible(false).setPositiveButton(StringRes.ok, null);
                builder.showDialog();
                break;
            default:
                Toast.makeText(ctx, StringRes.genericErrorToast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The version string from UserCapUtil is formatted into versionInfoMessage. The dialog can
     * only be closed with OK.
     */
    public static void showVersionInfo(Context ctx) {
        String version = UserCapUtil.getVersionInfo();
        AlertDialogBuilder builder = new AlertDialogBuilder(ctx);
        builder.setTitleRes(StringRes.versionInfoTitle)
                .setMessageText(ctx.getString(StringRes.versionInfoMessage, version))
                .setDismissible(false).setPositiveButton(StringRes.ok, null);
        builder.showDialog();
    }

    public static void showNotSupportedDialog(Context ctx, boolean isSupportedFormat,
                                              boolean isTooSmall) {
        // isTooSmall wins over isSupportedFormat. Otherwise, isSupportedFormat true picks
        // supportedFormatErrorMessage and false picks unsupportedFormatMessage. Both branches
        // share the notSupportedTitle, capitalised by MXKtxKt.capitalizeSentence.
        if (isTooSmall) {
            String title = ctx.getString(StringRes.notSupportedTitle);
            title = MXKtxKt.capitalizeSentence(title);
            new AlertDialogBuilder(ctx).setTitle(title).setMessageRes(StringRes.imageTooSmallMessage)
                    .setPositiveButton(StringRes.ok, null).showDialog();
        } else {
            int msgRes;
            if (isSupportedFormat) {
                msgRes = StringRes.supportedFormatErrorMessage;
            } else {
                msgRes = StringRes.unsupportedFormatMessage;
            }
            String title = ctx.getString(StringRes.notSupportedTitle);
            title = MXKtxKt.capitalizeSentence(title);
            new AlertDialogBuilder(ctx).setTitle(title).setMessageRes(msgRes)
                    .setPositiveButton(StringRes.ok, null).showDialog();
        }
    }

    public static void showConfirmDialog(Context ctx, int type,
                                         DialogInterface.OnClickListener onOkListener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(ctx);
        // Type 3000 selects the network error texts; any other type gets the generic ones. Retry
        // on the positive button runs onOkListener, while OK on the negative button has no
        // listener.
        if (type == 3000) {
            builder.setTitleRes(StringRes.networkErrorTitle).setMessageRes(StringRes.networkErrorMessage);
        } else {
            builder.setTitleRes(StringRes.genericErrorTitle).setMessageRes(StringRes.genericErrorMessage);
        }

        builder.setNegativeButton(StringRes.ok, null)
                .setPositiveButton(StringRes.retry, onOkListener).showDialog();
    }

    /**
     * Walks the tree depth first. It clears each background's callback and each ImageView drawable
     * so the drawables stop referring to the views, then empties every ViewGroup once its children
     * are done. An AdapterView is not entered, because it throws UnsupportedOperationException
     * from removeAllViews and its adapter manages its rows. A null view is ignored.
     */
    public static void recycleViewTree(View v) {
        if (v == null) {
            return;
        }
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable(null);
        }
        if (!(v instanceof AdapterView) && v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                recycleViewTree(vg.getChildAt(i));
            }
            vg.removeAllViews();
        }
    }

    /**
     * Walks up from v through View parents. A CoordinatorLayout is returned as soon as it is met.
     * Failing that, the FrameLayout with id android.R.id.content is returned. Every other
     * FrameLayout passed on the way overwrites the fallback, so the fallback ends up as the
     * highest such FrameLayout below the content view. When the walk ends without either match,
     * that fallback is returned, and it may be null. A null v returns null at once.
     */
    public static ViewGroup findSuitableParent(View v) {
        ViewGroup fallback = null;
        do {
            if (v instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                Log.d(TAG, "findSuitableParent: view is #CoordinatorLayout");
                return (ViewGroup) v;
            } else if (v instanceof FrameLayout) {
                if (v.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    Log.d(TAG, "findSuitableParent: view is #FrameLayout");
                    return (ViewGroup) v;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) v;
                }
            }

            if (v != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = v.getParent();
                // A parent that is a ViewParent but not a View, as at the top of a window, sets v
                // to null and ends the loop.
                v = (parent instanceof View) ? (View) parent : null;
            }
        } while (v != null);

        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        Log.d(TAG, "findSuitableParent: fallback={}", fallback);
        return fallback;
    }

    /**
     * Shows a single-choice list of archive all, unshared and shared under a header from
     * createDialogView, with the first row pre-checked. The Archive button hands the three
     * listeners, in that row order, to handleRangeArchiveChoice, which calls the one for the
     * checked row. That handler calls the listeners without a null check, so the listener for any
     * row the user may pick must be non-null.
     */
    public static void showThreeOptionDialog(final Context ctx,
                                             DialogInterface.OnClickListener onBureClickListener, DialogInterface.OnClickListener onBureShareClickListener,
                                             DialogInterface.OnClickListener onShareClickListener) {
        String[] items = {ctx.getString(StringRes.archiveAll), ctx.getString(StringRes.archiveUnshared),
                ctx.getString(StringRes.archiveShared)};
        new AlertDialogBuilder(ctx).setHeaderView(createDialogView(ctx, StringRes.archiveTitle, StringRes.archiveMessage))
                .setChoiceItems(items, 0, null).setPositiveButton(StringRes.archive,
                        (dialog, which) -> handleRangeArchiveChoice(onBureClickListener,
                                onBureShareClickListener, onShareClickListener, dialog, which))
                .setNegativeButton(StringRes.cancel, null).showDialog();
    }

    /**
     * True when AppRegistry has an entry for key, judged only by find returning non-null.
     */
    public static boolean hasRegisteredEntry(Context context, String key) {
        return AppRegistry.getInstance().find(key) != null;
    }

    /**
     * Unarchive variant with its own title and message and Cancel as the negative label, built by
     * showThreeChoiceDialog.
     */
    public static void showDefaultThreeChoiceDialog(Context ctx,
                                                    DialogInterface.OnClickListener onUnarchiveAllClickListener, DialogInterface.OnClickListener onUnarchiveUnsharedClickListener,
                                                    DialogInterface.OnClickListener onUnarchiveSharedClickListener) {
        showThreeChoiceDialog(ctx, StringRes.unarchiveTitle, StringRes.unarchiveMessage, StringRes.cancel,
                onUnarchiveAllClickListener, onUnarchiveUnsharedClickListener,
                onUnarchiveSharedClickListener);
    }

    /**
     * The three row labels are always the unarchive strings, whatever titleRes and msgRes say. The
     * Unarchive button runs handleRangeUnarchiveChoice, which skips a null listener, so callers
     * may pass null for rows they do not handle. The negativeText button has no listener.
     */
    public static void showThreeChoiceDialog(Context ctx, int titleRes, int msgRes, int negativeText,
                                             final DialogInterface.OnClickListener onAllClickListener,
                                             final DialogInterface.OnClickListener onUnshareClickListener,
                                             final DialogInterface.OnClickListener onSharedClickListener) {
        String[] items = {ctx.getString(StringRes.unarchiveAll), ctx.getString(StringRes.unarchiveUnshared),
                ctx.getString(StringRes.unarchiveShared)};

        new AlertDialogBuilder(ctx).setHeaderView(createDialogView(ctx, titleRes, msgRes))
                .setChoiceItems(items, 0, null).setPositiveButton(StringRes.unarchive,
                        (dialog, which) -> handleRangeUnarchiveChoice(onAllClickListener,
                                onUnshareClickListener, onSharedClickListener, dialog, which))
                .setNegativeButton(negativeText, null).showDialog();
    }

    /**
     * Builds the custom dialog header. The title is capitalised by MXKtxKt.capitalizeSentence, and
     * the message is set straight from its resource id. The view is inflated with no parent, so
     * layout_ attributes on its root are ignored.
     */
    private static View createDialogView(Context ctx, int titleRes, int msgRes) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(LayoutRes.dialogHeader, null);

        TextView titleView = (TextView) view.findViewById(ViewIds2.dialogTitle);
        titleView.setText(MXKtxKt.capitalizeSentence(ctx.getString(titleRes)));
        TextView msgView = (TextView) view.findViewById(ViewIds2.dialogMessage);
        msgView.setText(msgRes);
        return view;
    }

    /**
     * show the offline alert
     *
     * @param ctx - the UI's context
     */
    public static void showErrorAlert(Context ctx, MXAlertDialog.Listener listener) {
        MXAlertDialog.showAlert(ctx, ctx.getString(StringRes.networkErrorTitle),
                ctx.getString(StringRes.networkErrorMessage), StringRes.proceed, listener);
    }

    /**
     * Generic counterpart of showErrorAlert: the same Proceed button and listener, with the
     * generic error texts.
     */
    public static void showDefaultErrorAlert(Context ctx, MXAlertDialog.Listener listener) {
        MXAlertDialog.showAlert(ctx, ctx.getString(StringRes.genericErrorTitle),
                ctx.getString(StringRes.genericErrorMessage), StringRes.proceed, listener);
    }

    /**
     * show the default alert
     *
     * @param ctx - the UI's context
     */
    public static void showDefaultAlert(Context ctx) {
        // Ends in showOkDialog with no listener, which shows the generic error title and message
        // with an OK button.
        AndroidUtils.showDefaultOkAlert(ctx);
    }

    /**
     * The named action is already completed, so it can no longer be changed.
     */
    public static void showAlreadyCompletedAlert(Context ctx, String name) {
        // The caller's name becomes the title and the message is a fixed text. OK has no listener.
        MXAlertDialog.showAlert(ctx, name, ctx.getString(app.res.R.string.The_action_has_been_completed), StringRes.ok, null);
    }

    /**
     * show the alert for access denied
     *
     * @param ctx - the UI's context
     */
    public static void showAccessDeniedAlert(Context ctx) {
        MXAlertDialog.showAlert(ctx, ctx.getString(StringRes.genericErrorTitle),
                ctx.getString(StringRes.accessDeniedMessage), StringRes.ok, null);
    }

    /**
     * show the default alert
     *
     * @param ctx - the UI's context
     */
    public static void showDefaultOkAlert(Context ctx) {
        // Passes a null listener, so tapping OK triggers no callback.
        AndroidUtils.showOkDialog(ctx, null);
    }

    /**
     * show the "Ok" alert
     *
     * @param ctx - the UI's context
     */
    public static void showOkAlert(Context ctx, DialogInterface.OnClickListener onOkListener) {
        // Uses the same texts as showOkDialog, but the button carries the Proceed label, and
        // through showAlertDialog the dialog is not dismissible.
        AndroidUtils.showAlertDialog(ctx, StringRes.genericErrorTitle, StringRes.genericErrorMessage,
                StringRes.proceed, onOkListener, 0, null, false);
    }

    /**
     * There is no setDismissible call, so dismissibility is whatever AlertDialogBuilder uses by
     * default.
     */
    public static void showOkDialog(Context ctx, DialogInterface.OnClickListener onOkListener) {
        new AlertDialogBuilder(ctx).setTitleRes(StringRes.genericErrorTitle)
                .setMessageRes(StringRes.genericErrorMessage)
                .setPositiveButton(StringRes.ok, onOkListener).showDialog();
    }

    public static void showNoticeDialog(Context ctx) {
        new AlertDialogBuilder(ctx).setTitleRes(StringRes.noticeTitle).setMessageRes(StringRes.noticeMessage)
                .setNegativeButton(StringRes.ok, null).showDialog();
    }

    public static void showPromoAlert(Context ctx) {
        new AlertDialogBuilder(ctx).setTitleRes(StringRes.alertTitle).setMessageRes(StringRes.promoMessage)
                .setPositiveButton(StringRes.ok, null).showDialog();
    }

    /**
     * show the unavailable alert
     *
     * @param ctx - the UI's context
     */
    public static void showUnavailableAlert(Context ctx) {
        MXAlertDialog.showAlert(ctx, ctx.getString(StringRes.genericErrorTitle),
                ctx.getString(StringRes.unavailableMessage), StringRes.ok, null);
    }

    public static String getAppVersion(Context context, String defaultVersion) {
        // Reads versionName from this package's manifest. defaultVersion is returned only when the
        // package lookup fails, so a manifest without versionName yields null rather than the
        // default.
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultVersion;
        }
    }

    public static void showMessage(Context ctx, String msg) {
        // msg is shown as the title, with no body text.
        MXAlertDialog.showAlert(ctx, msg, null, StringRes.ok, null);
    }

    public static boolean isRingerOn(Context ctx) {
        // Only RINGER_MODE_NORMAL counts, so vibrate and silent modes both give false.
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        Log.d(TAG, "isRingerOn(), ringerMode={}", ringerMode);
        return ringerMode == AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isVibrateOn(Context ctx) {
        // True only in vibrate mode, so silent mode gives false here and in isRingerOn.
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        Log.d(TAG, "isVibrateOn(), ringerMode={}", ringerMode);
        return ringerMode == AudioManager.RINGER_MODE_VIBRATE;
    }

    public static void showStatusDialog(Context ctx, boolean primaryFlag, boolean secondaryFlag,
                                        boolean fallbackFlag) {
        // Precedence runs from both flags, to secondaryFlag, to fallbackFlag, to the default.
        // primaryFlag on its own changes nothing: primary true with the others false gives the
        // default message, and with fallbackFlag also true it gives the fallback one.
        int msgRes = primaryFlag && secondaryFlag ? StringRes.statusMessageBoth
                : secondaryFlag ? StringRes.statusMessageSecondary
                : fallbackFlag ? StringRes.statusMessageFallback
                : StringRes.statusMessageDefault;
        new AlertDialogBuilder(ctx).setTitleRes(StringRes.statusTitle).setMessageRes(msgRes)
                .setPositiveButton(StringRes.ok, null).showDialog();
    }

    /**
     * Check if auto rotate is enabled
     *
     * @param ctx
     *
     * @return true, if auto rotate is enabled
     */
    public static boolean isAutoRotateOn(Context ctx) {
        // ACCELEROMETER_ROTATION is 1 when the user has enabled auto-rotate. A missing setting
        // keeps the initial 0 and reads as off.
        int autoRotateOn = 0;
        try {
            autoRotateOn =
                    Settings.System.getInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return (autoRotateOn == 1);
    }

    public static boolean canSendTo(Context context, String uri) {
        // A null context or an empty uri gives false without a lookup. Otherwise the result is
        // true when some installed activity handles ACTION_SENDTO for the URI, such as a mailto:
        // or smsto: URI.
        if (context == null || TextUtils.isEmpty(uri)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(uri));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static void confirmSendIfNeeded(Context context, boolean needDialog,
                                           UserBinder chat, Folder folder, DialogInterface.OnClickListener onSend) {
        // When no confirmation is needed, onSend is invoked directly with a null dialog and which
        // set to 0, so the listener must cope with a null DialogInterface. The confirmation dialog
        // appears only when needDialog is true, the group config enables send confirmation and
        // BinderUtil.needsSendConfirmation(chat) agrees; onSend then runs only if the user picks
        // Proceed.
        if (needDialog) {
            if (needDialog && MepCoreManager.getInstance().getGroupManager().getConfig().isSendConfirmEnabled()
                    && BinderUtil.needsSendConfirmation(chat)) {
                AndroidUtils.showSendConfirmDialog(context, chat, folder, onSend);
            } else {
                onSend.onClick(null, 0);
            }
        } else {
            onSend.onClick(null, 0);
        }
    }

    public static SpannableString colorize(CharSequence text, int color) {
        // The span covers the whole text. EXCLUSIVE_EXCLUSIVE means characters later inserted at
        // either end are not coloured. An empty text gets a zero-length span.
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static void showSendConfirmDialog(Context context, UserBinder binder, Folder folder,
                                             DialogInterface.OnClickListener onSend) {
        // A null folder, or a folder with an empty name, gives the chat-only message; otherwise
        // the message names both the folder and the chat. Proceed runs onSend, Cancel has no
        // listener, and the dialog is not dismissible.
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        String chatName = BinderUtil.getMeetTitle(binder);
        String label;
        String folderName = (folder != null) ? folder.getName() : null;

        if (TextUtils.isEmpty(folderName)) {
            label = context.getResources().getString(StringRes.sendToChatMessage, chatName);
        } else {
            label = context.getResources().getString(StringRes.sendToFolderMessage, folderName, chatName);
        }

        builder.setTitleRes(StringRes.sendConfirmTitle)
                .setMessageText(label)
                .setPositiveButton(StringRes.proceed, onSend)
                .setNegativeButton(StringRes.cancel, null);
        builder.setDismissible(false);
        builder.showDialog();
    }

    public static boolean isContentTypeAccepted(FileContent fileContent) {
        UploadLimits limits = FeatureFlags.getUploadLimits();
        if (limits != null) {
            List<String> supportFormats = limits.getAllowedTypes();
            String contentType = fileContent.getContentType();
            Log.i(TAG, "isContentTypeAccepted: allowedTypes={}, actual={}", supportFormats,
                    contentType);
            if (supportFormats != null) {
                for (String format : supportFormats) {
                    if (contentType != null && contentType.equalsIgnoreCase(format)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    public static boolean isContentSizeAccepted(FileContent fileContent) {
        // A maxSize of 0 means no size limit; otherwise the size may equal the limit. With maxSize
        // 1000, a size of 1000 passes and 1001 fails. With no limits object, any size is accepted.
        UploadLimits limits = FeatureFlags.getUploadLimits();
        if (limits != null) {
            long maxSize = limits.getMaxSize();
            Log.i(TAG, "isContentSizeAccepted: maxSize={}, actual={}", maxSize, fileContent.getSize());
            return maxSize == 0 || fileContent.getSize() <= maxSize;
        }
        return true;
    }

    public static void showTitledDialog(Context ctx, String title, String msg, int yesRes,
                                        DialogInterface.OnClickListener onYes, int noRes, DialogInterface.OnClickListener onNo) {
        // Works like showAlertDialog, but the title and message are strings, empty ones are left
        // out, and the dialog is always non-dismissible.
        AlertDialogBuilder builder = new AlertDialogBuilder(ctx);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(msg)) {
            builder.setMessageText(msg);
        }

        if (yesRes != 0) {
            builder.setPositiveButton(yesRes, onYes);
        }

        if (noRes != 0) {
            builder.setNegativeButton(noRes, onNo);
        }

        builder.setDismissible(false);
        builder.showDialog();
    }

    public static boolean isImageTooSmall(Context context, int resId) {
        // inJustDecodeBounds reads only the dimensions, so no pixel memory is allocated and
        // decodeResource returns null. A width or height of 1 or less counts as too small. A
        // resource that cannot be decoded leaves the out fields at -1 and so also reports true.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return options.outWidth <= 1 || options.outHeight <= 1;
    }

    public static void showLeaveDialog(Context context, DialogInterface.OnClickListener onDeleteClickListener) {
        // The positive Leave button runs onDeleteClickListener; Cancel has no listener.
        new AlertDialogBuilder(context).setTitleRes(StringRes.leaveTitle).setMessageRes(StringRes.leaveMessage)
                .setPositiveButton(StringRes.leave, onDeleteClickListener)
                .setNegativeButton(StringRes.cancel, null).showDialog();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // An empty name gives false before any lookup. Any exception, such as
        // NameNotFoundException for a package that is not installed, is printed and gives false.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return info != null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String regex =
                "^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,}(:[0-9]{1,5})?(\\/.*)?$";
        return url.matches(regex);
    }

    public static boolean isGifFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Decides from the name alone. MimeTypeMap extracts the extension from path and maps it to
        // a type, so "media/anim.gif" gives true whatever the bytes hold, and a path without a
        // known extension gives false.
        return "image/gif".equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
    }

    public static Bitmap decodeBase64Bitmap(String data) {
        // Empty input gives null. With no comma, indexOf returns -1 and substring(0) keeps the
        // whole string. A malformed Base64 payload makes Base64.decode throw
        // IllegalArgumentException, which is not caught here. Bytes that are not an image make
        // decodeByteArray return null.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // skip a data URI prefix ending with ',' if there is one
        byte[] bytes = Base64.decode(data.substring(data.indexOf(",") + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String getWeekdayName(int dayOfWeek) {
        // dayOfWeek follows java.util.Calendar numbering, 1 for Sunday through 7 for Saturday,
        // which matches the index layout of DateFormatSymbols.getWeekdays(); index 0 is not used.
        // Names come in the default locale, and values outside 1 to 7 give null.
        if (dayOfWeek < 1 || dayOfWeek > 7) {
            return null;
        }
        return DateFormatSymbols.getInstance().getWeekdays()[dayOfWeek];
    }

    public static boolean isDarkMode(Context context) {
        // An explicit app-wide night mode decides on its own. Every other default mode, including
        // follow-system, reads the night bits of context's current configuration.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        } else if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        } else {
            // if app follows system defaults
            return (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    /**
     * show the app's options
     *
     * @param ctx              - the context
     * @param title            - the title
     * @param msg              - the message
     * @param okLabel          - the label for "YES" button
     * @param onOkListener     - the "OK" listener
     * @param cancelLabel      - the label for "No" button
     * @param onCancelListener - the "Cancel" listener
     * @param cancelable       - "true" if the option dialog is cancelable; "false" otherwise
     */
    public static void showDialogWithOptions(Context ctx, String title, String msg, String okLabel,
                                             final DialogInterface.OnClickListener onOkListener, String cancelLabel,
                                             final DialogInterface.OnClickListener onCancelListener, boolean cancelable) {
        // Labels are text, not resource ids. An empty label leaves out its button together with
        // its listener.
        AlertDialogBuilder builder = new AlertDialogBuilder(ctx);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(msg)) {
            builder.setMessageText(msg);
        }

        if (!TextUtils.isEmpty(okLabel)) {
            builder.setPositiveText(okLabel, onOkListener);
        }

        if (!TextUtils.isEmpty(cancelLabel)) {
            builder.setNegativeText(cancelLabel, onCancelListener);
        }

        builder.setDismissible(cancelable);

        builder.showDialog();
    }

    public static void showYesNoDialog(Context ctx, boolean isArchive,
                                       final DialogInterface.OnClickListener onYes, final DialogInterface.OnClickListener onNo) {

        // isArchive true selects the network error texts, and false selects the generic ones.
        // Retry runs onYes and OK runs onNo; the dialog is not dismissible.
        new AlertDialogBuilder(ctx)
                .setTitleRes(isArchive ? StringRes.networkErrorTitle : StringRes.genericErrorTitle)
                .setMessageRes(isArchive ? StringRes.networkErrorMessage : StringRes.genericErrorMessage)
                .setNegativeButton(StringRes.ok, onNo)
                .setPositiveButton(StringRes.retry, onYes).setDismissible(false).showDialog();

    }

    private static void handleRangeArchiveChoice(
            DialogInterface.OnClickListener onAllClickListener,
            DialogInterface.OnClickListener onUnshareClickListener,
            DialogInterface.OnClickListener onSharedClickListener, DialogInterface dialog, int which) {

        // The cast requires dialog to be an androidx AlertDialog. The row comes from the list's
        // checked position, not from which: which identifies the pressed button and is passed on
        // unchanged. Positions 0, 1 and 2 follow the order of the items array; -1, meaning nothing
        // is checked, only logs.
        AlertDialog dialogBuilder = (AlertDialog) dialog;
        ListView listView = dialogBuilder.getListView();
        int position = listView.getCheckedItemPosition();

        switch (position) {
            case 0:
                onAllClickListener.onClick(dialog, which);
                break;
            case 1:
                onUnshareClickListener.onClick(dialog, which);
                break;
            case 2:
                onSharedClickListener.onClick(dialog, which);
                break;
            default:
                Log.d(TAG, "showRangeArchiveDialog: unknown position!");
                break;
        }
    }

    private static void handleRangeUnarchiveChoice(
            DialogInterface.OnClickListener onUnarchiveAllClickListener,
            DialogInterface.OnClickListener onUnarchiveUnsharedClickListener,
            DialogInterface.OnClickListener onUnarchiveSharedClickListener, DialogInterface dialog,
            int which) {

        // Same lookup as handleRangeArchiveChoice, except that each listener is null-checked, so a
        // missing listener makes its row do nothing.
        AlertDialog dialogBuilder = (AlertDialog) dialog;
        ListView listView = dialogBuilder.getListView();
        int position = listView.getCheckedItemPosition();

        switch (position) {
            case 0:
                if (Objects.nonNull(onUnarchiveAllClickListener)) {
                    onUnarchiveAllClickListener.onClick(dialog, which);
                }
                break;
            case 1:
                if (Objects.nonNull(onUnarchiveUnsharedClickListener)) {
                    onUnarchiveUnsharedClickListener.onClick(dialog, which);
                }
                break;
            case 2:
                if (Objects.nonNull(onUnarchiveSharedClickListener)) {
                    onUnarchiveSharedClickListener.onClick(dialog, which);
                }
                break;
            default:
                Log.d(TAG, "showRangeUnarchiveDialog: unknown position!");
                break;
        }
    }

    public static boolean isBoolResourceEnabled(String name) {
        // Resolves a bool resource by name in the app package through the application context. A
        // name with no matching resource gives false; otherwise FeatureToggles decides, using the
        // resource id.
        int identifier = AppContext
                .getAppContext()
                .getResources()
                .getIdentifier(name, "bool", AppContext.getAppContext().getPackageName());

        return identifier != 0 && FeatureToggles.getInstance().isEnabled(identifier);
    }

    public static boolean isSiteNameEnabled(Context context) {
        // Same check as isBoolResourceEnabled for the fixed name enable_site_name, resolved
        // through the given context.
        int identifier = context.getResources()
                .getIdentifier("enable_site_name", "bool", context.getPackageName());
        return identifier != 0 && FeatureToggles.getInstance().isEnabled(identifier);
    }

    public static boolean isPasswordFreeDisabled() {
        // Reversed sense: true only when the disable_password_free resource exists and
        // FeatureToggles reports it as not enabled. A missing resource gives false.
        int identifier = AppContext
                .getAppContext()
                .getResources()
                .getIdentifier("disable_password_free", "bool", AppContext.getAppContext().getPackageName());
        return identifier != 0 && !FeatureToggles.getInstance().isEnabled(identifier);
    }

    public static void showDatePicker(Fragment fragment, DatePickerDialog datePickerDialog,
                                      String tag) {
        // A null fragment is logged and ignored. The dialog is shown in the fragment's parent
        // FragmentManager under tag, so it can be found again by that tag.
        if (fragment == null) {
            Log.w(TAG, "showDatePickerDlg: invalid fragment!");
            return;
        }

        datePickerDialog.show(fragment.getParentFragmentManager(), tag);
    }

    public static void showTimePicker(Fragment fragment, TimePickerDialog timePickerDialog,
                                      String tag) {
        // Same as showDatePicker, for the time picker.
        if (fragment == null) {
            Log.w(TAG, "showTimePickerDlg: invalid fragment!");
            return;
        }

        timePickerDialog.show(fragment.getParentFragmentManager(), tag);
    }

    /**
     * know the "true" orientation of the device screen when the orientation lock is enabled
     *
     * @param activity             - current activity
     * @param orientationPreferred - disable following user orientation changes
     */
    public static void lockOrientation(boolean orientationPreferred, Activity activity) {
        if (activity == null) {
            return;
        }

        // There are three cases. Locking when no orientation is requested yet saves UNSPECIFIED
        // and locks to the sensor variant of the current orientation, so the screen may still flip
        // 180 degrees but cannot switch between portrait and landscape. Locking when an
        // orientation is already requested only remembers it and leaves it in place. Releasing
        // applies the saved value. Example: a portrait device with no request locks to
        // SENSOR_PORTRAIT and later returns to UNSPECIFIED. A null activity is ignored.
        final Configuration config = activity.getResources().getConfiguration();
        int orientation = config.orientation;
        if (orientationPreferred) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                savedOrientation = activity.getRequestedOrientation();
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                // Remembering the existing request means the matching release puts that request
                // back unchanged.
                savedOrientation = activity.getRequestedOrientation();
            }
        } else {
            activity.setRequestedOrientation(savedOrientation);
        }
    }

    public static boolean isActivityGone(Activity activity) {
        // A null activity counts as gone, just like one that is finishing or already destroyed.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isAppInForeground() {
        return Foreground.get().isForeground();
    }

    /**
     * return {@code true} if the device is a phone
     */
    public static final boolean isPhone(Context context) {
        // A null context is neither a phone nor a tablet: both methods return false for it.
        if (context == null) {
            return false;
        }
        return !isTablet(context);
    }

    /**
     * return {@code true} if the device is a tablet
     */
    public static final boolean isTablet(Context ctx) {
        if (ctx == null) {
            return false;
        }

        // The MeetAnalytics tablet-mode flag forces true before the isTablet bool resource is
        // consulted.
        if (MeetAnalytics.isTabletMode()) {
            return true;
        }

        return ctx.getResources().getBoolean(
                BoolRes.isTablet);
    }

    public static String formatDateOnly(long timestampMs) {
        // Delegates to DateFormatter with both of its flags set to false.
        return DateFormatter.formatDate(timestampMs, false, false);
    }

    public static String formatTimestamp(long timestampMs) {
        return DateFormatter.formatTime(timestampMs, false);
    }

    public static Intent createChatIntent(Context context, UserBinder chat, Intent intent) {
        // Decides which screen opens a chat. A null or non-project chat returns intent itself,
        // which may be null. For a project in client mode, a ClientProjectActivity intent receives
        // the extras of intent but not its flags. Otherwise an InternalProjectActivity intent
        // receives both flags and extras. If the profile asks for the flow welcome page and the
        // chat has no feeds, no files and an undismissed welcome, a FlowWelcomeActivity intent
        // wrapping it is returned instead.
        Intent chatIntent;
        if (chat != null && chat.isProject()) {
            if (MepClientInternal.isClientMode()) {
                Log.d(TAG, "createChatIntent: open project");
                chatIntent = ClientProjectActivity.createIntent(context);

                if (intent != null) {
                    chatIntent.putExtras(intent);
                }

                return chatIntent;
            }
            chatIntent = InternalProjectActivity.createIntent(context);

            if (intent != null) {
                chatIntent.addFlags(intent.getFlags());
                chatIntent.putExtras(intent);
            }

            if (MyProfileInteractorImpl.getInstance().shouldShowFlowWelcomePage()
                    && chat.getFeedCount() == 0 && chat.getFileCount() == 0 && !chat.isWelcomeDismissed()) {
                Log.d(TAG, "createChatIntent: jumping to flow welcome page...");
                return FlowWelcomeActivity.createIntent(context, chat, chatIntent);
            }
            return chatIntent;
        } else {
            Log.d(TAG, "createChatIntent: only check flow conversation");
        }
        return intent;
    }

    public static Drawable createRoundedBackground(Context context) {
        // Each call makes a new drawable, so callers can change one without affecting others. The
        // corners are 20 dp, converted by FragmentNavigator.dpToPx, and the fill is the Material
        // SURFACE_2 elevation colour for context's theme.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(SurfaceColors.SURFACE_2.getColor(context));
        drawable.setCornerRadius(FragmentNavigator.dpToPx(context, 20.0f));
        return drawable;
    }

    public static void disableInput(EditText editText) {
        // Replaces every filter on the field, so any earlier filter, such as a length limit, is
        // dropped. enableInput sets an empty array and does not bring those filters back.
        editText.setFilters(new InputFilter[]{new BlockAllInputFilter()});
    }

    public static void enableInput(EditText editText) {
        editText.setFilters(new InputFilter[0]);
    }

    public static ArrayAdapter<String> createAdapter(Context context, SparseIntArray items) {
        // -1 is passed as the selected id, so no row is highlighted unless items has a key of -1.
        return createSelectableAdapter(context, items, -1);
    }

    public static ArrayAdapter<String> createSelectableAdapter(Context context, SparseIntArray items,
                                                               int selectedId) {
        // Keys of items become item ids, and values are string resource ids shown as labels, in
        // SparseIntArray's ascending key order. The keys are copied into ids here, so later
        // changes to items do not reach the adapter. Example: items mapping 10 to label a and 20
        // to label b, with selectedId 20, give rows a and b with ids 10 and 20, and row 1 is drawn
        // in selectedTextColor.
        int size = items.size();
        int[] ids = new int[size];
        for (int i = 0; i < size; i++) {
            ids[i] = items.keyAt(i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
            @Override
            public long getItemId(int position) {
                return ids[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The text colour is set on every bind, in both branches, because convertView may
                // be a recycled row that was previously the selected one.
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                if (selectedId == getItemId(position)) {
                    textView.setTextColor(ThemeColors.getViewColor(textView, ColorRes.selectedTextColor));
                } else {
                    textView.setTextColor(ThemeColors.getViewColor(textView, ColorRes.defaultTextColor));
                }
                return view;
            }
        };
        for (int i = 0; i < size; i++) {
            adapter.add(context.getString(items.valueAt(i)));
        }
        return adapter;
    }

    public static String formatDuration(long durationMs) {
        // Milliseconds are truncated to whole seconds and then split. Example: 3,725,000 ms is
        // 3725 s, which gives h 1 with 125 s left over, then m 2 and s 5, so the result is
        // "01:02:05". 59,999 ms gives 59 s and "00:59".
        long duration = durationMs / 1000;
        long h = 0, m = 0, s = 0;
        if (duration >= 3600) {
            h = (duration / 3600);
            duration -= (h * 3600);
        }
        if (duration >= 60) {
            m = (duration / 60);
            duration -= (m * 60);
        }
        s = duration;
        return formatHms(h, m, s);
    }

    public static String formatHms(long h, long m, long s) {
        // Any non-zero hour or minute switches to three fields, so 125 s shows as "00:02:05".
        // Under a minute only minutes and seconds appear, as in "00:45". Hours are not capped at
        // 24.
        if (h > 0 || m > 0) {
            return String.format("%02d:%02d:%02d", h, m, s);
        } else {
            return String.format("%02d:%02d", m, s);
        }
    }

    /**
     * check that the context's network connectivity is available or not
     *
     * @param context the context
     *
     * @return true if the context's network connectivity is available or false otherwise
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network's state is read. CONNECTING, SUSPENDED or no active network all
        // give false, and CONNECTED does not mean that internet access was validated.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        }
        return activeNetwork.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * check that the context's WiFi connectivity is available or not
     *
     * @return true if the context's network connectivity is available or false otherwise
     */
    public static boolean isWifiConnected() {
        // Uses the application context, so no UI context is needed. A device with no Wi-Fi network
        // entry gives false.
        ConnectivityManager cm = (ConnectivityManager) AppContext.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null != networkInfo) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * check whether there is a phone call
     *
     * @return true if there is a phone call or false otherwise
     */
    public static boolean isPhoneInUse(Context context) {

        // A missing telephony service gives false. From API level S the state is read only when
        // READ_PHONE_STATE is held; without it, or when the call throws SecurityException, the
        // state is taken as idle and the method reports no call. OFFHOOK, meaning a call is active
        // or on hold, and RINGING both count as in use.
        TelephonyManager telManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            return false;
        }
        int state;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                try {
                    state = telManager.getCallStateForSubscription();
                } catch (SecurityException e) {
                    Log.w(TAG, "isPhoneInUse: cannot read phone state for security reason!");
                    e.printStackTrace();
                    state = TelephonyManager.CALL_STATE_IDLE;
                }

            } else {
                Log.i(TAG, "has no permission READ_PHONE_STATE ");
                state = TelephonyManager.CALL_STATE_IDLE;
            }
        } else {
            state = telManager.getCallState();
        }
        return state == TelephonyManager.CALL_STATE_OFFHOOK
                || state == TelephonyManager.CALL_STATE_RINGING;
    }

    public static void showInfoAlert(Context ctx) {
        new AlertDialogBuilder(ctx).setTitleRes(StringRes.alertTitle)
                .setMessageRes(StringRes.infoMessage).setPositiveButton(StringRes.ok, null).showDialog();
    }

    /**
     * check whether the SyncService is running or not
     *
     * @return true if SyncService is running; false otherwise
     */
    public static boolean isServiceRunning(Context context) {
        // getRunningServices returns at most 30 entries, and each is compared with SyncService by
        // exact class name. A SyncService that does not appear among the returned entries is
        // reported as not running.
        boolean isRunning = false;
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> servicesList =
                manager.getRunningServices(30);
        Iterator<ActivityManager.RunningServiceInfo> iterator = servicesList.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningServiceInfo si = iterator.next();
            if (si.service.getClassName().equals(SyncService.class.getName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static boolean areNotificationsEnabled(Context context, String channelId) {
        // The answer is the app-level notification switch read through NotificationManagerCompat.
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        Log.d(TAG, "areNotificationsEnabled: master notification switch -> {}", enabled);
        return enabled;
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        // wrap gives a drawable that DrawableCompat can tint on every API level. mutate stops the
        // tint from spreading to other drawables that share the same constant state, such as other
        // copies of one resource. The returned object may differ from drawable, so callers use the
        // return value.
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size. A drawable without one, such as a plain
        // ColorDrawable, which reports -1, makes createBitmap throw. Opaque drawables get RGB_565
        // with no alpha; others get ARGB_8888. setBounds overwrites whatever bounds drawable had
        // before.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static boolean hasTelephony(Context context) {
        // Reports whether the device declares FEATURE_TELEPHONY, whatever its SIM or call state.
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isSandboxedProcess() {
        // From API level P the platform answers directly. Below that, uid % 100000 strips the user
        // part of the uid and leaves the app id. For example, uid 1099005 gives 99005, which is at
        // least 90000, so the result is true; uid 1010123 gives 10123, so the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return android.os.Process.isIsolated();
        }
        int uid = android.os.Process.myUid();
        // app ids from 90000 on belong to isolated processes
        return uid % 100000 >= 90000;
    }

    public static boolean isAcraProcess(Context context) {
        // Finds this process by pid among the running app processes and checks only that entry's
        // name for the ":acra" suffix. The loop stops after that entry, and a null list gives
        // false.
        final int myPid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (processInfo.pid == myPid) {
                if (!TextUtils.isEmpty(processInfo.processName) && processInfo.processName.endsWith(
                        ":acra")) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public static boolean isBackgroundProcess(Context context) {
        // Same pid lookup as isAcraProcess. The result is true when this process name ends in
        // ":remote", ":keep" or ":channel", as in a name of the form package plus ":remote".
        final int myPid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.pid == myPid) {
                    if (!TextUtils.isEmpty(processInfo.processName) && (processInfo.processName.endsWith(
                            ":remote") || processInfo.processName.endsWith(
                            ":keep") || processInfo.processName.endsWith(":channel"))) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    public static boolean checkConnectionAndBiz(Context context) {
        // The device network is checked first, and the SDK connection is checked only when that
        // passes, so one call shows at most one alert. The result is true only when both checks
        // pass.
        if (!checkDeviceNetwork(context)) {
            return false;
        }
        if (!checkBizConnection(context)) {
            return false;
        }
        return true;
    }

    public static boolean checkDeviceNetwork(Context context) {
        // Shows the network alert with a Proceed button and returns false at once, without waiting
        // for the user.
        if (!isNetworkConnected(context)) {
            Log.e(TAG, "checkDeviceNetwork network is not available");
            MXAlertDialog.showAlert(context, context.getString(
                    StringRes.networkErrorTitle), context.getString(
                    StringRes.networkErrorMessage), StringRes.proceed, () -> onNetworkDialogDismissed());
            return false;
        }
        return true;
    }

    public static boolean checkNetworkThen(Context context, final Callback callback) {
        // When offline, shows a non-dismissible dialog and returns false at once. Retry posts
        // callback.onComplete to a Handler bound to the thread that handles the button click, so
        // the callback runs after the click handling finishes. Connectivity is not checked again
        // before the callback. OK has no listener.
        if (!isNetworkConnected(context)) {
            new AlertDialogBuilder(context).setTitleRes(StringRes.networkErrorTitle).setMessageRes(
                    StringRes.networkErrorMessage).setDismissible(false).setPositiveButton(StringRes.retry,
                    (dialog, which) -> new Handler().post(() -> {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    })).setNegativeButton(StringRes.ok, null).showDialog();
            return false;
        }
        return true;
    }

    private static boolean checkBizConnection(Context context) {
        // Any SdkClient state other than CONNECTED counts as not connected and shows the same
        // network alert text as checkDeviceNetwork.
        boolean hasConnected =
                AppContext.getSdkClient().getConnectionState() == SdkClient.ConnectionState.CONNECTED;
        if (!hasConnected) {
            Log.e(TAG, "checkBizConnection hasConnected = false");
            MXAlertDialog.showAlert(context, context.getString(
                    StringRes.networkErrorTitle), context.getString(
                    StringRes.networkErrorMessage), StringRes.proceed, () -> onBizDialogDismissed());
        }

        return hasConnected;
    }

    private static void onNetworkDialogDismissed() {
    }

    private static void onBizDialogDismissed() {
    }

    // rejects every input so the text can no longer be edited
    private static class BlockAllInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                   int dend) {
            return "";
        }
    }

    /**
     * Callback that checkNetworkThen runs when the user taps Retry.
     */
    public interface Callback {
        void onComplete();
    }

    // ---- other names the screens call these by, and the helpers they need ----

    public static void blockInput(EditText editText) {
        disableInput(editText);
    }

    public static void unblockInput(EditText editText) {
        enableInput(editText);
    }

    public static void showKeyboard(EditText editText) {
        // Focus is requested first, because showSoftKeyboard needs a focused view.
        editText.requestFocus();
        showSoftKeyboard(editText.getContext(), editText);
    }

    public static void hideKeyboard(Context context, View view) {
        hideSoftKeyboard(context, view);
    }

    public static void hideSoftInput(Context context, View view) {
        hideSoftKeyboard(context, view);
    }

    public static boolean checkNetwork(Context context) {
        // Unlike isNetworkAvailable, this shows the network alert when offline.
        return checkDeviceNetwork(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isOnWifi() {
        return isWifiConnected();
    }

    public static boolean isInPhoneCall(Context context) {
        return isPhoneInUse(context);
    }

    public static boolean isAtLeastM() {
        return isMarshmallowOrLater();
    }

    public static boolean isActivityAlive(Activity activity) {
        return !isActivityGone(activity);
    }

    public static boolean isGifMime(String path) {
        return isGifFile(path);
    }

    public static boolean isContentTypeAllowed(FileContent fileContent) {
        return isContentTypeAccepted(fileContent);
    }

    public static boolean isContentLengthAllowed(FileContent fileContent) {
        return isContentSizeAccepted(fileContent);
    }

    /** Whether the app can read the user's pictures and videos. */
    public static boolean checkStoragePermission(Context context) {
        // Every permission that PermissionHelper lists for code 20150 must be held. An empty list
        // gives true.
        for (String permission : PermissionHelper.permissionsFor(20150)) {
            if (!PermissionHelper.hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static PopupWindow createActionPopup(Activity act, android.view.View.OnClickListener clickListener) {
        return showActionPopup(act, clickListener);
    }

    public static Drawable createSearchViewBackground(Context context) {
        return createRoundedBackground(context);
    }

    public static int dpToPx(Context context, float dp) {
        return FragmentNavigator.dpToPx(context, dp);
    }

    public static boolean fileExists(String path) {
        // A null or empty path gives false without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static ViewGroup findSnackbarParent(View v) {
        return findSuitableParent(v);
    }

    public static void finishWithResult(Activity activity, Intent data) {
        // Always reports RESULT_OK before finishing. A null activity is ignored.
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    /** The branded header colour (the theme's primary colour), else {@code defaultValue}. */
    public static int getHeaderBackgroundColor(Context context, int defaultValue) {
        // A primary colour of 0 is treated as unset and falls back to ColorRes.colorPrimary
        // through ThemeColors, so fully transparent black can never be used as the branded header
        // colour.
        int color = ThemeManager.getInstance().getPrimaryColor();
        return color != 0 ? color : ThemeColors.getColor(context, ColorRes.colorPrimary, defaultValue);
    }

    /** Text that reads on the header colour: dark on a light header, white on a dark one. */
    public static int getHeaderTextColor(Context context, int defaultValue) {
        int background = getHeaderBackgroundColor(context, defaultValue);
        // A background of 0 leaves no colour to judge, so defaultValue is returned. Otherwise
        // ThemeColors.isLight picks black or white.
        if (background == 0) {
            return defaultValue;
        }
        return ThemeColors.isLight(background) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE;
    }

    public static int getHourFormatFlag(Context context) {
        return is24HourFormatFlag(context);
    }

    public static int getTimeFormatFlags(Context context) {
        // Combines FORMAT_SHOW_TIME with the user's 12/24-hour flag, ready for
        // DateUtils.formatDateTime.
        return DateUtils.FORMAT_SHOW_TIME | is24HourFormatFlag(context);
    }

    public static String formatDateTime(long time) {
        // Uses AppContext.getContext(), so callers need no context of their own.
        return formatDateTime(AppContext.getContext(), time);
    }

    public static int getRotation(Context context, Uri uri) {
        return getImageRotationFromUri(context, uri);
    }

    /** Whether the resource with id {@code resId} is defined for this configuration. */
    public static boolean isResourceEnabled(Context context, int resId) {
        // Only checks that the id resolves to a resource name; getResourceName throws
        // NotFoundException for an unknown id. The resource's value, such as a bool, is never
        // read. A null context or an id of 0 gives false.
        if (context == null || resId == 0) {
            return false;
        }
        try {
            context.getResources().getResourceName(resId);
            return true;
        } catch (android.content.res.Resources.NotFoundException e) {
            return false;
        }
    }

    /** A host activity that is not one of the app's (the screens are embedded) lacks the theme. */
    public static boolean needsThemedContext(Activity activity) {
        return !(activity instanceof BaseActivity);
    }

    public static void lockScreenOrientation(boolean orientationPreferred, Activity activity) {
        lockOrientation(orientationPreferred, activity);
    }

    public static void openUrl(Context context, java.net.URL url) {
        FragmentNavigator.openUrl(context, url);
    }

    public static void saveBitmap(Bitmap bmp, String path) {
        saveBitmapToPngPath(bmp, path);
    }

    /**
     * A no-op focus listener kept in one static field, because abandonAudioFocus releases focus by
     * matching the same listener object that requestAudioFocus received.
     */
    private static AudioManager.OnAudioFocusChangeListener sAudioFocusListener = focusChange -> { };

    /** Takes the audio focus for playback ({@code focus}), or gives it back. */
    public static void setAudioFocus(boolean focus, Activity activity) {
        // A null activity falls back to the app context. Focus is requested on the music stream as
        // a transient gain, so other players may pause or lower their volume and then resume after
        // focus is given back.
        Context ctx = activity != null ? activity : AppContext.getContext();
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        if (focus) {
            audioManager.requestAudioFocus(sAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            audioManager.abandonAudioFocus(sAudioFocusListener);
        }
    }

    public static void setFullScreen(boolean fullScreen, Activity activity) {
        if (activity == null) {
            return;
        }
        if (fullScreen) {
            // FLAG_FULLSCREEN hides the status bar for this window only. A null activity is
            // ignored.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void showAlertDefault(Context ctx, MXAlertDialog.Listener listener) {
        showDefaultErrorAlert(ctx, listener);
    }

    public static void showErrorAlertWithCallback(Context ctx, MXAlertDialog.Listener listener) {
        showErrorAlert(ctx, listener);
    }

    public static void showGenericError(Context ctx) {
        showDefaultOkAlert(ctx);
    }

    public static void showErrorMessage(Context ctx, int errorCode, String extra) {
        showErrorByCode(ctx, errorCode, extra);
    }

    public static void showBinderUnavailableAlert(Context ctx, MXAlertDialog.Listener listener) {
        // Same as showUnavailableAlert, except that listener is passed to MXAlertDialog.
        MXAlertDialog.showAlert(ctx, ctx.getString(StringRes.genericErrorTitle),
                ctx.getString(StringRes.unavailableMessage), StringRes.ok, listener);
    }

    public static void showInvalidRequestDialog(Context ctx, MXAlertDialog.Listener listener) {
        MXAlertDialog.showAlert(ctx, ctx.getString(StringRes.genericErrorTitle),
                ctx.getString(R.string.appui_invalid_request), StringRes.ok, listener);
    }

    public static void showActivateError(Context ctx) {
        MXAlertDialog.showAlert(ctx, ctx.getString(StringRes.genericErrorTitle),
                ctx.getString(R.string.appui_activate_error), StringRes.ok, null);
    }

    public static void showActivateLimitError(Context ctx) {
        MXAlertDialog.showAlert(ctx, ctx.getString(StringRes.genericErrorTitle),
                ctx.getString(R.string.appui_activate_limit_error), StringRes.ok, null);
    }

    public static void showCannotAssignAlert(Context ctx) {
        // The title and message come from resource ids. OK sits in the negative slot with no
        // listener.
        new AlertDialogBuilder(ctx).setTitle(R.string.unable_to_assign_title).setMessage(R.string.unable_to_assign_message)
                .setNegativeButton(StringRes.ok, null).showDialog();
    }

    /** The member ({@code isMyself}: you) is in the workspace through a team. */
    public static void showBoardMemberAlert(Context ctx, boolean isMyself, String name) {
        // isMyself picks the self text; otherwise name is inserted into the general notice.
        String message = isMyself ? ctx.getString(R.string.appui_team_member_notice_self)
                : ctx.getString(R.string.appui_team_member_notice, name);
        new AlertDialogBuilder(ctx).setMessage(message).setPositiveButton(StringRes.ok, null).showDialog();
    }

    public static void showNotSupportedDialog(Context ctx, String name, boolean attachmentsReady) {
        // Shows the board member notice for name, treated as another member with isMyself set to
        // false.
        showBoardMemberAlert(ctx, false, name);
    }

    public static void showSendConfirmDialog(Context ctx, boolean pendingDelete, boolean attachmentsReady) {
        // Shows the fixed team member notice with one OK button.
        new AlertDialogBuilder(ctx).setMessage(R.string.appui_team_member_notice_any).setPositiveButton(StringRes.ok, null)
                .showDialog();
    }

    public static void showNotSupportedDialog(Context ctx) {
        // Shows the not-supported title with a fixed message and an OK button that has no
        // listener.
        new AlertDialogBuilder(ctx).setTitle(StringRes.notSupportedTitle).setMessage(R.string.appui_not_supported)
                .setPositiveButton(StringRes.ok, null).showDialog();
    }

    /**
     * Why the chosen assignee cannot be taken: teams are not supported here, or only internal users
     * are ({@code acdTeam}: the team is a routing team).
     */
    public static void showNotifyAlert(Context ctx, boolean teamNotSupported, boolean internalOnly, boolean acdTeam) {
        // teamNotSupported alone chooses the text: true gives the team-not-supported message, and
        // false gives the internal-only one.
        int message = teamNotSupported ? R.string.appui_reassign_team_not_supported : R.string.appui_reassign_internal_only;
        new AlertDialogBuilder(ctx).setTitle(R.string.unable_to_assign_title).setMessage(message)
                .setPositiveButton(StringRes.ok, null).showDialog();
    }

    public static void showNotificationSettings(Activity activity, boolean teamNotSupported, boolean internalOnly, boolean acdTeam) {
        // Shows the same unable-to-assign alert as showNotifyAlert, with activity as the context.
        showNotifyAlert(activity, teamNotSupported, internalOnly, acdTeam);
    }

    public static void showArchiveOptions(Context ctx, DialogInterface.OnClickListener onAll,
                                          DialogInterface.OnClickListener onUnshared, DialogInterface.OnClickListener onShared) {
        // Forwards to showThreeOptionDialog, so onAll, onUnshared and onShared must be non-null
        // for any row the user may pick.
        showThreeOptionDialog(ctx, onAll, onUnshared, onShared);
    }

    public static void showUnarchiveOptions(Context ctx, DialogInterface.OnClickListener onAll,
                                            DialogInterface.OnClickListener onUnshared, DialogInterface.OnClickListener onShared) {
        // Forwards to the default unarchive dialog, whose handler skips null listeners.
        showDefaultThreeChoiceDialog(ctx, onAll, onUnshared, onShared);
    }
}
