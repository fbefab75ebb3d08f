/*
 * Builds intents that host a fragment, named by its class name, inside a given activity class
 * through MXStackActivity.createIntent, and starts them through the private start method. When the
 * context unwraps to no Activity, start falls back to the app context and adds NEW_TASK, and a
 * missing handler is only logged. The many same-shaped entry points forward to the single
 * five-argument showFragment or to startFragmentForResult, which sends the result to a fragment,
 * an activity or a launcher. findActivity, which unwraps ContextWrapper chains, decides the flags,
 * the alert path and where results are set. Most other helpers replace a null Context with
 * AppContext.getContext() before use.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import java.io.File;
import java.net.URL;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.res.MepClientInternal;
import app.res.R;
import app.res.StringRes;
import core.AppContext;

/**
 * Pushes fragments into a stack activity (MXStackActivity, Navigator flag 8, or another host such
 * as HalfFlowDetailActivity) by class or class name, or into the current activity; and the small
 * screen helpers that go with that (keyboard, toasts, sizes, opening links and media).
 */
public class FragmentNavigator {
    /**
     * Tag for every log call in this class.
     */
    private static final String TAG = "FragmentNavigator";

    /** The screen (or display) size in pixels. */
    public static class ScreenSize {
        /**
         * Pixel counts from DisplayMetrics, held as floats.
         */
        public final float width;
        public final float height;

        public ScreenSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    // ---- a fragment in a stack activity ----------------------------------------------------

    public static Intent createIntent(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        // Starting an activity from a context that is no Activity requires FLAG_ACTIVITY_NEW_TASK,
        // so it is added whenever findActivity finds none.
        Intent intent = MXStackActivity.createIntent(context, activityClass, fragmentName, args, tag);
        if (findActivity(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void showFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        // All class and name overloads end here; a class is passed as its fully qualified name
        // from getName, for example com.example.FooFragment.
        start(context, createIntent(context, activityClass, fragmentName, args, tag));
    }

    public static void showFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        showFragment(context, activityClass, fragmentName, args, null);
    }

    public static void showFragment(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        showFragment(context, activityClass, fragmentClass.getName(), args, null);
    }

    public static void show(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        showFragment(context, activityClass, fragmentName, args, tag);
    }

    public static void showFragmentByName(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        showFragment(context, activityClass, fragmentName, args, tag);
    }

    public static void showFragmentWithTag(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        showFragment(context, activityClass, fragmentName, args, tag);
    }

    public static void startFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        showFragment(context, activityClass, fragmentName, args, tag);
    }

    public static void startFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        showFragment(context, activityClass, fragmentName, args, null);
    }

    public static void startFragment(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        showFragment(context, activityClass, fragmentClass.getName(), args, null);
    }

    public static void startFragmentByName(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        showFragment(context, activityClass, fragmentName, args, tag);
    }

    public static void startFragmentActivity(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        showFragment(context, activityClass, fragmentName, args, null);
    }

