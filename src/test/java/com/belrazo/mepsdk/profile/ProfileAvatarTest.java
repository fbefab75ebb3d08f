/*
 * Checks that a photo picked and cropped in my profile's editor becomes my avatar, on the editor,
 * on the profile tab and on my profile after signing in again, and that the user's "picture" names
 * a file. Photos come from the ShadowMediaPictures shadow set in @Config; pickAndCropPhoto drives
 * the picker and the crop, and blue(middle(...)) checks the middle pixel of a view. Two more tests
 * cover Take photo with no camera app installed, and a photo whose file name is in capitals.
 */
package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.ChatsetTestUtil.onScreen;
import static com.belrazo.mepsdk.timeline.HomeTestUtil.choosePopupItem;
import static com.belrazo.mepsdk.ChatsetTestUtil.shot;
import static com.belrazo.mepsdk.profile.ProfileSteps.blue;
import static com.belrazo.mepsdk.profile.ProfileSteps.middle;
import static com.belrazo.mepsdk.profile.ProfileSteps.open;
import static com.belrazo.mepsdk.profile.ProfileSteps.pickAndCropPhoto;
import static com.belrazo.mepsdk.profile.ProfileSteps.picturesLoaded;
import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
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
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import profile.edit.ProfileEditFragment;

/** A new avatar from my profile's editor (photo picker, crop, save), shown on the profile tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowMediaPictures.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileAvatarTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void aPickedAndCroppedPhotoIsMyNewAvatar() throws Exception {
        String email = account("face", "secret12");
        MainActivity window = signInToMainWindow(email, "secret12");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(3);
        idle();
        ProfileDetailsActivity profile = open(window, ViewIds2.profileHeader, ProfileDetailsActivity.class);
        profile.findViewById(ViewIds2.fab_edit).performClick();
        idle();
        // The editor fragment is found under its simple class name as tag.
        View page = profile.getSupportFragmentManager()
                .findFragmentByTag(ProfileEditFragment.class.getSimpleName()).requireView();
        // Starts with no photo, so a later photo can only come from this test.
        assertFalse(MyProfileInteractorImpl.getInstance().getCurrentUser().hasPhoto());

        // the avatar, on the phone's screen, > pick a photo: the system picker returns the photo
        View avatar = page.findViewById(ViewIds2.avatar);
        shot(profile, "i46_avatar_before");
        // The avatar must have a height and a visible rectangle, or the tap in pickAndCropPhoto
        // would hit nothing the user could see.
        assertTrue("the avatar shows", avatar.getHeight() > 0 && avatar.getGlobalVisibleRect(new Rect()));
        pickAndCropPhoto(profile, avatar);
        // the new photo on the editor, and its Save
        View save = onScreen(shot(profile, "i46_avatar_cropped"), profile.getString(StringRes.save));
        assertNotNull("the toolbar shows Save", save);
        // The photo must already show on the editor before Save.
        assertTrue("the editor shows the photo", blue(middle(avatar)));
        save.performClick();
        idle();

        // the profile tab shows my photo
        profile.finish();
        idle();
        picturesLoaded();
        shot(window, "i46_avatar_profile_tab");
        assertTrue("the profile tab shows the photo", blue(middle(window.findViewById(ViewIds2.userCover))));

        // Signing in again shows that the avatar was saved, not just kept on screen.
        SdkClient.getInstance().clearSession();
        ProfileDetailsActivity mine = ProfileSteps.openMyProfile(email, "secret12");
        picturesLoaded();
        // My details with the photo stay readable: name and status row on the phone's screen
        View details = shot(mine, "i64_my_details_with_photo");
        // "Pat face" is the name that account("face", ...) gives.
        assertNotNull(onScreen(details, "Pat face"));
        assertNotNull(onScreen(details, mine.getString(R.string.statusTitle)));
        assertTrue("my details show the photo", blue(middle(mine.findViewById(ViewIds2.cover_view))));
        User me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        assertTrue(me.hasPhoto());
        // getString("picture") gives a path, and File.isFile checks that a regular file exists
        // there.
        assertTrue(new File(me.getString("picture")).isFile());
    }

    /** Take photo on a phone with no camera app leaves my profile's editor open (it threw). */
    @Test
    public void takePhotoWithNoCameraAppKeepsTheEditor() throws Exception {
        String email = account("lens", "secret12");
        ProfileDetailsActivity profile = ProfileSteps.openMyProfile(email, "secret12");
        View avatar = editorAvatar(profile);
        // Granting the camera permission skips its request, so the tap goes straight to starting a
        // camera app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the phone has no app that takes photos: starting one finds no activity
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try {
            avatar.performClick();
            idle();
            choosePopupItem(ViewIds2.menu_take_photo);
        } finally {
            // Turned off in finally so that the setting does not carry into the later steps even
            // if the tap throws.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
        assertNotNull("the editor still shows its Save", onScreen(shot(profile, "i93_take_photo_no_camera"),
                profile.getString(StringRes.save)));
        // The profile not finishing shows that the failure to start a camera app left the screen
        // open.
        assertFalse(profile.isFinishing());
    }

    @Test
    public void aCameraPhotoNamedInCapitalsIsMyNewAvatarToo() throws Exception {
        ProfileDetailsActivity profile = ProfileSteps.openMyProfile(account("caps", "secret12"), "secret12");
        View avatar = editorAvatar(profile);
        // An upper-case ".JPG" name, as many cameras use, must be accepted just like the
        // lower-case file of the first test.
        pickAndCropPhoto(profile, avatar, "IMG_0042.JPG"); // as many cameras name their photos
        shot(profile, "i93_avatar_capitals_cropped");
        assertTrue("the editor shows the photo", blue(middle(avatar)));
        profile.finish();
        idle();
    }

    /** My profile's Edit, and the avatar on its editor. */
    private static View editorAvatar(ProfileDetailsActivity profile) {
        // Waits after the tap so that the editor fragment exists before it is looked up by tag.
        profile.findViewById(ViewIds2.fab_edit).performClick();
        idle();
        return profile.getSupportFragmentManager()
                .findFragmentByTag(ProfileEditFragment.class.getSimpleName()).requireView().findViewById(ViewIds2.avatar);
    }
}
