package app.interactor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.client.SdkClient;
import app.core.InteractorFactory;
import app.res.MepClientInternal;

/** Shared steps of the data-level job tests. */
final class DataJobs {
    static final String PASSWORD = "Secret123!";
    private static int count;

    private DataJobs() {
    }

    /** What a callback was handed: its result, or its error code. */
    static final class Result<T> implements ResultCallback<T> {
        T value;
        boolean done;
        Integer error;

        @Override
        public void onCompleted(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(int errorCode, String message) {
            error = errorCode;
        }
    }

    static String newEmail(String name) {
        return name.toLowerCase() + ".tdata." + (++count) + "." + System.nanoTime() + "@example.com";
    }

    /** Signs up as the sign-up screen does (SignupPages: NotificationInteractor.createUser); returns the email. */
    static String signUp(String first) {
        String email = newEmail(first);
        Result<String> made = new Result<>();
        InteractorFactory.getInstance().getNotificationInteractor().createUser(email, null, false, first, "Tester", null, "en", "UTC",
                PASSWORD, null, made);
        idle();
        if (!made.done) {
            throw new AssertionError("sign-up failed: " + made.error);
        }
        return email;
    }

    /** Signs in as the sign-in screen does (MepClientInternal.loginWithCredentials). */
    static Result<Void> signIn(String email, String password) {
        SdkClient.getInstance().clearSession();
        idle();
        Result<Void> result = new Result<>();
        MepClientInternal.loginWithCredentials(null, email, password, result);
        idle();
        return result;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
