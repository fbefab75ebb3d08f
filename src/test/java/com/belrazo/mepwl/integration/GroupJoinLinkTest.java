/*
 * Tests group-join links built from a member's QR token. qrTokenOf signs the inviter in, makes
 * them an internal member, asks for a QR token, waits for the callback and signs out again, so
 * each test begins with a token and no session. The first test opens the link while signed in and
 * accepts the join dialog. The second opens two links while signed out, signs in on the page each
 * one leads to, replays the link the sign-in sends on, and finally checks Home's team list. Both
 * tests read the opened chat's members by name to confirm who was joined.
 */
package com.belrazo.mepwl.integration;

import static com.belrazo.binder.ui.flowlibrary.FlowJobs.tap;
import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.User;
import app.protocol.Request;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.login.AccountLoginFragment;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.ChatsetTestUtil;
import org.robolectric.shadows.ShadowDialog;

/** A member's QR token opened as a group-join link by another signed-in user joins them in a chat. */
@RunWith(RobolectricTestRunner.class)
public class GroupJoinLinkTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    /**
     * Dismisses every dialog recorded as shown, so an alert left open by one test is not picked up
     * by shownAlert in the next, then clears the session again.
     */
    @After
    public void closeDialogs() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        SdkClient.getInstance().clearSession();
    }

    /** The QR token of an internal member (the org's admin made them one), as the app asks the server for it (the member's QR code). */
    private static String qrTokenOf(String email, String password) {
        // The session set here is what getUserObjectId reads on the next lines, so the login must
        // come before the request is built.
        SdkClient.getInstance().login(email, null, password, null, null);
        Request internal = new Request("UPDATE_GROUP_MEMBER");
        internal.addDataItem("user_id", SdkClient.getInstance().getUserObjectId());
        internal.addDataItem("role", User.ROLE_INTERNAL);
        SdkClient.getInstance().sendRequest(internal, null);
        // The anonymous callback can only write to an effectively final holder, so the token is
        // kept in an AtomicReference that the method reads at the end.
        AtomicReference<String> token = new AtomicReference<>();
        MyProfileInteractorImpl.getInstance().createQRToken(new ResultCallback<String>() {
            @Override
            public void onCompleted(String result) {
                token.set(result);
            }
        });
        // Running the queued work lets the callback store the token; if it never fires, get()
        // returns null, which the first test's assertNotNull reports.
        SignInSteps.idle();
        // Signing out here leaves the caller free to sign in as a different account.
        SdkClient.getInstance().clearSession();
        return token.get();
    }

    /**
     * Returns the first recorded dialog that is an AlertDialog and is still showing, or null;
     * dismissed dialogs stay in ShadowDialog's list and are skipped by the isShowing check.
     */
    private static AlertDialog shownAlert() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void qrInviteLinkJoinsTheMembersChat() {
        String inviter = account("Inviter", "secret12");
        String token = qrTokenOf(inviter, "secret12");
        assertNotNull(token);
        signInToMainWindow(account("Joiner", "secret12"), "secret12");

        LinkSteps.open("https://acme.example.com/groupjoin?action=qr_invite&token=" + token);

        AlertDialog join = shownAlert();
        assertNotNull("asks to join", join);
        assertTrue(ChatTestUtil.texts(join.getWindow().getDecorView()).contains(join.getContext().getString(R.string.join_group_title)));
        // Accepting the dialog is what starts the join; idle lets it finish before the next
        // started intent is read.
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignInSteps.idle();

        Intent opened = LinkSteps.nextScreen();
        assertNotNull("a chat opens", opened);
        assertEquals(OpenChat.ChatActivity.class.getName(), opened.getComponent().getClassName());
        // the chat is one with the member whose code it was
        List<String> members = new ArrayList<>();
        // The chat id comes from the started intent, and a Board built from that id lists the
        // members; the test expects each name to be "Pat " followed by the name passed to account,
        // so "Inviter" gives "Pat Inviter".
        for (BoardUser member : new Board(ChatsetTestUtil.chatIdOf(opened)).getMembers()) {
            members.add(member.getName());
        }
        // The member list is the failure message, so a missed match prints who is actually in the
        // chat.
        assertTrue(members.toString(), members.contains("Pat Inviter") && members.contains("Pat Joiner"));
    }

    /** Two members' QR links opened signed out: the sign-in page first, then each link joins its chat. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrInviteLinkOpenedSignedOutJoinsAfterSignIn() {
        // One joiner account is used for both inviters, Ina then Ivo, so the final Home check sees
        // two different teammates joined by the same user.
        String joiner = account("Signer", "secret12");
        for (String inviter : new String[]{"Ina", "Ivo"}) {
            String token = qrTokenOf(account(inviter, "secret12"), "secret12");
            LinkSteps.openFromOutside(LinkSteps.PORTAL + "groupjoin?action=qr_invite&token=" + token);
            // Opened signed out, the link must not raise the join dialog; it starts the sign-in
            // activity instead.
            assertNull("no join is offered signed out", shownAlert());

            Intent signIn = LinkSteps.nextScreen();
            assertEquals(AddAccountActivity.class.getName(), signIn.getComponent().getClassName());
            // The AddAccountActivity is held as an OnBoardingActivity, the type the SignInSteps
            // helpers take, and it keeps the link's intent through the sign-in.
            OnBoardingActivity app = Robolectric.buildActivity(AddAccountActivity.class, signIn).setup().get();
            SignInSteps.idle();
            assertTrue(SignInSteps.page(app) instanceof AccountLoginFragment);
            SignInSteps.type(app, R.id.signin_account_input, joiner);
            SignInSteps.type(app, R.id.signin_password_input, "secret12");
            tap(SignInSteps.view(app, R.id.signin_login_button));
            SignInSteps.idle();

            // the sign-in page sends the link on; opened signed in, it asks to join
            Intent again = SignInSteps.nextStarted();
            // Sign-in can start other screens before it forwards the link, so started intents are
            // skipped until the first ACTION_VIEW one; the loop stops on null if none was started.
            while (again != null && !Intent.ACTION_VIEW.equals(again.getAction())) {
                again = SignInSteps.nextStarted();
            }
            LinkSteps.openFromOutside(again);
            AlertDialog join = shownAlert();
            assertNotNull("asks to join", join);
            tap(join.getButton(DialogInterface.BUTTON_POSITIVE));
            SignInSteps.idle();

            Intent opened = LinkSteps.nextScreen();
            assertEquals(OpenChat.ChatActivity.class.getName(), opened.getComponent().getClassName());
            android.app.Activity chat = ChatsetTestUtil.start(OpenChat.ChatActivity.class, opened);
            // Adding the inviter's name to the screenshot name keeps the two rounds' shots apart.
            ChatsetTestUtil.shot(chat, "i64_group_join_signed_out_" + inviter);
            List<String> members = new ArrayList<>();
            for (BoardUser member : new Board(ChatsetTestUtil.chatIdOf(opened)).getMembers()) {
                members.add(member.getName());
            }
            assertTrue(members.toString(), members.contains("Pat " + inviter) && members.contains("Pat Signer"));
            // Signing out at the end of each round makes the next inviter's link open signed out
            // too.
            SdkClient.getInstance().clearSession();
        }
        // Home's Your team lists each of them once
        android.app.Activity home = SignInSteps.signInToMainWindow(joiner, "secret12");
        SignInSteps.screenshot(home, "i76_your_team");
        List<String> team = ChatTestUtil.texts(home.findViewById(R.id.team_list));
        // Each count must be exactly 1: the joiner joined each inviter once, so a duplicate team
        // entry fails here.
        assertEquals(team.toString(), 1, java.util.Collections.frequency(team, "Pat Ina"));
        assertEquals(team.toString(), 1, java.util.Collections.frequency(team, "Pat Ivo"));
    }
}
