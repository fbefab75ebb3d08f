package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.profile.ProfileSteps.open;
import static com.belrazo.mepsdk.profile.ProfileSteps.openMyProfile;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.model2.ChatConfig;
import app.res.StringRes;
import app.res.ViewIds2;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import ooo.OooUtils;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.profile.presence.SelectUserActivity;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Issue 13 job 11: set myself out of office with an away message and a backup user; others see it. */
@RunWith(RobolectricTestRunner.class)
public class EditPresenceTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** In the backup-user picker: searches for the name and taps the row. */
    private static SelectUserActivity pick(ShadowActivity.IntentForResult started, String typed, String name) {
        SelectUserActivity select = Robolectric.buildActivity(SelectUserActivity.class, started.intent).setup().get();
        idle();
        Toolbar toolbar = select.findViewById(ViewIds2.toolbar);
        toolbar.getMenu().performIdentifierAction(ViewIds2.menu_item_search, 0);
        idle();
        ((SearchView) toolbar.getMenu().findItem(ViewIds2.menu_item_search).getActionView()).setQuery(typed, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        clickRow(select, name);
        return select;
    }

    @Test
    public void setsOutOfOfficeWithAMessageAndABackupUser() {
        String beaEmail = "bea" + System.nanoTime() + "@example.com";
        SdkClient.getInstance().register(beaEmail, null, "Bea", "Backup", "secret12", null);
        String beaId = MyProfileInteractorImpl.getInstance().getOrganization().getUserId();
        SdkClient.getInstance().clearSession();

        String adaEmail = "ada" + System.nanoTime() + "@example.com";
        SdkClient.getInstance().register(adaEmail, null, "Ada", "Away", "secret12", null);
        SdkClient.getInstance().clearSession();
        ProfileDetailsActivity profile = openMyProfile(adaEmail, "secret12");
        EditPresenceActivity editor = open(profile, ViewIds2.presence_offline_item, EditPresenceActivity.class);
        View ooo = editor.getSupportFragmentManager().findFragmentByTag("EditPresenceActivity")
                .getChildFragmentManager().findFragmentByTag("OooFragment").requireView();

        ((SwitchCompat) ooo.findViewById(ViewIds2.Y9)).performClick();
        idle();
        RecyclerView messages = ooo.findViewById(ViewIds2.T9);
        messages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 1080, 4000);
        messages.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();

        ooo.findViewById(ViewIds2.GD).performClick();
        idle();
        ShadowActivity shadow = shadowOf(editor);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        ShadowActivity picked = shadowOf(pick(started, "Backup", "Bea Backup"));
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        shadow.receiveResult(started.intent, Activity.RESULT_OK, picked.getResultIntent());
        idle();
        ((Toolbar) editor.findViewById(ViewIds2.toolbar)).getMenu().findItem(ViewIds2.Rn).getActionView().performClick();
        idle();

        ChatConfig me = MyProfileInteractorImpl.getInstance().getOrganization();
        assertEquals(beaId, me.getOooBackupUserId());
        assertTrue(me.getOooStartTime() > 0);
        assertEquals(2, me.getOooMessage().index);

        // Bea sees it on Ada's profile: out of office, from today, with the away message
        SdkClient.getInstance().clearSession();
        MainActivity window = signInToMainWindow(beaEmail, "secret12");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(3);
        idle();
        ContactsActivity contacts = open(window, ViewIds2.contactsItem, ContactsActivity.class);
        clickRow(contacts, "Ada Away");
        ProfileDetailsActivity ada = Robolectric.buildActivity(ProfileDetailsActivity.class, nextStarted()).setup().get();
        idle();
        assertEquals(ada.getString(StringRes.presence_unreachable),
                ((TextView) ada.findViewById(ViewIds2.presence_text)).getText().toString());
        assertTrue(ada.findViewById(ViewIds2.time_row).isShown());
        assertEquals(OooUtils.getReasonText(2), ((TextView) ada.findViewById(ViewIds2.time_zone_text)).getText().toString());
    }
}
