/*
 * Checks that a team added to the local client can be found in the contacts search, and that
 * tapping its row starts the team details screen showing the team's name and a member. The test
 * signs up two accounts, registers a team holding both, signs in as one, then drives
 * ContactsActivity and TeamProfileDetailsActivity in turn. Each window is laid out before its view
 * tree is searched for text.
 */
package com.belrazo.mepsdk.contact;

import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.ChatsetTestUtil.findText;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signIn;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** View a team (made by the org's admin) and its members. */
@RunWith(RobolectricTestRunner.class)
public class TeamProfileDetailsActivityTest {
    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /**
     * Measures and lays out the activity's whole decor view at an exact 1080 by 40000 pixel size,
     * so text searches run over views with real bounds. The tall height leaves room to lay out
     * rows below where a phone screen would end.
     */
    private static View laidOut(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 40000);
        return root;
    }

    @Test
    public void showsTheTeamAndItsMembers() {
        // The nanoTime suffix makes the member's last name and the team name unique, so a search
        // cannot match an account or team made by another run.
        String beaLast = "Teammate" + System.nanoTime();
        String bea = signUp("Bea", beaLast);
        String al = signUp("Al", "Lead");
        String team = "Support " + System.nanoTime();
        ((LocalSdkClient) SdkClient.getInstance()).addTeam(team, 10, al, bea);
        signIn(al);

        ContactsActivity contacts = start(ContactsActivity.class, ContactsActivity.createIntent(RuntimeEnvironment.getApplication()));
        com.belrazo.mepsdk.ChatsetTestUtil.searchContacts(contacts, team.toLowerCase()); // not as the row reads: the search hint repeats what is typed
        assertNotNull("the team is listed", findText(laidOut(contacts), team));
        clickRow(contacts, team);
        // nextStarted hands back the intent the row tap started. The details screen is then built
        // from that same intent, so it gets whatever extras the contacts screen put in.
        Intent started = nextStarted();
        assertEquals(TeamProfileDetailsActivity.class.getName(), started.getComponent().getClassName());
        TeamProfileDetailsActivity details = start(TeamProfileDetailsActivity.class, started);
        assertNotNull("its name", findText(laidOut(details), team));
        // A member is listed by first and last name joined by one space.
        assertNotNull("its members", findText(laidOut(details), "Bea " + beaLast));
    }
}
