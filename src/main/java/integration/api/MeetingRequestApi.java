/*
 * Declares Retrofit calls to query timeslots and to create or delete meetings, each sending a
 * caller-built RequestBody with the given Authorization header value.
 */
package integration.api;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;

import integration.core.BaseApi;
import integration.model.MeetingResponse;
import integration.model.TimeslotsResponse;

/**
 * Meeting Request API interface
 */

public interface MeetingRequestApi extends BaseApi {
    @POST("integration/meeting-request/query-timeslots")
    Call<TimeslotsResponse> queryTimeslots(@Header("Authorization") String auth, @Body RequestBody params);

    @POST("integration/meeting-request/meetings")
    Call<MeetingResponse> createMeeting(@Header("Authorization") String auth, @Body RequestBody params);

    @HTTP(hasBody = true, method = "DELETE", path = "integration/meeting-request/meetings")
    Call<MeetingResponse> deleteMeeting(@Header("Authorization") String auth, @Body RequestBody params);
}
