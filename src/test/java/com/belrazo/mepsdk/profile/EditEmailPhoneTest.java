/*
 * Checks that a signed-in client can change her account's email or phone number from a group
 * chat's member list, and that the new value then signs her in, under Robolectric on a 360x640dp
 * xhdpi screen. openEditor walks from sign-in through a fresh chat's members, her own row and the
 * chosen settings row to the editor. save types into the editor's first field and taps the last
 * child of its column. assertSignsIn clears the session and signs in again from the signed-out
 * start page with the given account. The invalid case instead checks that the editor stays open.
 */
package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static com.belrazo.mepsdk.profile.ProfileSteps.fields;
import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.choosePortal;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.logIn;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.openSignedOut;
import static com.belrazo.mepwl.SignInSteps.shownError;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import app.client.SdkClient;
import app.members.MembersFragment;
import app.res.StringRes;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignedOut;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import parcel.ParcelUtil;

/** A client changes her email or phone number from her own profile (a chat's members: her row > Email). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditEmailPhoneTest {
    /**
     * JUnit applies this public rule around each test method in the class.
     */
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** Signed in as a client: her chat's members, her own row, the Email (or Phone) row of her account settings. */
    private static EditEmailPhoneActivity openEditor(String email, int row) {
        signInToMainWindow(email, "secret12");
        Bundle args = new Bundle();
        // A fresh group chat "Mine", wrapped by ParcelUtil, goes into the members screen's
        // arguments under the key "UserBinderVO", so the member list shown is that chat's.
        args.putParcelable("UserBinderVO", ParcelUtil.wrap(UserBinderVO.fromUserBinder(createGroupChat("Mine"))));
        MXStackActivity members = start(MXStackActivity.class, MXStackActivity.createIntent(RuntimeEnvironment.getApplication(),
                MXStackActivity.class, MembersFragment.class.getName(), args, MembersFragment.TAG));
        // Her own row is found by the self_name_format text filled with "Pat mail", so openEditor
        // only finds it for an account made with account("mail", ...); each test here does that.
        clickRow(members, members.getString(StringRes.self_name_format, "Pat mail"));
        // Each tap starts the next screen through an intent that nextStarted() hands back and
        // start(...) builds, so these steps must run in this order.
        ProfileDetailsActivity profile = start(ProfileDetailsActivity.class, nextStarted());
        // row is a string resource id, people_email or people_phone in these tests, and the
        // settings row is found by that text.
        clickRow(profile, profile.getString(row));
        return start(EditEmailPhoneActivity.class, nextStarted());
    }

    private static void save(EditEmailPhoneActivity editor, String value) {
        // The editor's content view holds one column; the value goes into its first text field,
        // and its last child is cast to Button and tapped as the submit action, so reordering that
        // layout breaks this helper.
        ViewGroup column = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        fields(column).get(0).setText(value);
        ((Button) column.getChildAt(column.getChildCount() - 1)).performClick();
        // Lets the work set off by the tap settle, so that the callers' isFinishing checks see the
        // outcome.
        idle();
    }

    @Test
    public void theNewEmailSignsIn() {
        String email = account("mail", "secret12");
        EditEmailPhoneActivity editor = openEditor(email, R.string.people_email);
        String next = "new" + email;
        save(editor, next);
        // The editor finishing itself is the sign that the save was accepted.
        assertTrue(editor.isFinishing());

        assertSignsIn(next);
        // my profile shows the new email
        SdkClient.getInstance().clearSession();
        // Signs in again with the new email after the session is cleared, so the profile shown is
        // read under that new login.
        ProfileDetailsActivity mine = ProfileSteps.openMyProfile(next, "secret12");
        assertNotNull(com.belrazo.mepsdk.ChatsetTestUtil.onScreen(com.belrazo.mepsdk.ChatsetTestUtil.shot(mine, "i46_my_new_email"), next));
    }

    @Test
    public void theNewPhoneNumberSignsIn() {
        EditEmailPhoneActivity editor = openEditor(account("mail", "secret12"), R.string.people_phone);
        // The remainder of nanoTime by 10,000,000 gives 0 to 9,999,999 without zero padding;
        // 123456789012 gives 6789012 and the number "+15556789012", so each run uses a different
        // number.
        String phone = "+1555" + (System.nanoTime() % 10000000);
        save(editor, phone);
        assertTrue(editor.isFinishing());

        assertSignsIn(phone);
    }

    /** From the app's start, signed out: the sign-in page takes the account and the password. */
    private static void assertSignsIn(String account) {
        // Clears the session so the sign-in below starts signed out instead of reusing the current
        // login.
        SdkClient.getInstance().clearSession();
        OnBoardingActivity signIn = openSignedOut();
        choosePortal(signIn);
        logIn(signIn, account, "secret12");
        // No error on the sign-in page, plus a started activity, together count as a successful
        // sign-in.
        assertNull(shownError(signIn));
        assertNotNull("the main window opens", nextStarted());
    }

    @Test
    public void anInvalidEmailIsRefused() {
        String email = account("mail", "secret12");
        EditEmailPhoneActivity editor = openEditor(email, R.string.people_email);
        // The text has no email form, so the save must be refused.
        save(editor, "not an email");
        // A refused save keeps the editor open.
        assertFalse(editor.isFinishing());
        ViewGroup column = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        // The child just before the submit button, second from the end of the column, must be
        // visible after the refusal.
        assertEquals(View.VISIBLE, column.getChildAt(column.getChildCount() - 2).getVisibility());
    }
}
