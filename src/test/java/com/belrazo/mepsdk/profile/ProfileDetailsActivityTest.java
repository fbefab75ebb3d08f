package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.ChatsetTestUtil.contactsFromProfileTab;
import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.findText;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.invite;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.onScreen;
import static com.belrazo.mepsdk.ChatsetTestUtil.shot;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import app.client.SdkClient;
import app.res.StringRes;
import com.belrazo.mepsdk.contact.ContactsActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 13 job 7, issue 46 item 5: someone's profile, opened from the contacts, with the chats we share and its Chat and Meet buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileDetailsActivityTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void showsTheirProfileAndOurSharedChats() {
        String bea = signUp("Bea", "Sharer");
        String al = signUp("Al", "Owner");
        invite(createGroupChat("Plans with Bea"), bea);

        ContactsActivity contacts = contactsFromProfileTab(al);
        clickRow(contacts, "Bea Sharer");
        Intent profile = nextStarted();
        assertEquals(ProfileDetailsActivity.class.getName(), profile.getComponent().getClassName());

        ProfileDetailsActivity details = start(ProfileDetailsActivity.class, profile);
        View shown = shot(details, "i46_someones_profile");
        assertNotNull(onScreen(shown, "Bea Sharer"));
        assertNotNull("the Meet button", onScreen(shown, details.getString(StringRes.meet)));
        View chat = onScreen(shown, details.getString(StringRes.chat));
        assertNotNull("the Chat button", chat);
        View root = details.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 40000);
        assertNotNull(findText(root, "Plans with Bea"));

        // Chat: our chat opens
        shot(details, "i46_someones_profile");
        chat.performClick();
        idle();
        assertNotNull("a chat with her opens", nextStarted());
    }
}
