package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.envelope.DocuSignClient;
import app.interactor.ResultCallback;
import app.interactor.TransactionListInteractor;
import app.model2.Board;
import app.model2.Transaction;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.talmelor.service.docusign.BaseTemplateListFragment;
import integration.model.EnvelopeModels;
import integration.model.EnvelopeParams;
import integration.model.EnvelopeResult;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import model.ActionData;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * DocuSign envelopes in a chat; their signer opens each from its row and previews its
 * document (downloaded from the local integration server) on its page; the sender, not connected in the app, is asked to
 * reconnect instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DocuSignPreviewTest {
    private static final byte[] PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
            .getBytes(StandardCharsets.US_ASCII);

    @Rule
    public final LocalIntegration integration = new LocalIntegration();

    @Test
    public void signerPreviewsTheEnvelopesDocuments() throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("Lease", bob);
        JSONObject credentials = connectDocuSign();
        envelope(chat, credentials, bob, "Sign the lease", "Lease.pdf", null);
        envelope(chat, credentials, bob, "Sign the addendum", "Addendum.pdf", null);

        ChatTestUtil.signIn(bob);
        for (String[] preview : new String[][]{{"Sign the lease", "Lease.pdf"}, {"Sign the addendum", "Addendum.pdf"}}) {
            Activity details = ActionFlows.openFromChat(chat, preview[0]);
            ActionJobs.shot(details, "i44-envelope-" + preview[1]);
            tapDocument(details, preview[1]);
            Intent[] started = new Intent[1];
            ActionJobs.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    && started[0].toString().contains("MXStackActivity"));
            Bundle shown = started[0].getBundleExtra("primary_fragment_args");
            assertEquals(BaseTemplateListFragment.class.getName(), started[0].getStringExtra("primary_fragment_clazz"));
            assertArrayEquals(PDF, Files.readAllBytes(new File(shown.getString("file_path")).toPath()));
            Activity page = Robolectric.buildActivity(MXStackActivity.class, started[0]).setup().get();
            ActionJobs.shot(page, "i44-envelope-preview-" + preview[1]);
            assertNotNull(text(page.getWindow().getDecorView(), preview[1]));
            assertNotNull("its page", text(page.getWindow().getDecorView(), preview[1] + " - 1"));
            page.finish();
            details.finish();
        }
    }

    @Test
    public void aDisconnectedDocuSignAccountShowsTheBannerInsteadOfThePreview() throws Exception {
        Activity details = envelopeOpenedBySigner("auth-gone"); // the creator's connection is no longer known to DocuSign
        tapDocument(details, "Lease.pdf");
        ActionJobs.await(() -> text(details.getWindow().getDecorView(), "Lease.pdf") == null);
        List<String> texts = ChatTestUtil.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Docu sign disconnected: Tina Tester, tina@example.com"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        details.finish();
    }

    /**
     * Tina connects her DocuSign account (on the provider's sign-in page, outside the app), has a template there and sends
     * Bob an envelope of it in a chat; Bob opens it from its row (from the launcher).
     * authId: the auth id the action carries instead of the connected one (null: the connected one).
     */
    private Activity envelopeOpenedBySigner(String authId) throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("Lease", bob);
        envelope(chat, connectDocuSign(), bob, "Sign the lease", "Lease.pdf", authId);
        ChatTestUtil.signIn(bob);
        return ActionFlows.openFromChat(chat, "Sign the lease");
    }

    /** The signed-in user (Tina) connects her DocuSign account on the provider's sign-in page: the credentials it grants. */
    private JSONObject connectDocuSign() throws Exception {
        String token = DocuSignClient.fetchToken();
        HttpURLConnection signIn = (HttpURLConnection) new URL(integration.server().baseUrl() + "integration/docusign/authorize?access_token=" + token)
                .openConnection();
        signIn.setInstanceFollowRedirects(false);
        android.net.Uri back = android.net.Uri.parse(signIn.getHeaderField("Location"));
        return new JSONObject().put("auth_id", back.getQueryParameter("code"))
                .put("account_id", back.getQueryParameter("account_id")).put("creator_user_id", token)
                .put("user_name", "Tina Tester").put("email", "tina@example.com");
    }

    /**
     * A template of this document in Tina's DocuSign account, and an envelope of it to the signer in the chat, as the e-sign
     * module makes it (DocuSignClient, then a type-75 action through CREATE_TRANSACTION carrying the envelope's credentials
     * and documents). authId: the auth id the action carries instead of the connected one (null: the connected one).
     */
    private void envelope(UserBinder chat, JSONObject credentials, String signerEmail, String title, String document, String authId)
            throws Exception {
        // no page images: under Robolectric (JDK 17) an ImageView cannot open a file URI (java.io not opened to it)
        String template = integration.server().addTemplate(credentials.getString("account_id"), title, "Leases", document, PDF);
        EnvelopeModels.Signer signer = new EnvelopeModels.Signer(null, "Tenant", signerEmail, "Bob Tester", null, "Bob Tester");
        String envelopeId = createEnvelope(credentials, template, signer, chat.getBoardId(), title);
        JSONObject json = new JSONObject(credentials.toString()).put("envelope_id", envelopeId).put("template_id", template)
                .put("documents", new JSONArray().put(new JSONObject().put("document_id", "1").put("name", document)));
        if (authId != null) {
            json.put("auth_id", authId);
        }
        envelopeAction(chat, title, json.toString());
    }

    /** Taps the row of the envelope's document of this name. */
    private static void tapDocument(Activity details, String name) {
        View document = text(details.getWindow().getDecorView(), name);
        assertNotNull(ChatTestUtil.texts(details.getWindow().getDecorView()).toString(), document);
        while (!document.hasOnClickListeners()) {
            document = (View) document.getParent();
        }
        document.performClick();
    }

    private static String createEnvelope(JSONObject credentials, String template, EnvelopeModels.Signer signer, String board,
                                         String subject) {
        CoroutineScope scope = CoroutineScopeKt.MainScope();
        EnvelopeResult[] made = new EnvelopeResult[1];
        List<EnvelopeModels.Signer> signers = Collections.singletonList(signer);
        DocuSignClient.createEnvelope(scope, new EnvelopeParams(credentials), template,
                DocuSignClient.buildEnvelopePayload(template, signers, subject, "", board, 0),
                result -> {
                    made[0] = result;
                    return Unit.INSTANCE;
                }, (code, message) -> {
                    throw new AssertionError("no envelope: " + code + " " + message);
                });
        ActionJobs.await(() -> made[0] != null);
        CoroutineScopeKt.cancel(scope, null);
        return made[0].getData().getEnvelopeId();
    }

    private static Transaction envelopeAction(UserBinder chat, String title, String json) {
        ActionData data = new ActionData();
        data.type = 75;
        data.title = title;
        data.subTitle = "";
        data.customData = json;
        TransactionListInteractor actions = new TransactionListInteractor();
        actions.setBinder(new Board(chat.getBoardId()));
        Transaction[] made = new Transaction[1];
        actions.createTransaction(data, new ResultCallback<Transaction>() {
            @Override
            public void onSuccess(Transaction t) {
                made[0] = t;
            }
        });
        ActionJobs.idle();
        assertNotNull(made[0]);
        return made[0];
    }


    /** The shown text view with this text under v. */
    private static View text(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = text(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
