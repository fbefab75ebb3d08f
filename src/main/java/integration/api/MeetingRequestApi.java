package integration.api;

import Nd.i_2;

import Rc.C_2;

import integration.core.BaseApi;
import integration.model.MeetingResponse;
import integration.model.TimeslotsResponse;

/**
 * Meeting Request API interface
 */

public interface MeetingRequestApi extends BaseApi {
    @Nd.o_2("integration/meeting-request/query-timeslots")
    Ld.d_2<TimeslotsResponse> queryTimeslots(@i_2("Authorization") String auth, @Nd.a_2 C_2 params);

    @Nd.o_2("integration/meeting-request/meetings")
    Ld.d_2<MeetingResponse> createMeeting(@i_2("Authorization") String auth, @Nd.a_2 C_2 params);

    /**
     * DELETE with hasBody set: the path has no id, so the meeting to delete is named in the
     * request body.
     */
    @Nd.h_2(hasBody = true, method = "DELETE", path = "integration/meeting-request/meetings")
    Ld.d_2<MeetingResponse> deleteMeeting(@i_2("Authorization") String auth, @Nd.a_2 C_2 params);
}
