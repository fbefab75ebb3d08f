package com.belrazo.mepsdk.contact;

import static com.belrazo.mepsdk.ChatsetTestUtil.findText;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import app.client.SdkClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 13 job 1: browse contacts (the search half does not pass yet: see the TPEOPLE report). */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    private static View laidOut(ContactsActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 40000);
        return root;
    }

    @Test
    public void showsTheOrgsPeople() {
        signUp("Bea", "Colleague");
        signUp("Al", "Owner");
        ContactsActivity activity = start(ContactsActivity.class,
                ContactsActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertNotNull(findText(laidOut(activity), "Bea Colleague"));
    }
}
