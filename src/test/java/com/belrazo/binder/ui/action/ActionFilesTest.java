/*
 * Robolectric tests check that files attached while making an action travel with it. Two tests
 * pass pickFiles to ActionFlows as the first-screen hook and then read the texts on the assignee's
 * details page. One of them makes the action from a workspace step, the other from a message in a
 * plain chat. The third test removes one picked file and checks the reference count the server
 * holds. pickFiles writes small files to the cache, taps Add file, answers the picker with their
 * URIs and waits until their rows show.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.mepwl.SignInSteps;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Files added (Add file) to a new action go with it, on a flow step and in a chat, and its assignee's
 * details show them; a picked file's x removes it and Next goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionFilesTest {
    @Rule
    public final ShownActivities shown = new ShownActivities();

    @Test
    public void filesOfAFlowStepsActionShowToTheAssignee() {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder flow = ActionFlows.workspace("Deals", bob);
        ActionFlows.create(flow, 10, "Approve the plan", a -> pickFiles(a, "plan.pdf", "budget.pdf"), bob);

        ChatTestUtil.signIn(bob);
        Activity details = ActionFlows.openFromChat(flow, "Approve the plan");
        shown.add(details);
        ActionJobs.shot(details, "i65-flow-step-files");
        List<String> texts = ChatTestUtil.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("plan.pdf") && texts.contains("budget.pdf"));
    }

    @Test
    public void filesOfAChatsActionShowToTheAssignee() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        // The time suffix makes the name unlikely to match another chat, since the chat is found
        // by name below.
        String name = "Hall " + System.nanoTime();
        UserBinder chat = ChatTestUtil.createChat(name, bob);
        // As in ActionFlows, the session is cleared before another user signs in.
        SdkClient.getInstance().clearSession();
        Activity tinas = ActionFromMessageTest.openFromChats(tina, name);
        shown.add(tinas);
        // Passing the chat makes preview look up Bob among that chat's members when it picks the
        // assignee.
        ActionFlows.createFrom(ActionFromMessageTest.fromMessage(tinas, "Book the hall", 147), chat, 10, "Approve the hall", a -> pickFiles(a, "floor.pdf", "quote.pdf"), bob);
        tinas.finish();
        // Tina's screen is closed and her session dropped, so the next sign-in is Bob's.
        SdkClient.getInstance().clearSession();

        Activity bobs = ActionFromMessageTest.openFromChats(bob, name);
        shown.add(bobs);
        // rootView is the chat row's tap target, as in openFromChat.
        ActionFlows.row(bobs, "Approve the hall").findViewById(ViewIds2.rootView).performClick();
        SignInSteps.idle();
        // Robolectric only records started intents, so the details activity is built from the last
        // one here.
        Activity details = Robolectric.buildActivity(MXStackActivity.class, SignInSteps.nextStarted()).setup().get();
        shown.add(details);
        SignInSteps.idle();
        ActionJobs.shot(details, "i65-chat-action-files");
        List<String> texts = ChatTestUtil.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("floor.pdf") && texts.contains("quote.pdf"));
    }

    @Test
    public void aRemovedFileLeavesAndNextGoesOn() {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder flow = ActionFlows.workspace("Deals", bob);
        ActionFlows.create(flow, 10, "Approve the lease", a -> {
            pickFiles(a, "lease.pdf", "draft.pdf");
            RecyclerView files = ActionFlows.current(a).requireView().findViewById(mep.R.id.action_attachments);
            // Index 1 relies on the rows keeping the order in which the files were picked.
            FlowJobs.tap(files.getChildAt(1).findViewById(ViewIds2.removeId)); // draft.pdf's x
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ActionJobs.shot(a, "i65-file-removed");
            List<String> rows = ChatTestUtil.texts(files);
            assertTrue(rows.toString(), rows.contains("lease.pdf") && !rows.contains("draft.pdf"));
        }, bob); // Next goes on to the assignees and the preview (else this fails)
        // Two files were picked and one removed, so the server's action should hold exactly 1
        // reference.
        assertEquals(1, ActionFlows.transaction(flow, "Approve the lease").getReferences(null).size());
    }

    /** Add file on the new action's first screen, these files picked in the system's picker: their rows show, uploaded. */
    static void pickFiles(NewActionActivity a, String... names) {
        // Stays null until the first file. With no names, the result carries no clip data, and the
        // wait below passes at once.
        ClipData picked = null;
        for (String name : names) {
            File file = new File(a.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A PDF header followed by the name gives each file distinct bytes.
                out.write(("%PDF-1.4 " + name).getBytes());
            } catch (IOException e) {
                // A write failure fails the test instead of being skipped.
                throw new AssertionError(e);
            }
            if (picked == null) {
                // The first file creates the ClipData, and later ones are added as items, so one
                // result carries every file.
                picked = ClipData.newRawUri(name, Uri.fromFile(file));
            } else {
                picked.addItem(new ClipData.Item(Uri.fromFile(file)));
            }
        }
        View page = ActionFlows.current(a).requireView();
        FlowJobs.tap(page.findViewById(mep.R.id.action_add_file));
        // Add file starts the picker for a result, and its intent is read back from the shadow.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        result.setClipData(picked);
        // The result is delivered as if the user had picked these files.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result);
        // Waits until every name shows among the page's texts.
        ActionJobs.await(() -> ChatTestUtil.texts(page).containsAll(java.util.Arrays.asList(names)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the rows laid out
    }
}
