package integration.api;

import Nd.i_2;
import Nd.s_2;

import Rc.C_2;

import integration.core.BaseApi;
import integration.model.ZoomBaseResponse;
import integration.model.ZoomMeetingResponse;
import integration.model.ZoomUserInfo;

/**
 * Zoom API interface
 */
public interface ZoomApi extends BaseApi {

    /**
     * Unlike deleteMeeting in the meeting-request API, this takes the meeting id in the path and
     * sends no body.
     */
    @Nd.b_2("integration/zoom/meetings/{meeting_id}")
    Ld.d_2<ZoomBaseResponse> deleteMeetingById(@i_2("Authorization") String auth, @s_2("meeting_id") String meetingId);

    @Nd.o_2("integration/zoom/meetings")
    Ld.d_2<ZoomMeetingResponse> createZoomMeeting(@i_2("Authorization") String auth, @Nd.a_2 C_2 params);

    /**
     * Same path as deleteMeetingById, plus a request body.
     */
    @Nd.p_2("integration/zoom/meetings/{meeting_id}")
    Ld.d_2<ZoomBaseResponse> updateMeeting(@i_2("Authorization") String auth,
                                           @s_2("meeting_id") String meetingId,
                                           @Nd.a_2 C_2 request);

    @Nd.f_2("integration/zoom/me")
    Ld.d_2<ZoomUserInfo> getMe(@i_2("Authorization") String auth);
}
