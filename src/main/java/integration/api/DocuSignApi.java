package integration.api;

import Nd.i_2;
import Nd.o_2;
import Nd.p_2;
import Nd.s_2;
import Nd.t_2;

import Rc.C_2;
import Rc.E_2;

import integration.core.BaseApi;
import integration.model.AccountListResponse;
import integration.model.EnvelopeModels;
import integration.model.EnvelopeResult;
import integration.model.RecipientViewResponse;
import integration.model.TemplateListResponse;
import integration.model.TemplateResponse;
import integration.model.ViewResponse;
import integration.model.ZoomBaseResponse;

/**
 * DocuSign API interface
 */
public interface DocuSignApi extends BaseApi {
    @o_2("integration/docusign/events/start")
    Ld.d_2<ZoomBaseResponse> startEvent(@i_2("Authorization") String auth, @Nd.a_2 C_2 request);

    /**
     * Paging is sent as start_position and count; the argument named endIndex is sent as count, so
     * pass a page size, not an end position.
     */
    @Nd.f_2("integration/docusign/accounts/{account_id}/templates")
    Ld.d_2<TemplateListResponse> listTemplates(@i_2("Authorization") String auth, @Nd.s_2("account_id") String id, @t_2("category") String category, @t_2("search_text") String text, @t_2("start_position") int start, @t_2("count") int endIndex);

    /**
     * Each {…} placeholder in these paths must match a parameter name exactly.
     */
    @o_2("integration/docusign/accounts/{account_id}/envelopes")
    Ld.d_2<EnvelopeResult> createEnvelope(@i_2("Authorization") String auth, @s_2("account_id") String id, @Nd.a_2 C_2 request);

    @Nd.f_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Ld.d_2<EnvelopeModels> getRecipients(@i_2("Authorization") String auth, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId);

    @p_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Ld.d_2<ZoomBaseResponse> updateRecipients(@i_2("Authorization") String auth, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId, @Nd.a_2 C_2 request);

    /**
     * DELETE with hasBody set, so the recipients to remove travel in the request body rather than
     * the path.
     */
    @Nd.h_2(hasBody = true, method = "DELETE", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Ld.d_2<ZoomBaseResponse> deleteRecipients(@i_2("Authorization") String auth, @s_2("account_id") String id, @s_2("envelope_id") String envelopeId, @Nd.a_2 C_2 request);

    /**
     * Uses the custom method string DOWNLOAD instead of a standard HTTP verb, so the server route
     * must accept that name. The Accept value picks the returned format.
     */
    @Nd.h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}/pages/{page_number}")
    Ld.d_2<E_2> downloadPage(
            @i_2("Authorization") String auth,
            @i_2("Accept") String mediaType,
            @s_2("account_id") String id,
            @s_2("envelope_id") String envelopeId,
            @s_2("document_id") String documentId,
            @s_2("page_number") int pageNumber
    );

    @Nd.f_2("/integration/docusign/accounts/{account_id}/auth")
    Ld.d_2<ZoomBaseResponse> getAuth(@i_2("Authorization") String auth, @s_2("account_id") String id);

    @Nd.f_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents")
    Ld.d_2<ViewResponse> listDocuments(@i_2("Authorization") String auth, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId);

    @o_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/views/recipient")
    Ld.d_2<RecipientViewResponse> getRecipientView(@i_2("Authorization") String auth, @s_2("account_id") String id, @s_2("envelope_id") String envelopeId,
                                                   @Nd.a_2 C_2 request);

    @Nd.h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}")
    Ld.d_2<E_2> downloadDocument(
            @i_2("Authorization") String auth,
            @i_2("Accept") String mediaType,
            @s_2("account_id") String id,
            @s_2("envelope_id") String envelopeId,
            @s_2("document_id") String documentId,
            @Nd.x_2 Rc.d_2 mimeType
    );

    /**
     * Deletes the whole envelope, unlike deleteRecipients, which removes only the recipients given
     * in its body.
     */
    @Nd.b_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    Ld.d_2<ZoomBaseResponse> deleteEnvelope(@i_2("Authorization") String auth, @Nd.s_2("account_id") String id, @s_2("envelope_id") String envelopeId);

    @Nd.f_2("integration/docusign/accounts/{account_id}/templates/{template_id}")
    Ld.d_2<TemplateResponse> getTemplate(@i_2("Authorization") String auth, @s_2("account_id") String id, @Nd.s_2("template_id") String templateId);

    @Nd.f_2("integration/docusign/accounts")
    Ld.d_2<AccountListResponse> getAccounts(@i_2("Authorization") String auth);

    /**
     * Same path as deleteEnvelope, plus a request body describing the update.
     */
    @p_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    Ld.d_2<ZoomBaseResponse> updateEnvelope(@i_2("Authorization") String auth, @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId, @Nd.a_2 C_2 request);

    /**
     * Template downloads mirror the envelope ones, with template_id in place of envelope_id.
     */
    @Nd.h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}")
    Ld.d_2<E_2> downloadTemplateDocument(
            @i_2("Authorization") String auth,
            @i_2("Accept") String mediaType,
            @s_2("account_id") String id,
            @s_2("template_id") String templateId,
            @s_2("document_id") String documentId
    );

    @Nd.h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}/pages/{page_number}")
    Ld.d_2<E_2> downloadTemplatePage(
            @i_2("Authorization") String auth,
            @i_2("Accept") String mediaType,
            @s_2("account_id") String id,
            @s_2("template_id") String templateId,
            @s_2("document_id") String documentId,
            @s_2("page_number") int pageNumber
    );
}
