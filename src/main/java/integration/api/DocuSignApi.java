/*
 * Declares the DocuSign integration endpoints as Retrofit calls: account and template lookup,
 * envelope creation, update and deletion, recipient management, recipient views, and document or
 * page downloads. Every method takes the caller's Authorization header value and returns an
 * unexecuted Call that the caller must enqueue or execute. Request bodies are passed as ready-made
 * RequestBody objects, so no converter touches them. Responses go through whatever converters the
 * Retrofit instance has. Paths without a leading slash resolve relative to the base URL.
 */
package integration.api;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Tag;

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
    @POST("integration/docusign/events/start")
    Call<ZoomBaseResponse> startEvent(@Header("Authorization") String auth, @Body RequestBody request);

    /**
     * Retrofit leaves out a query parameter whose value is null, so category and search_text can
     * be omitted. start_position and count are ints, so they are always sent, and the endIndex
     * argument goes out as count.
     */
    @GET("integration/docusign/accounts/{account_id}/templates")
    Call<TemplateListResponse> listTemplates(@Header("Authorization") String auth, @Path("account_id") String id, @Query("category") String category, @Query("search_text") String text, @Query("start_position") int start, @Query("count") int endIndex);

    @POST("integration/docusign/accounts/{account_id}/envelopes")
    Call<EnvelopeResult> createEnvelope(@Header("Authorization") String auth, @Path("account_id") String id, @Body RequestBody request);

    @GET("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Call<EnvelopeModels> getRecipients(@Header("Authorization") String auth, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId);

    @PUT("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Call<ZoomBaseResponse> updateRecipients(@Header("Authorization") String auth, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId, @Body RequestBody request);

    @HTTP(hasBody = true, method = "DELETE", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Call<ZoomBaseResponse> deleteRecipients(@Header("Authorization") String auth, @Path("account_id") String id, @Path("envelope_id") String envelopeId, @Body RequestBody request);

    /**
     * DOWNLOAD is a custom HTTP method string that Retrofit sends as given, and the Accept header
     * is set per call from mediaType. The ResponseBody holds the raw bytes unparsed, and the
     * caller must read and close it.
     */
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}/pages/{page_number}")
    Call<ResponseBody> downloadPage(
            @Header("Authorization") String auth,
            @Header("Accept") String mediaType,
            @Path("account_id") String id,
            @Path("envelope_id") String envelopeId,
            @Path("document_id") String documentId,
            @Path("page_number") int pageNumber
    );

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segments of the base URL, unlike the other endpoints here.
     */
    @GET("/integration/docusign/accounts/{account_id}/auth")
    Call<ZoomBaseResponse> getAuth(@Header("Authorization") String auth, @Path("account_id") String id);

    @GET("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents")
    Call<ViewResponse> listDocuments(@Header("Authorization") String auth, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId);

    @POST("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/views/recipient")
    Call<RecipientViewResponse> getRecipientView(@Header("Authorization") String auth, @Path("account_id") String id, @Path("envelope_id") String envelopeId,
                                                   @Body RequestBody request);

    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}")
    Call<ResponseBody> downloadDocument(
            @Header("Authorization") String auth,
            @Header("Accept") String mediaType,
            @Path("account_id") String id,
            @Path("envelope_id") String envelopeId,
            @Path("document_id") String documentId,
            @Tag MediaType mimeType
    );

    @DELETE("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    Call<ZoomBaseResponse> deleteEnvelope(@Header("Authorization") String auth, @Path("account_id") String id, @Path("envelope_id") String envelopeId);

    @GET("integration/docusign/accounts/{account_id}/templates/{template_id}")
    Call<TemplateResponse> getTemplate(@Header("Authorization") String auth, @Path("account_id") String id, @Path("template_id") String templateId);

    @GET("integration/docusign/accounts")
    Call<AccountListResponse> getAccounts(@Header("Authorization") String auth);

    @PUT("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    Call<ZoomBaseResponse> updateEnvelope(@Header("Authorization") String auth, @Path("account_id") String accountId, @Path("envelope_id") String envelopeId, @Body RequestBody request);

    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}")
    Call<ResponseBody> downloadTemplateDocument(
            @Header("Authorization") String auth,
            @Header("Accept") String mediaType,
            @Path("account_id") String id,
            @Path("template_id") String templateId,
            @Path("document_id") String documentId
    );

    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}/pages/{page_number}")
    Call<ResponseBody> downloadTemplatePage(
            @Header("Authorization") String auth,
            @Header("Accept") String mediaType,
            @Path("account_id") String id,
            @Path("template_id") String templateId,
            @Path("document_id") String documentId,
            @Path("page_number") int pageNumber
    );
}
