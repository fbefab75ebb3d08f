/*
 * Declares two Retrofit calls for the integration framework: one fetches a connection by its auth
 * id, and one invokes an app's action function with a caller-built body. Each sends the given
 * Authorization header value.
 */
package integration.api;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

import integration.core.BaseApi;
import integration.model.IntegrationEvents;
import integration.model.ZoomBaseResponse;

/**
 * Framework API interface
 */
public interface FrameworkApi extends BaseApi {
    @GET("integration/framework/v1/connections/{auth_id}")
    Call<ZoomBaseResponse> getConnection(@Header("Authorization") String auth, @Path("auth_id") String id);

    @POST("integration/framework/v1/apps/{app_id}/functions/action/invocations")
    Call<IntegrationEvents> invokeAction(@Header("Authorization") String auth, @Path("app_id") String id, @Body RequestBody request);

}
