package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.ChatsetTestUtil.onScreen;
import static com.belrazo.mepsdk.ChatsetTestUtil.shot;
import static com.belrazo.mepsdk.profile.ProfileSteps.open;
import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.model2.User;
import app.res.StringRes;
import app.res.ViewIds2;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.ShadowMediaPictures;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.soundcloud.android.crop.CropImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import profile.edit.ProfileEditFragment;

/** Issue 13 job 9, issue 46 item 4: a new avatar from my profile's editor (photo picker, crop, save), shown on the profile tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowMediaPictures.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileAvatarTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** A 600 x 600 blue photo on the device. */
    private static Uri photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** The colour at the middle of the view, as drawn. */
    private static int middle(View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Lets the image loader's threads decode the pictures and hand them to the screen. */
    private static void picturesLoaded() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static boolean blue(int color) {
        return Color.blue(color) > 180 && Color.red(color) < 80 && Color.green(color) < 80;
    }

    @Test
    public void aPickedAndCroppedPhotoIsMyNewAvatar() throws Exception {
        String email = account("face", "secret12");
        MainActivity window = signInToMainWindow(email, "secret12");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(3);
        idle();
        ProfileDetailsActivity profile = open(window, ViewIds2.profileHeader, ProfileDetailsActivity.class);
        profile.findViewById(ViewIds2.fab_edit).performClick();
        idle();
        View page = profile.getSupportFragmentManager()
                .findFragmentByTag(ProfileEditFragment.class.getSimpleName()).requireView();
        assertFalse(MyProfileInteractorImpl.getInstance().getCurrentUser().hasPhoto());

        // the avatar, on the phone's screen, > pick a photo: the system picker returns the photo
        View avatar = page.findViewById(ViewIds2.avatar);
        shot(profile, "i46_avatar_before");
        assertTrue("the avatar shows", avatar.getHeight() > 0 && avatar.getGlobalVisibleRect(new Rect()));
        avatar.performClick();
        idle();
        com.belrazo.mepsdk.timeline.HomeTestUtil.choosePopupItem(ViewIds2.menu_pick_photo);
        ShadowActivity screen = shadowOf(profile);
        Intent picker = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo()));
        idle();
        // the crop screen crops it and returns it
        Intent crop = screen.getNextStartedActivityForResult().intent;
        Activity cropped = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        screen.receiveResult(crop, shadowOf(cropped).getResultCode(), shadowOf(cropped).getResultIntent());
        idle();
        // the new photo on the editor, and its Save
        picturesLoaded();
        View save = onScreen(shot(profile, "i46_avatar_cropped"), profile.getString(StringRes.save));
        assertNotNull("the toolbar shows Save", save);
        assertTrue("the editor shows the photo", blue(middle(avatar)));
        save.performClick();
        idle();

        // the profile tab shows my photo
        profile.finish();
        idle();
        picturesLoaded();
        shot(window, "i46_avatar_profile_tab");
        assertTrue("the profile tab shows the photo", blue(middle(window.findViewById(ViewIds2.userCover))));

        SdkClient.getInstance().clearSession();
        ProfileSteps.openMyProfile(email, "secret12");
        User me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        assertTrue(me.hasPhoto());
        assertTrue(new File(me.getString("picture")).isFile());
    }
}
