/*
 * Checks that my name and title, edited on my profile's editor, are saved, shown at once in the
 * profile's header, and still there after signing in again, and that a blank name disables Save.
 * edit taps the profile's edit button and returns the editor fragment's view; saveButton finds
 * Save by its text on a rendered shot of the profile.
 */
package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.profile.ProfileSteps.openMyProfile;
import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.res.StringRes;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import profile.edit.ProfileEditFragment;

/** Edit my name and title from my profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** My profile's edit button; returns the edit screen's view. */
    private static View edit(ProfileDetailsActivity profile) {
        View button = profile.findViewById(ViewIds2.fab_edit);
        // The edit button must be shown and have a height before it is tapped, so that a hidden or
        // collapsed button fails here.
        org.junit.Assert.assertTrue("the edit button shows", button.isShown() && button.getHeight() > 0);
        button.performClick();
        idle();
        // The editor fragment is looked up under its simple class name as tag after the tap has
        // settled.
        ProfileEditFragment page = (ProfileEditFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(ProfileEditFragment.class.getSimpleName());
        return page.requireView();
    }

    /** The toolbar's Save, as the phone's screen shows it. */
    private static View saveButton(ProfileDetailsActivity profile, String shot) {
        // Found by text on a rendered shot, so Save must really show in the toolbar on the phone's
        // screen.
        View save = ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(profile, shot), profile.getString(StringRes.save));
        assertNotNull("the toolbar shows Save", save);
        return save;
    }

    @Test
    public void savesMyNameAndTitleAndShowsThem() {
        String email = account("editor", "secret12");
        ProfileDetailsActivity profile = openMyProfile(email, "secret12");
        View page = edit(profile);
        ((EditText) page.findViewById(ViewIds2.name_input)).setText("Ada Lovelace");
        ((EditText) page.findViewById(ViewIds2.title_input)).setText("Chief Engineer");
        // Lets the editor react to the new text before Save is looked up.
        idle();
        saveButton(profile, "i46_profile_edited").performClick();
        idle();
        // the profile's header shows the new name at once
        View shown = ChatsetTestUtil.shot(profile, "i34_profile_renamed");
        assertNotNull(ChatsetTestUtil.onScreen(shown, "Ada Lovelace"));
        // The email must still show next to the new name.
        assertNotNull("my email", ChatsetTestUtil.onScreen(shown, email));
        assertEquals("Ada Lovelace", ((TextView) profile.findViewById(ViewIds2.name_text)).getText().toString());

        // Clears the session and signs in again, so the name and title shown come from what was
        // saved.
        SdkClient.getInstance().clearSession();
        ProfileDetailsActivity again = openMyProfile(email, "secret12");
        assertEquals("Ada Lovelace", ((TextView) again.findViewById(ViewIds2.name_text)).getText().toString());
        assertEquals("Chief Engineer", ((TextView) again.findViewById(ViewIds2.title_text)).getText().toString());
    }

    @Test
    public void anEmptyNameCannotBeSaved() {
        ProfileDetailsActivity profile = openMyProfile(account("noname", "secret12"), "secret12");
        View page = edit(profile);
        ((EditText) page.findViewById(ViewIds2.title_input)).setText("Engineer");
        idle();
        // With a name and a title, Save starts enabled.
        assertTrue(saveButton(profile, "i46_profile_titled").isEnabled());
        ((EditText) page.findViewById(ViewIds2.name_input)).setText("  ");
        idle();
        View save = saveButton(profile, "i46_profile_no_name");
        // The blank name disables Save.
        assertFalse(save.isEnabled());
        // Tapping the disabled Save anyway must change nothing.
        save.performClick();
        idle();
        // The name read from getOrganization() stays "Pat noname", the one that account("noname",
        // ...) gave.
        assertEquals("Pat noname", MyProfileInteractorImpl.getInstance().getOrganization().getName());
    }
}
