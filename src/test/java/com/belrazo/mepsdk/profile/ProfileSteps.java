package com.belrazo.mepsdk.profile;

import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import app.res.ViewIds2;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.soundcloud.android.crop.CropImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Steps on my profile's screens. */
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

    /** Taps the view, shown with a size, and brings up the screen it starts. */
    static <T extends Activity> T tapOpen(Activity on, int id, Class<T> screen) {
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(on.findViewById(id));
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

    /** My profile's editor: the avatar tapped, a 600 x 600 blue photo picked in the system picker and cropped; the pictures loaded. */
    static void pickAndCropPhoto(Activity profile, View avatar) throws Exception {
        pickAndCropPhoto(profile, avatar, "me.jpg");
    }

    /** As pickAndCropPhoto, the photo's file having this name. */
    static void pickAndCropPhoto(Activity profile, View avatar, String name) throws Exception {
        avatar.performClick();
        idle();
        com.belrazo.mepsdk.timeline.HomeTestUtil.choosePopupItem(ViewIds2.menu_pick_photo);
        ShadowActivity screen = shadowOf(profile);
        Intent picker = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo(name)));
        idle();
        // the crop screen crops it and returns it
        Intent crop = screen.getNextStartedActivityForResult().intent;
        Activity cropped = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        screen.receiveResult(crop, shadowOf(cropped).getResultCode(), shadowOf(cropped).getResultIntent());
        idle();
        picturesLoaded();
    }

    /** A 600 x 600 blue photo on the device. */
    private static Uri photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Lets the image loader's threads decode the pictures and hand them to the screen. */
    static void picturesLoaded() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** The colour at the middle of the view, as drawn. */
    static int middle(View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    static boolean blue(int color) {
        return Color.blue(color) > 180 && Color.red(color) < 80 && Color.green(color) < 80;
    }
}
