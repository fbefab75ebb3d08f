/*
 * Works out which runtime permissions a request code needs, asks only for those not yet held, and
 * parks the listener in pending under that code until the answer arrives. An activity host asks
 * through ActivityCompat and must forward its onRequestPermissionsResult here. A fragment host
 * asks through the launcher that from registers, and the answer comes back in onLauncherResult.
 * The listener leaves pending before it is told the outcome, and it is called at once when nothing
 * is missing.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks for the runtime permissions a feature needs, named by the feature's request code, and
 * calls back once they are granted. An activity passes its onRequestPermissionsResult here; a
 * fragment's requests are answered through its own result launcher.
 */
public class PermissionHelper<T> {

    /** The permissions are granted. */
    public interface Callback {
        void onGranted(int requestCode);
    }

    public interface PermissionListener {
        void onAllPermissionsGranted(int requestCode);

        /** {@code requestAgain}: the user may still be asked (not "don't ask again"). */
        void onAnyPermissionDenied(int requestCode, boolean requestAgain);
    }

    private final T host;
    /**
     * Null for an activity host and set only through from; whether it is null is what makes
     * request use the launcher or ActivityCompat.
     */
    private final ActivityResultLauncher<String[]> launcher;
    /**
     * Listeners waiting for an answer, keyed by request code; a second request with the same code
     * before the answer replaces the first listener.
     */
    private final SparseArray<PermissionListener> pending = new SparseArray<>();
    /**
     * The launcher's result carries no request code, so the code of the latest launch is kept here
     * for onLauncherResult to look up.
     */
    private int launcherRequestCode;

    private PermissionHelper(T host, ActivityResultLauncher<String[]> launcher) {
        this.host = host;
        this.launcher = launcher;
    }

    /** For a fragment; call before it is started (e.g. in onCreate). */
    public static <F extends Fragment> PermissionHelper<F> from(F fragment) {
        // The one-element array lets the result lambda reach a helper that is only constructed
        // after registerForActivityResult returns; by the time the lambda runs, self[0] is set.
        final PermissionHelper<F>[] self = new PermissionHelper[1];
        ActivityResultLauncher<String[]> launcher = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> self[0].onLauncherResult(result));
        self[0] = new PermissionHelper<>(fragment, launcher);
        return self[0];
    }

    /** For an activity that passes its onRequestPermissionsResult to this helper. */
    public static <A extends Activity> PermissionHelper<A> create(A activity) {
        return new PermissionHelper<>(activity, null);
    }

    public static <A extends Activity> PermissionHelper<A> create(A activity, boolean unused) {
        return create(activity);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The permissions behind a feature's request code. */
    public static String[] permissionsFor(int requestCode) {
        // Codes not listed here map to an empty array, which request treats as nothing missing and
        // answers with onAllPermissionsGranted at once.
        switch (requestCode) {
            case 20140:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            case 20170:
            case 20210:
            case 20270:
                return new String[]{Manifest.permission.CAMERA};
            case 20180:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case 20190:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case 20150:
            case 20220:
                // From Android 13 (TIRAMISU), reading media needs READ_MEDIA_IMAGES and
                // READ_MEDIA_VIDEO; below that, READ_EXTERNAL_STORAGE covers it.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                        : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            case 20160:
                // From Android 10 (Q) on, nothing is asked for, so the request is granted straight
                // away; before that, WRITE_EXTERNAL_STORAGE is needed.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[0] : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            default:
                return new String[0];
        }
    }

    public void request(Activity activity, int requestCode, Callback callback) {
        // Wraps the Callback so that only a full grant reaches it; a denial is dropped silently.
        request(activity, requestCode, new PermissionListener() {
            @Override
            public void onAllPermissionsGranted(int code) {
                if (callback != null) {
                    callback.onGranted(code);
                }
            }

            @Override
            public void onAnyPermissionDenied(int code, boolean requestAgain) {
            }
        });
    }

    public void request(Activity activity, int requestCode, PermissionListener listener) {
        List<String> missing = new ArrayList<>();
        // Permissions already held are filtered out, so with CAMERA held and RECORD_AUDIO missing
        // the dialog asks for RECORD_AUDIO alone.
        for (String p : permissionsFor(requestCode)) {
            if (!hasPermission(activity, p)) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            listener.onAllPermissionsGranted(requestCode);
            return;
        }
        pending.put(requestCode, listener);
        String[] perms = missing.toArray(new String[0]);
        if (launcher != null) {
            launcherRequestCode = requestCode;
            launcher.launch(perms);
        } else {
            // The answer comes back through the activity's onRequestPermissionsResult with this
            // same code, which must be forwarded here to reach pending.
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    public void requestPermission(Context context, int requestCode, Callback callback) {
        // A fragment host uses its activity (requireActivity throws when the fragment is
        // detached), an activity host uses itself, and otherwise context is cast to Activity.
        Activity activity = host instanceof Fragment ? ((Fragment) host).requireActivity()
                : host instanceof Activity ? (Activity) host : (Activity) context;
        request(activity, requestCode, callback);
    }

    public void requestPermissions(Activity activity, int requestCode, Callback callback) {
        request(activity, requestCode, callback);
    }

    /** Asks for the permissions given (rather than those of the request code); calls back once granted. */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, Callback callback) {
        // Same flow as request, but the caller supplies the permissions, and requestCode only keys
        // pending and is handed back to the callback.
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (!hasPermission(activity, p)) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onGranted(requestCode);
            }
            return;
        }
        pending.put(requestCode, new PermissionListener() {
            @Override
            public void onAllPermissionsGranted(int code) {
                if (callback != null) {
                    callback.onGranted(code);
                }
            }

            @Override
            public void onAnyPermissionDenied(int code, boolean requestAgain) {
            }
        });
        String[] perms = missing.toArray(new String[0]);
        if (launcher != null) {
            launcherRequestCode = requestCode;
            launcher.launch(perms);
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    /** The activity's onRequestPermissionsResult, passed on. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionListener listener = pending.get(requestCode);
        if (listener == null) {
            return;
        }
        // Removed before the listener runs, so a listener that asks again with the same code
        // registers afresh.
        pending.remove(requestCode);
        // An empty result, as when the request was interrupted, counts as a denial that may be
        // asked again.
        if (grantResults.length == 0) {
            listener.onAnyPermissionDenied(requestCode, true);
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Stops at the first denied permission; the rationale is checked only for an
                // activity host, so any other host reports requestAgain false.
                boolean again = host instanceof Activity
                        && ActivityCompat.shouldShowRequestPermissionRationale((Activity) host, permissions[i]);
                listener.onAnyPermissionDenied(requestCode, again);
                return;
            }
        }
        listener.onAllPermissionsGranted(requestCode);
    }

    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void onLauncherResult(Map<String, Boolean> result) {
        int requestCode = launcherRequestCode;
        PermissionListener listener = pending.get(requestCode);
        if (listener == null) {
            return;
        }
        pending.remove(requestCode);
        if (result.isEmpty()) {
            listener.onAnyPermissionDenied(requestCode, true);
            return;
        }
        for (Map.Entry<String, Boolean> e : result.entrySet()) {
            if (!Boolean.TRUE.equals(e.getValue())) {
                // The fragment's own rationale check decides requestAgain, and the first
                // permission found denied ends the loop.
                boolean again = host instanceof Fragment && ((Fragment) host).shouldShowRequestPermissionRationale(e.getKey());
                listener.onAnyPermissionDenied(requestCode, again);
                return;
            }
        }
        listener.onAllPermissionsGranted(requestCode);
    }
}
