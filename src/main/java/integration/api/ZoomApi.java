/*
 * Declares the Zoom integration endpoints as Retrofit calls: creating, updating and deleting
 * meetings, reading the connected user's info and settings, and disconnecting. Each method sends
 * the given Authorization header value and returns an unexecuted Call. Meeting ids go into the
 * path, and create and update send caller-built RequestBody objects unchanged.
 */
package integration.api;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import integration.core.BaseApi;
import integration.model.ZoomBaseResponse;
import integration.model.ZoomMeetingResponse;
import integration.model.ZoomUserInfo;
import zoomapi.ZoomSettingsResponse;

/**
 * Zoom API interface
 */
public interface ZoomApi extends BaseApi {

    /**
     * Deletes by path id with no body; the reply is the shared base response type.
     */
    @DELETE("integration/zoom/meetings/{meeting_id}")
    Call<ZoomBaseResponse> deleteMeetingById(@Header("Authorization") String auth, @Path("meeting_id") String meetingId);

    @POST("integration/zoom/meetings")
    Call<ZoomMeetingResponse> createZoomMeeting(@Header("Authorization") String auth, @Body RequestBody params);

    @PUT("integration/zoom/meetings/{meeting_id}")
    Call<ZoomBaseResponse> updateMeeting(@Header("Authorization") String auth,
                                           @Path("meeting_id") String meetingId,
                                           @Body RequestBody request);

    @GET("integration/zoom/me")
    Call<ZoomUserInfo> getMe(@Header("Authorization") String auth);

    @GET("integration/zoom/me/settings")
    Call<ZoomSettingsResponse> getSettings(@Header("Authorization") String auth);

    /** Disconnects the meeting account from this user (revokes its authorization). */
    @DELETE("integration/zoom/auth")
    Call<ZoomBaseResponse> disconnect(@Header("Authorization") String auth);
}
