/*
 * Declares the Jumio integration calls as Retrofit methods: one GET for inputs and two POSTs that
 * invoke the action and transaction APIs with a caller-built RequestBody. Each takes the
 * Authorization header value and returns an unexecuted Call.
 */
package integration.api;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import integration.core.BaseApi;
import integration.model.JumioActionResponse;
import integration.model.JumioInputs;
import integration.model.JumioTransactionResponse;

/**
 * Jumio API interface
 */
public interface JumioApi extends BaseApi {
    @GET("integration/apps/jumio/inputs")
    Call<JumioInputs> getInputs(@Header("Authorization") String auth);

    @POST("integration/apps/jumio/apis/action/invoke")
    Call<JumioActionResponse> invokeActionApi(@Header("Authorization") String auth, @Body RequestBody request);

    @POST("integration/apps/jumio/apis/transaction/invoke")
    Call<JumioTransactionResponse> invokeTransactionApi(@Header("Authorization") String auth, @Body RequestBody request);
}
