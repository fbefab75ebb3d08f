/*
 * Checks that a member who is out of office shows the presence dot in the members list, and that
 * the signed-in member's own row does not. Bea signs up and sets an out-of-office period. Al then
 * signs up, creates the chat and invites her. The test opens the screen through
 * MembersFragmentTest.openMembers, takes the first RecyclerView it finds, and reads each matching
 * row's cover view through reflection.
 */
package app.members;

import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.invite;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepwl.SignInSteps.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.UserBinder;
import app.res.StringRes;
import app.res.ViewIds2;
import app.workspace.MepCoreManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepwl.SignedOut;
import java.lang.reflect.Field;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A chat's members show their presence (a member out of office has the presence dot). */
@RunWith(RobolectricTestRunner.class)
public class MembersPresenceTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** Whether the member row showing the name has its presence dot. */
    private static boolean dotOf(RecyclerView list, String name) throws Exception {
        // Only rows the list has attached as children are searched; a row that is not laid out is
        // reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // getText returns a CharSequence, so contentEquals compares its content whatever its
            // concrete type.
            if (name.contentEquals(((TextView) row.findViewById(ViewIds2.member_title)).getText())) {
                // The dot's state is read from the cover view's presenceVisible field through
                // reflection, and setAccessible allows the read even when the field is not public.
                Field visible = MXCoverView.class.getDeclaredField("presenceVisible");
                visible.setAccessible(true);
                return visible.getBoolean(row.findViewById(ViewIds2.member_cover));
            }
        }
        // Reached only when no row's title matches the name exactly.
        throw new AssertionError("no member row " + name);
    }

    @Test
    public void aMemberOutOfOfficeShowsThePresenceDot() throws Exception {
        String bea = signUp("Bea", "Away");
        // Bea sets herself out of office from now on, as the out-of-office editor saves it
        MepCoreManager.getInstance().getPresenceManager().updateOutOfOffice(System.currentTimeMillis() - 1000, 0,
                new long[2], "", "", null);
        // Lets the update finish before Al's sign-up changes the session.
        idle();
        signUp("Al", "Here");
        UserBinder chat = createGroupChat("Team");
        invite(chat, bea);

        View root = MembersFragmentTest.openMembers(chat);
        // Drains work posted while opening the screen, so presence data is applied to the rows
        // before they are read.
        idle();
        RecyclerView list = findList(root);
        assertTrue(dotOf(list, "Bea Away"));
        // Al's own row shows his name through self_name_format, so the lookup builds the same
        // string.
        assertFalse(dotOf(list, root.getContext().getString(StringRes.self_name_format, "Al Here")));
    }

    /**
     * A depth-first search in child order that returns the first RecyclerView found, or null when
     * the tree has none.
     */
    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
