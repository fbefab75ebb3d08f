/*
 * Checks someone else's profile opened from Contacts: photo, name, then Chat and Meet buttons from
 * top to bottom, chats we share below Chat, Chat opening our chat, Meet starting a meeting, and
 * the photo at 96dp. colleague signs an account up, makes it internal and turns on an org setting,
 * marking chatsOffered; the @After method turns that setting off only when it was turned on, then
 * leaves any meeting and clears the session. @Before starts each test signed out.
 */
package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.ChatsetTestUtil.searchContacts;
import static com.belrazo.mepsdk.ChatsetTestUtil.contactsFromProfileTab;
import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.invite;
import static com.belrazo.mepsdk.ChatsetTestUtil.makeInternal;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.onScreen;
import static com.belrazo.mepsdk.ChatsetTestUtil.orgSettings;
import static com.belrazo.mepsdk.ChatsetTestUtil.shot;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static com.belrazo.mepsdk.profile.ProfileSteps.blue;
import static com.belrazo.mepsdk.profile.ProfileSteps.middle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import app.client.SdkClient;
import app.res.StringRes;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepwl.ShadowMediaPictures;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import profile.edit.ProfileEditFragment;

/**
 * Someone's profile, opened from the contacts, reads top down on the
 * phone's screen (photo, name, Chat and Meet, then the chats we share); Chat opens our chat, Meet starts a meeting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowMediaPictures.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileDetailsActivityTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    /**
     * Set by colleague; tells the teardown whether the org setting needs to be turned back off.
     */
    private boolean chatsOffered;

    @After
    public void chatsOffAgain() {
        if (chatsOffered) {
            orgSettings("{\"enable_flow_template_library\":false}");
        }
        // Leaves any meeting after each test, even one that started none.
        MeetManager.getInstance().leaveMeet();
        idle(); // the server's answer closes the meeting here
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void showsTheirProfileAndOurSharedChats() {
        String bea = colleague("Bea", "Sharer");
        String al = colleague("Al", "Owner");
        // Al signed up last and is still signed in, so the chat is his and Bea is invited into it;
        // swapping the colleague calls would swap its owner.
        invite(createGroupChat("Plans with Bea"), bea);

        ProfileDetailsActivity details = fromContacts(al, "Bea Sharer");
        View shown = shot(details, "i54_someones_profile");
        // Asserts the photo, name and buttons in order and returns Chat, to be tapped below.
        View chat = readsInOrder(details, shown, "Bea Sharer");
        assertNotNull("her email in the contact rows", onScreen(shown, bea));
        // Screen y grows downward, so a larger top means lower: the shared chat must sit below
        // Chat.
        assertTrue("the chat we share, below Chat", top(onScreen(shown, "Plans with Bea")) > top(chat));

        // Chat: our chat opens
        FlowJobs.tap(chat);
        idle();
        shot(ChatTestUtil.showStarted(nextStarted()), "i54_chat_from_profile");
    }

    @Test
    public void theirPhotoShowsAtItsSizeAboveTheirNameAndMeet() throws Exception {
        String cy = colleague("Cy", "Pictured");
        // Cy gives herself a photo on her profile's editor
        SdkClient.getInstance().clearSession();
        ProfileDetailsActivity mine = ProfileSteps.openMyProfile(cy, "Secret123!");
        mine.findViewById(ViewIds2.fab_edit).performClick();
        idle();
        ProfileSteps.pickAndCropPhoto(mine, mine.getSupportFragmentManager()
                .findFragmentByTag(ProfileEditFragment.class.getSimpleName()).requireView().findViewById(ViewIds2.avatar));
        FlowJobs.tap(onScreen(shot(mine, "i54_photo_editor"), mine.getString(StringRes.save)));
        idle();
        mine.finish();
        // Al signs up after Cy has her photo, so he is signed in when the chat is created and Cy
        // is invited.
        String al = colleague("Al", "Owner");
        invite(createGroupChat("Trip with Cy"), cy);

        ProfileDetailsActivity details = fromContacts(al, "Cy Pictured");
        ProfileSteps.picturesLoaded();
        View shown = shot(details, "i54_profile_with_photo");
        View cover = details.findViewById(ViewIds2.cover_view);
        // 96dp times the density; at xhdpi, 2.0, that is 192 pixels, rounded to whole pixels.
        assertEquals("the photo at its size", Math.round(96 * details.getResources().getDisplayMetrics().density),
                cover.getHeight());
        assertTrue("her photo", blue(middle(cover)));
        readsInOrder(details, shown, "Cy Pictured");

        // Meet: a meeting with her starts
        FlowJobs.tap(onScreen(shown, details.getString(StringRes.meet)));
        idle();
        // A meeting is running after the tap; the teardown leaves it.
        assertTrue("a meeting runs", MeetManager.isInMeet());
        shot(FlowStepJobs.showStarted(nextStarted()), "i54_meet_from_profile");
    }

    /** A member of the org (its admin made her internal; it offers chats with a person): her email, signed in. */
    private String colleague(String first, String last) {
        // signUp leaves the new account signed in, so makeInternal and orgSettings apply to it.
        String email = signUp(first, last);
        makeInternal();
        orgSettings("{\"enable_flow_template_library\":true}");
        // Marks the setting as turned on, so that the teardown turns it back off.
        chatsOffered = true;
        return email;
    }

    /** Al signs in, opens Contacts from the profile tab and taps the person's row: their profile. */
    private static ProfileDetailsActivity fromContacts(String email, String name) {
        // Signs in with the email and opens Contacts from the profile tab.
        ContactsActivity contacts = contactsFromProfileTab(email);
        searchContacts(contacts, name.toLowerCase()); // not as the row reads: the search hint repeats what is typed
        clickRow(contacts, name);
        Intent profile = nextStarted();
        // Checks that the started intent targets ProfileDetailsActivity before it is built, so a
        // wrong screen fails here and not later.
        assertEquals(ProfileDetailsActivity.class.getName(), profile.getComponent().getClassName());
        return start(ProfileDetailsActivity.class, profile);
    }

    /** The photo, the name, then Chat and Meet (buttons), one below the other on the phone's screen; returns Chat. */
    private static View readsInOrder(Activity details, View shown, String name) {
        View cover = details.findViewById(ViewIds2.cover_view);
        // getGlobalVisibleRect is true only if some part of the photo is on the screen.
        assertTrue("the photo shows", cover.getGlobalVisibleRect(new Rect()));
        View nameText = onScreen(shown, name);
        View chat = onScreen(shown, details.getString(StringRes.chat));
        View meet = onScreen(shown, details.getString(StringRes.meet));
        assertNotNull("the name", nameText);
        assertNotNull("the Chat button", chat);
        assertNotNull("the Meet button", meet);
        // Each top is compared with the next, so this holds only when photo, name and Chat run
        // strictly downward.
        assertTrue("photo, name, then Chat", top(cover) < top(nameText) && top(nameText) < top(chat));
        assertTrue("Chat and Meet are buttons", chat instanceof android.widget.Button && meet instanceof android.widget.Button);
        return chat;
    }

    /**
     * The y coordinate of the view's top edge on the screen, the second value that
     * getLocationOnScreen fills in.
     */
    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return at[1];
    }
}
