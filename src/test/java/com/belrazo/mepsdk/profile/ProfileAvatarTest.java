package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.profile.ProfileSteps.openMyProfile;
import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.model2.User;
import app.res.ViewIds2;
import com.belrazo.mepwl.SignedOut;
import com.soundcloud.android.crop.CropImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import profile.edit.ProfileEditFragment;

/** Issue 13 job 9: a new avatar from my profile's editor (photo picker, crop, save). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileAvatarTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** A 600 x 600 photo on the device. */
    private static Uri photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void aPickedAndCroppedPhotoIsMyNewAvatar() throws Exception {
        String email = account("face", "secret12");
        ProfileDetailsActivity profile = openMyProfile(email, "secret12");
        profile.findViewById(ViewIds2.fab_edit).performClick();
        idle();
        View page = profile.getSupportFragmentManager()
                .findFragmentByTag(ProfileEditFragment.class.getSimpleName()).requireView();
        assertFalse(MyProfileInteractorImpl.getInstance().getCurrentUser().hasPhoto());

        // avatar > pick a photo: the system picker returns the photo
        page.findViewById(ViewIds2.avatar).performClick();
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
        // Save
        Toolbar toolbar = page.findViewById(ViewIds2.toolbar);
        toolbar.getMenu().findItem(ViewIds2.menu_save).getActionView().performClick();
        idle();

        SdkClient.getInstance().clearSession();
        openMyProfile(email, "secret12");
        User me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        assertTrue(me.hasPhoto());
        assertTrue(new File(me.getString("picture")).isFile());
    }
}