    public static void startStackFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        showFragment(context, activityClass, fragmentName, args, tag);
    }

    public static void startInStackActivity(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        showFragment(context, activityClass, fragmentClass.getName(), args, null);
    }

    public static void startWithFragment(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        showFragment(context, activityClass, fragmentClass.getName(), args, null);
    }

    public static void openStackActivity(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        showFragment(context, activityClass, fragmentClass.getName(), args, null);
    }

    public static void startStackActivity(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        showFragment(context, activityClass, fragmentClass.getName(), args, null);
    }

    /** The page given by its class name. */
    public static void startStackActivity(Context context, Class<?> activityClass, String fragmentClassName, Bundle args) {
        showFragment(context, activityClass, fragmentClassName, args, null);
    }

    public static void launch(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        showFragment(context, activityClass, fragmentClass.getName(), args, null);
    }

    public static void navigate(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        showFragment(context, activityClass, fragmentName, args, tag);
    }

    public static void navigateTo(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        showFragment(context, activityClass, fragmentName, args, tag);
    }

    public static void navigateTo(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        showFragment(context, activityClass, fragmentName, args, null);
    }

    public static void navigateTo(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        showFragment(context, activityClass, fragmentClass.getName(), args, null);
    }

    public static void navigateToFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        showFragment(context, activityClass, fragmentName, args, tag);
    }

    public static void navigateToFragment(Context context, Class<?> activityClass, String fragmentName, Bundle args) {
        showFragment(context, activityClass, fragmentName, args, null);
    }

    public static void navigateToFragment(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        showFragment(context, activityClass, fragmentClass.getName(), args, null);
    }

    /** The tag doubles as the page's title where the host shows one. */
    public static void navigateToFragmentWithTitle(Context context, Class<?> activityClass, String fragmentName, Bundle args, String title) {
        // The title travels in the tag argument, so it reaches createIntent the same way a tag
        // would.
        showFragment(context, activityClass, fragmentName, args, title);
    }

    // ---- the same, for a result ---------------------------------------------------------------

    /** The result comes back to {@code fragment}'s onActivityResult with {@code requestCode}. */
    public static void startFragmentForResult(Context context, Fragment fragment, int requestCode, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        // No NEW_TASK flag is added here; start adds it only on the last fallback.
        Intent intent = MXStackActivity.createIntent(context, activityClass, fragmentName, args, tag);
        // The fragment is preferred so the result reaches its own onActivityResult rather than
        // only the host's; with neither a fragment nor an activity, the page opens through start
        // and no result can come back.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            Activity activity = findActivity(context);
            if (activity != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                start(context, intent);
            }
        }
    }

    public static void startFragmentForResult(Context context, Fragment fragment, int requestCode, Class<?> activityClass, String fragmentName, Bundle args) {
        startFragmentForResult(context, fragment, requestCode, activityClass, fragmentName, args, null);
    }

    public static void startFragmentForResult(Context context, ActivityResultLauncher<Intent> launcher, Class<?> activityClass, String fragmentName, Bundle args) {
        // The launcher delivers the result to the callback it was registered with, so no request
        // code is needed.
        launcher.launch(MXStackActivity.createIntent(context, activityClass, fragmentName, args, null));
    }

    public static void navigateForResult(Context context, ActivityResultLauncher<Intent> launcher, Class<?> activityClass, String fragmentName, Bundle args) {
        startFragmentForResult(context, launcher, activityClass, fragmentName, args);
    }

    public static void startForResult(Context context, Fragment fragment, int requestCode, Class<?> activityClass, String fragmentName, Bundle args) {
        startFragmentForResult(context, fragment, requestCode, activityClass, fragmentName, args, null);
    }

    public static void startForResultWithTag(Context context, Fragment fragment, int requestCode, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        startFragmentForResult(context, fragment, requestCode, activityClass, fragmentName, args, tag);
    }

    public static void openForResult(Context context, Fragment fragment, int requestCode, Class<?> activityClass, String fragmentName, Bundle args) {
        startFragmentForResult(context, fragment, requestCode, activityClass, fragmentName, args, null);
    }

    public static void openFragmentForResult(Context context, Fragment fragment, int requestCode, Class<?> activityClass, String fragmentName, Bundle args) {
        startFragmentForResult(context, fragment, requestCode, activityClass, fragmentName, args, null);
    }

    /** The result comes back to the activity's onActivityResult. */
    public static void showFragmentForResult(Activity activity, int requestCode, Class<?> activityClass, String fragmentName, Bundle args, String tag) {
        // The activity is used directly and must not be null.
        activity.startActivityForResult(MXStackActivity.createIntent(activity, activityClass, fragmentName, args, tag), requestCode);
    }

    public static void openFragmentInStack(Activity activity, Class<?> activityClass, String fragmentName, Bundle args, int requestCode) {
        showFragmentForResult(activity, requestCode, activityClass, fragmentName, args, null);
    }

    // ---- a fragment in the current activity ---------------------------------------------------

    /**
     * Replaces the current page of a stack activity with {@code fragment}; with
     * {@code addToBackStack} back returns to it.
     */
    public static void showFragment(Activity activity, Fragment fragment, Bundle args, boolean addToBackStack, String tag) {
        // A support fragment manager exists only on FragmentActivity, so other hosts and a null
        // fragment are logged and skipped.
        if (!(activity instanceof FragmentActivity) || fragment == null) {
            Log.w(TAG, "showFragment: cannot show <{}> in <{}>", fragment, activity);
            return;
        }
        if (args != null) {
            // Arguments are set only when given, so ones already on the fragment are kept.
            fragment.setArguments(args);
        }
        FragmentActivity host = (FragmentActivity) activity;
        // The same name serves as the fragment tag and the back-stack entry name; with no tag a
        // LoginFragment is named "LoginFragment".
        String name = TextUtils.isEmpty(tag) ? fragment.getClass().getSimpleName() : tag;
        // MXStackActivity supplies its own container; any other host gets android.R.id.content,
        // the whole content area.
        int containerId = host instanceof MXStackActivity ? ((MXStackActivity) host).getContainerId() : android.R.id.content;
        androidx.fragment.app.FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, name);
        if (addToBackStack) {
            // Without a back-stack entry, back leaves the activity instead of returning to the
            // replaced page.
            ft.addToBackStack(name);
        }
        // commit runs later on the main thread and throws if the host has already saved its state.
        ft.commit();
    }

    public static void pushFragment(Activity activity, Fragment fragment, Bundle args, boolean addToBackStack) {
        showFragment(activity, fragment, args, addToBackStack, null);
    }

    public static void openFragment(Activity activity, Class<?> fragmentClass, Bundle args, boolean addToBackStack, String tag) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        // Going through the activity's fragment factory lets a factory set on that activity build
        // the fragment.
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().getFragmentFactory()
                .instantiate(activity.getClassLoader(), fragmentClass.getName());
        showFragment(activity, fragment, args, addToBackStack, tag);
    }

    /** Goes back one page in the activity; with none left, closes it. */
    public static void popFragment(Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            // popBackStack is asynchronous; only with no entries left is the activity finished.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
                return;
            }
        }
        finish(activity);
    }

    /** Back to the first page of the current stack activity. */
    public static void popToRoot() {
        // Acts on whatever activity AppContext reports as current, and does nothing unless it is a
        // stack activity.
        Activity activity = AppContext.getCurrentActivity();
        if (activity instanceof MXStackActivity) {
            ((MXStackActivity) activity).popToRoot();
        }
    }

    public static void goBack(Activity activity) {
        if (activity != null) {
            // Routes through the activity's own back handling, which pops its fragment back stack
            // before finishing.
            activity.onBackPressed();
        }
    }

    public static void navigateBack(Activity activity) {
        goBack(activity);
    }

    public static void navigateUp(Activity activity) {
        goBack(activity);
    }

    public static void finish(Activity activity) {
        // The isFinishing check keeps a second call from finishing twice; a null activity is
        // ignored.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public static void finishActivity(Context context) {
        // A null context or one with no Activity behind it ends in a null activity, so nothing
        // happens.
        finish(findActivity(context));
    }

    public static void closeActivity(Activity activity) {
        finish(activity);
    }

    public static void close(Activity activity) {
        finish(activity);
    }

    public static void setResult(Context context, int resultCode, Intent data) {
        Activity activity = findActivity(context);
        if (activity != null) {
            // The result is only delivered once that activity finishes.
            activity.setResult(resultCode, data);
        }
    }

    public static void finishWithResult(Activity activity, int resultCode, Intent data) {
        if (activity != null) {
            // The result is set before finishing so the caller receives it.
            activity.setResult(resultCode, data);
            finish(activity);
        }
    }

    /** Shows the activity again from scratch, keeping its intent. */
    public static void refresh(Context context) {
        Activity activity = findActivity(context);
        if (activity != null) {
            // recreate rebuilds the activity with the same intent and passes its saved state to
            // the new instance.
            activity.recreate();
        }
    }

    /** Back to the app's start screen (its launcher), above everything open. */
    public static void navigateToStart(Context context) {
        Context ctx = context != null ? context : AppContext.getContext();
        // The launch intent is null when the package has no launcher entry, and then nothing
        // starts.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent != null) {
            // CLEAR_TOP removes the screens above an existing launcher activity in its task;
            // NEW_TASK allows starting from an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    // ---- sizes ------------------------------------------------------------------------------

    public static int dpToPx(Context context, float dp) {
        Context ctx = context != null ? context : AppContext.getContext();
        // Scales by the display density and rounds to the nearest pixel: 16dp at density 2.0 gives
        // 32.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static ScreenSize getScreenSize(Context context) {
        Context ctx = context != null ? context : AppContext.getContext();
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return new ScreenSize(dm.widthPixels, dm.heightPixels);
    }

    public static ScreenSize getDisplaySize(Context context) {
        return getScreenSize(context);
    }

    public static int getStatusBarHeight(Activity activity) {
        if (activity != null) {
            Rect frame = new Rect();
            // The top of the visible frame sits below the status bar; it reads 0 before layout or
            // in full screen, and then the system dimension is used instead.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            if (frame.top > 0) {
                return frame.top;
            }
        }
        Context ctx = activity != null ? activity : AppContext.getContext();
        // getIdentifier returns 0 when the resource is absent, which ends in a height of 0.
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    // ---- keyboard ---------------------------------------------------------------------------

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view still carries the window's token, which is all
        // hideSoftInputFromWindow needs.
        hideKeyboard(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void hideSoftInput(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void dismissKeyboard(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // Focus comes first so the input method has a view to attach to.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the system
            // may decline it.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Shows the keyboard for {@code view} after {@code delayMs}, once the window has it. */
    public static void showKeyboard(final View view, final Context context, long delayMs) {
        if (view != null) {
            // postDelayed runs on the view's UI thread, after the window has had time to take
            // focus.
            view.postDelayed(() -> showKeyboard(context, view), delayMs);
        }
    }

    public static void showSoftKeyboard(Context context, View view) {
        showKeyboard(context, view);
    }

    public static void focusAndShowKeyboard(Context context, View view) {
        if (view != null) {
            // post defers the call until the queued layout and focus work for the view has run.
            view.post(() -> showKeyboard(context, view));
        }
    }

    // ---- messages ---------------------------------------------------------------------------

    public static void showToast(Context context, int resId) {
        Context ctx = context != null ? context : AppContext.getContext();
        // The resource is resolved with the fallback context, and an empty string shows nothing.
        showToast(ctx, ctx.getString(resId));
    }

    public static void showToast(Context context, String message) {
        Context ctx = context != null ? context : AppContext.getContext();
        if (!TextUtils.isEmpty(message)) {
            // The application context keeps the toast from holding onto an activity; null or empty
            // messages are skipped.
            Toast.makeText(ctx.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showErrorToast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showMessage(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    public static void showError(Context context, int resId) {
        showToast(context, resId);
    }

    /** A toast whose content is {@code view}, centred on the screen. */
    public static void showViewToast(Context context, View view) {
        Context ctx = context != null ? context : AppContext.getContext();
        // Uses LENGTH_LONG and centres on screen, unlike the short text toasts above.
        Toast toast = new Toast(ctx.getApplicationContext());
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /** An alert with one OK button; needs an activity. */
    public static void showAlert(Context context, int messageResId) {
        // An AlertDialog needs an activity window, so without one the same message is shown as a
        // toast.
        Activity activity = findActivity(context);
        if (activity == null) {
            showToast(context, messageResId);
            return;
        }
        // The null listener leaves the OK button to simply close the dialog.
        new AlertDialog.Builder(activity).setMessage(messageResId).setPositiveButton(android.R.string.ok, null).show();
    }

    /** The generic "something went wrong" alert. */
    public static void showErrorAlert(Context context) {
        Context ctx = context != null ? context : AppContext.getContext();
        // Title and message are resolved to strings here, while the button label goes as a
        // resource id.
        MXAlertDialog.showAlert(ctx, ctx.getString(StringRes.genericErrorTitle), ctx.getString(StringRes.genericErrorMessage),
                StringRes.ok, null);
    }

    /** The meeting could not be started or joined. */
    public static void showMeetErrorAlert(Context context) {
        Context ctx = context != null ? context : AppContext.getContext();
        MXAlertDialog.showAlert(ctx, ctx.getString(R.string.failed_to_launch_meet), StringRes.ok, null);
    }

    /** The call could not be started. */
    public static void showCallFailedAlert(Context context) {
        Context ctx = context != null ? context : AppContext.getContext();
        MXAlertDialog.showAlert(ctx, ctx.getString(StringRes.call_failed_alert), StringRes.ok, null);
    }

    public static void showCustomDialog(Context context, View view) {
        Activity activity = findActivity(context);
        if (activity != null) {
            // Unlike showAlert, nothing is shown when no activity is found.
            new AlertDialog.Builder(activity).setView(view).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    // ---- links, files and media -------------------------------------------------------------

    public static boolean canHandleIntent(Context context, Intent intent) {
        Context ctx = context != null ? context : AppContext.getContext();
        // resolveActivity returns null when no installed app takes the intent; a null intent is
        // reported as not handled.
        return intent != null && intent.resolveActivity(ctx.getPackageManager()) != null;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return canHandleIntent(context, intent);
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        return canHandleIntent(context, intent);
    }

    public static void openUri(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        // The system chooses a handler from the Uri's scheme, for example a browser for an https
        // link.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        start(context, intent);
    }

    public static void openUrl(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            // Uri.parse does not check the text, so a malformed URL fails only when start finds no
            // handler.
            openUri(context, Uri.parse(url));
        }
    }

    public static void openUrl(Context context, Uri uri) {
        openUri(context, uri);
    }

    public static void openUrl(Context context, URL url) {
        if (url != null) {
            // toString yields the full URL text, which then takes the string path.
            openUrl(context, url.toString());
        }
    }

    /** A meeting of an outside vendor opens in its app or the browser, to join or to start. */
    public static void openVendorUrl(Context context, String url, boolean join) {
        Log.d(TAG, "openVendorUrl: join={}", join);
        // The link opens like any other, in whichever app the system resolves for it.
        openUrl(context, url);
    }

    public static void openZoomUrl(Context context, String url, boolean join) {
        openVendorUrl(context, url, join);
    }

    public static void callPhoneNumber(Context context, String phoneNumber, boolean dialOnly) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        // ACTION_DIAL opens the dialer with the number filled in and places no call; fromParts
        // keeps the number as the opaque part, so "+1 555 0100" stays whole.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
    }

    public static void openAudioSettings(Context context) {
        // Opens the system sound settings screen.
        start(context, new Intent(Settings.ACTION_SOUND_SETTINGS));
    }

    public static void openMediaUrl(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            // The URL is treated as audio and goes to playAudio.
            playAudio(context, Uri.parse(url));
        }
    }

    public static void playUrl(Context context, String url) {
        openMediaUrl(context, url);
    }

    public static void playRecording(Context context, String url) {
        openMediaUrl(context, url);
    }

    public static void playAudio(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "audio/*");
        // The grant lets the receiving app read a content Uri owned by this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    public static void playFile(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    public static void viewFile(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = context.getContentResolver().getType(uri);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    public static void openFile(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
        try {
            openUri(context, uri);
        } catch (FileUriExposedException e) {
            Log.w(TAG, "openFile: cannot open <{}>", uri);
        }
    }

    /** Shows the picture of {@code imageView} over the whole screen; a tap closes it. */
    public static void openImage(Context context, ImageView imageView) {
        Activity activity = findActivity(context != null ? context : imageView.getContext());
        // The dialog needs an activity, and there must be a drawable to show.
        if (activity == null || imageView == null || imageView.getDrawable() == null) {
            return;
        }
        android.app.Dialog dialog = new android.app.Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView full = new ImageView(activity);
        full.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A new drawable from the constant state shares the image but not the bounds or state, so
        // the full-screen copy leaves the thumbnail as it was; without one the same drawable is
        // shared.
        full.setImageDrawable(imageView.getDrawable().getConstantState() != null
                ? imageView.getDrawable().getConstantState().newDrawable() : imageView.getDrawable());
        // A tap anywhere on the picture dismisses the dialog.
        full.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(full);
        dialog.show();
    }

    public static void openImageViewer(Context context, ImageView imageView) {
        openImage(context, imageView);
    }

    // ---- other screens ----

    /** Back to the meeting in progress. */
    public static void navigateToMeetActivity() {
        Navigator.navigateToMeetActivity();
    }

    /** Opens the chat with id {@code chatId}. */
    public static void openBinder(Context context, String chatId, boolean showWarning) {
        if (!TextUtils.isEmpty(chatId)) {
            // An empty id is ignored; the id goes on with 0L and two nulls.
            MepClientInternal.openChat(chatId, 0L, null, null);
        }
    }

    /** The meeting's chat, by the meeting's session key. */
    public static void openMeetSession(Context context, String sessionKey, boolean createIfMissing) {
        if (TextUtils.isEmpty(sessionKey)) {
            return;
        }
        // The session is looked up asynchronously, with createIfMissing passed along; the chat
        // opens only when a binder comes back, and errors are only logged.
        MepClientInternal.queryMeetingSession(sessionKey, null, createIfMissing, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (binder != null) {
                    MepClientInternal.openChat(binder.getBinderId(), 0L, null, null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "openMeetSession: error {} {}", errorCode, message);
            }
        });
    }

    /** The profile of {@code user}; without one, of the org member with {@code email}. */
    public static void openUserProfile(Context context, User user, String email) {
        Context ctx = context != null ? context : AppContext.getContext();
        if (user != null) {
            // A known user opens at once, with no lookup.
            start(ctx, ProfileDetailsActivity.createBaseIntent(ctx, user));
            return;
        }
        if (TextUtils.isEmpty(email)) {
            return;
        }
        // Looks up the member asynchronously by email; the captured context starts the profile
        // when a member is found, and nothing happens for null.
        InteractorFactory.getInstance().getNotificationInteractor().findMemberByEmail(null, email, new ResultCallback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember member) {
                if (member != null) {
                    start(ctx, ProfileDetailsActivity.createBaseIntent(ctx, member));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "openUserProfile: error {} {}", errorCode, message);
            }
        });
    }

    // ---- internal ---------------------------------------------------------------------------

    private static void start(Context context, Intent intent) {
        Context ctx = context != null ? context : AppContext.getContext();
        // Without an Activity behind the context, NEW_TASK is required for startActivity to
        // succeed.
        if (findActivity(ctx) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "start: nothing handles <{}>", intent);
        }
    }

    static Activity findActivity(Context context) {
        // Activity is itself a ContextWrapper, so it is checked before unwrapping; an application
        // context unwraps to a base that is no wrapper, and null or such a chain returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
