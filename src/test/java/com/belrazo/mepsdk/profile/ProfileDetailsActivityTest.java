package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.findText;
import static com.belrazo.mepsdk.ChatsetTestUtil.invite;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import app.client.SdkClient;
import com.belrazo.mepsdk.contact.ContactsActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 13 job 7: someone's profile, opened from the contacts, with the chats we share. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailsActivityTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void showsTheirProfileAndOurSharedChats() {
        String bea = signUp("Bea", "Sharer");
        signUp("Al", "Owner");
        invite(createGroupChat("Plans with Bea"), bea);

        ContactsActivity contacts = start(ContactsActivity.class,
                ContactsActivity.createIntent(RuntimeEnvironment.getApplication()));
        clickRow(contacts, "Bea Sharer");
        Intent profile = nextStarted();
        assertEquals(ProfileDetailsActivity.class.getName(), profile.getComponent().getClassName());

        ProfileDetailsActivity details = start(ProfileDetailsActivity.class, profile);
        View root = details.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 40000);
        assertNotNull(findText(root, "Bea Sharer"));
        assertNotNull(findText(root, "Plans with Bea"));
    }
}
