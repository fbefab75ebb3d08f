/*
 * Creates the account, signs in and opens the main window, and builds the plain views each sign-up
 * page is made of. createAccount calls registerUser for the member's group when a member is given,
 * otherwise createUser; on success it goes straight to signIn. signIn reports through Result,
 * calling onDone on login or when code verification is needed, and onFailed with the server code
 * otherwise.
 */
package signup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepwl.R;

import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.TwoFaResultListener;
import com.belrazo.util.Log;

import java.util.Locale;
import java.util.TimeZone;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.login.SignupData;
import app.model2.GroupMember;
import app.res.MepClientInternal;
import meet.PendingTask;

/**
 * What the sign-up pages share: creating the account on the server (a new user, or an invited
 * user completing the invitation) and signing in with it afterwards.
 */
final class SignupPages {
    private static final String TAG = "SignupPages";
    /** The server wants the new account's email or phone confirmed with a code. */
    static final int ERROR_VERIFICATION_REQUIRED = 2081;

    private SignupPages() {
    }

    /**
     * Each createAccount call ends in exactly one of these. onDone also fires just before the
     * verification page opens, not only after login.
     */
    interface Result {
        void onDone();

        void onFailed(int errorCode);
    }

    /**
     * Takes the part before the first space of the trimmed name: " Ada Lovelace " gives "Ada".
     */
    static String firstName(String fullName) {
        String n = fullName.trim();
        int i = n.indexOf(' ');
        return i < 0 ? n : n.substring(0, i);
    }

    /**
     * Takes everything after the first space, trimmed again: "Ada  de Lovelace" gives "de
     * Lovelace". A one-word name gives "".
     */
    static String lastName(String fullName) {
        String n = fullName.trim();
        int i = n.indexOf(' ');
        return i < 0 ? "" : n.substring(i + 1).trim();
    }

    /** Creates the account of data (invited when member is given), then signs in with it. */
    static void createAccount(final Activity activity, final SignupData data, GroupMember member, final Result result) {
        ResultCallback<String> created = new ResultCallback<String>() {
            @Override
            public void onSuccess(String userId) {
                Log.i(TAG, "account created: {}", userId);
                signIn(activity, data, result);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "create account failed: errorCode={}, message={}", errorCode, message);
                result.onFailed(errorCode);
            }
        };
        // Both calls send the device's language code and time zone id.
        String language = Locale.getDefault().getLanguage();
        String timezone = TimeZone.getDefault().getID();
        if (member != null) {
            InteractorFactory.getInstance().getNotificationInteractor().registerUser(member.getGroupId(), false,
                    data.getEmail(), data.getPhoneNumber(), data.getFirstName(), data.getLastName(), null,
                    data.getPassword(), language, timezone, data.getInviteToken(), false, null, created);
        } else {
            InteractorFactory.getInstance().getNotificationInteractor().createUser(data.getEmail(), data.getPhoneNumber(),
                    false, data.getFirstName(), data.getLastName(), null, language, timezone, data.getPassword(),
                    data.getInviteToken(), created);
        }
    }

    static void signIn(final Activity activity, final SignupData data, final Result result) {
        // The email is the login account when present; otherwise the phone number is used.
        String account = TextUtils.isEmpty(data.getEmail()) ? data.getPhoneNumber() : data.getEmail();
        MepClientInternal.loginWithCredentials(null, account, data.getPassword(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                // onDone runs before the main window opens and the activity finishes, so the
                // page's progress is hidden first.
                result.onDone();
                // A pending task from the starting intent runs after the main window is shown and
                // before this activity finishes.
                PendingTask task = activity.getIntent() != null ? activity.getIntent().getParcelableExtra("pending_task") : null;
                MepClientInternal.showMainWindow(activity);
                if (task != null) {
                    task.run(activity);
                }
                activity.finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                // A verification-required error opens the code page only when the activity can
                // host it. The verification type follows the same email-else-phone choice as the
                // login account. Any other code goes to onFailed.
                if (errorCode == ERROR_VERIFICATION_REQUIRED && activity instanceof TwoFaResultListener) {
                    data.setVerificationType(TextUtils.isEmpty(data.getEmail()) ? "phone" : "email");
                    result.onDone();
                    ((TwoFaResultListener) activity).showVerifySignupCodeFragment(null, 700, new LoginData(LoginData.TYPE_CREDENTIALS), data);
                } else {
                    result.onFailed(errorCode);
                }
            }
        });
    }

    static LinearLayout column(LayoutInflater inflater) {
        LinearLayout column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setFitsSystemWindows(true);
        column.setBackgroundColor(0xFFFFFFFF);
        // 24 dp converted to pixels: at density 2, pad is 48 px and the top padding is 96 px.
        int pad = (int) (24 * inflater.getContext().getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad * 2, pad, pad);
        return column;
    }

    static TextView text(LinearLayout column, int textRes, int sizeSp) {
        TextView v = new TextView(column.getContext());
        v.setText(textRes);
        // The one-argument setTextSize takes scaled pixels, so sizeSp follows the user's font
        // scale.
        v.setTextSize(sizeSp);
        column.addView(v);
        return v;
    }

    static EditText input(LinearLayout column, int id, int hint, int type) {
        EditText v = new EditText(column.getContext());
        v.setId(id);
        v.setHint(hint);
        v.setInputType(type);
        v.setSingleLine(true);
        column.addView(v);
        return v;
    }

    static Button button(LinearLayout column, int id, int textRes, View.OnClickListener l) {
        Button b = new Button(column.getContext());
        b.setId(id);
        b.setText(textRes);
        b.setOnClickListener(l);
        column.addView(b);
        return b;
    }

    /**
     * Each page's error view gets the same id and stays hidden until showError.
     */
    static TextView error(LinearLayout column) {
        TextView v = new TextView(column.getContext());
        v.setId(R.id.signin_error);
        v.setTextColor(0xFFD32F2F);
        v.setVisibility(View.GONE);
        column.addView(v);
        return v;
    }

    static void showError(TextView v, int textRes) {
        v.setText(textRes);
        v.setVisibility(View.VISIBLE);
    }

    static String textOf(EditText v) {
        // Returns trimmed text and never null, so callers can test its length directly.
        return v.getText() == null ? "" : v.getText().toString().trim();
    }

}
