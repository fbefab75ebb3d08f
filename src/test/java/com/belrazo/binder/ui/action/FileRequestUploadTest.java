/*
 * Tests the assignee side of a file request: Bob opens the request from the chat, taps Upload
 * files and gets an upload screen built by the test. For each of two names, a small file is
 * written to the cache dir and handed back to that screen as a picker result. After Submit the
 * screen finishes and the transaction holds two references. Bob's and Tina's details pages must
 * both list the two names and must not show the empty-state text. Activities made along the way
 * are given to the shown rule.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import app.model2.Transaction;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Upload requested files: the assignee of a file request uploads two files and submits them;
 * the assignee's and the requester's pages of the request show both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileRequestUploadTest {
    @Rule
    public final ShownActivities shown = new ShownActivities();

    @Test
    public void assigneeUploadsTheRequestedFiles() throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        String cleo = ChatTestUtil.signUp("Cleo");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Taxes", bob, cleo);
        ActionFlows.create(chat, 30, null, "Send tax forms", bob, cleo); // an uploader and a reviewer

        ChatTestUtil.signIn(bob);
        // Fetched before the upload; its references are read after Submit to show that the files
        // reached the action.
        Transaction request = ActionFlows.chatTransaction(chat);
        Activity details = ActionFlows.openFromChat(chat, "Send tax forms");
        shown.add(details);
        ActionFlows.button(details.getWindow().getDecorView(), "Upload files").performClick();
        ActionJobs.idle();
        // Robolectric does not launch the started upload screen, so show builds it from the
        // recorded intent.
        Activity upload = show(shadowOf(details).getNextStartedActivity());
        for (String name : new String[]{"w2-form.pdf", "1099-form.pdf"}) {
            // Each pass taps Add file, which starts a picker for a result; the picker is then
            // answered by hand.
            upload.findViewById(app.res.ViewIds.tv_add_file).performClick();
            ActionJobs.idle();
            Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            // Each file's content holds its own name, so the two uploads differ.
            Files.write(file.toPath(), ("%PDF-1.4 " + name).getBytes());
            // Answers the picker as a document picker would: RESULT_OK with a file URI to the
            // freshly written file.
            shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            ActionJobs.idle();
        }
        ActionJobs.shot(upload, "i44-files-to-submit");
        android.view.View submit = upload.findViewById(app.res.ViewIds.btn_submit);
        // Checked only after both files are added; the message names the rule that Submit waits
        // for an uploaded file.
        assertTrue("Submit waits for an uploaded file", submit.isEnabled());
        submit.performClick();
        ActionJobs.idle();
        // The upload screen finishing shows that Submit went through on its side.
        assertTrue(upload.isFinishing());
        assertEquals(2, request.getReferences(null).size()); // the files are on the action, in the workspace

        ActionJobs.shot(details, "i44-files-submitted-assignee");
        showsBoth(details);
        // Tina, the requester, must see the same files from her own session.
        ChatTestUtil.signIn(tina);
        Activity tinas = ActionFlows.openFromChat(chat, "Send tax forms");
        shown.add(tinas);
        ActionJobs.shot(tinas, "i44-files-submitted-requester");
        showsBoth(tinas);
    }

    private static void showsBoth(Activity page) {
        List<String> texts = ChatTestUtil.texts(page.getWindow().getDecorView());
        // Both names must be present at once; the text list is the failure message.
        assertTrue(texts.toString(), texts.contains("w2-form.pdf") && texts.contains("1099-form.pdf"));
        // The empty-state text must be gone, so a page that lists the names next to that text
        // still fails.
        assertFalse(texts.toString(), texts.contains("No files submitted"));
    }

    private Activity show(Intent intent) {
        // setup brings the activity through create, start and resume before it is registered with
        // the rule for the test's screens.
        Activity a = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        shown.add(a);
        return a;
    }
}
