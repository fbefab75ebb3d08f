package com.belrazo.mepsdk.profile;

import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import app.res.ViewIds2;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;

/** Steps on my profile's screens (issue 13 jobs 9-11). */
final class ProfileSteps {
    private ProfileSteps() {
    }

    /** From the app's start: signs in, opens the profile tab and taps my profile header. */
    static ProfileDetailsActivity openMyProfile(String email, String password) {
        MainActivity window = signInToMainWindow(email, password);
        BottomNavigationView tabs = window.findViewById(R.id.signin_main_tabs);
        tabs.setSelectedItemId(3);
        idle();
        return (ProfileDetailsActivity) open(window, ViewIds2.profileHeader, ProfileDetailsActivity.class);
    }

    /** Taps the view and brings up the screen it starts. */
    static <T extends Activity> T open(Activity on, int id, Class<T> screen) {
        on.findViewById(id).performClick();
        idle();
        T started = Robolectric.buildActivity(screen, nextStarted()).setup().get();
        idle();
        return started;
    }

    /** The text fields of a screen, in the order shown. */
    static List<EditText> fields(View root) {
        List<EditText> found = new ArrayList<>();
        if (root instanceof EditText) {
            found.add((EditText) root);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(fields(group.getChildAt(i)));
            }
        }
        return found;
    }
}
