package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 10 job 4 (upload requested files): the assignee of a file request uploads a file and submits it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class FileRequestUploadTest {
    @Rule
    public final ShownActivities shown = new ShownActivities();

    @Test
    public void assigneeUploadsTheRequestedFile() throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        String cleo = ChatTestUtil.signUp("Cleo");
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Taxes", bob, cleo);
        ActionFlows.create(chat, 30, null, "Send tax forms", bob, cleo); // an uploader and a reviewer

        ChatTestUtil.signIn(bob);
        Transaction request = ActionFlows.chatTransaction(chat);
        Activity details = ActionFlows.openFromChat(chat, "Send tax forms");
        shown.add(details);
        ChatTestUtil.layout(details);
        ActionFlows.button(details.getWindow().getDecorView(), "Upload files").performClick();
        ActionJobs.idle();
        Activity upload = show(shadowOf(details).getNextStartedActivity());

        upload.findViewById(app.res.ViewIds.tv_add_file).performClick();
        ActionJobs.idle();
        Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "w2-form.pdf");
        Files.write(file.toPath(), "%PDF-1.4 tax form".getBytes());
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ActionJobs.idle();
        android.view.View submit = upload.findViewById(app.res.ViewIds.btn_submit);
        assertTrue("Submit waits for an uploaded file", submit.isEnabled());
        submit.performClick();
        ActionJobs.idle();

        assertTrue(upload.isFinishing());
        assertEquals(1, request.getReferences(null).size()); // the file is on the action, in the chat
        assertEquals("w2-form.pdf", ((app.model2.Document2) request.getReferences(null).get(0).getReferences().get(0)).getName());
    }

    private Activity show(Intent intent) {
        Activity a = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        shown.add(a);
        ChatTestUtil.layout(a);
        return a;
    }
}
