package integration.api;

import Nd.i_2;
import Nd.o_2;
import Nd.s_2;

import Rc.C_2;

import integration.core.BaseApi;
import integration.model.IntegrationEvents;
import integration.model.ZoomBaseResponse;

/**
 * Framework API interface
 */
public interface FrameworkApi extends BaseApi {
    @Nd.f_2("integration/framework/v1/connections/{auth_id}")
    Ld.d_2<ZoomBaseResponse> getConnection(@i_2("Authorization") String auth, @s_2("auth_id") String id);

    /**
     * Invokes an action function of the app named by app_id; the reply is read as
     * IntegrationEvents.
     */
    @o_2("integration/framework/v1/apps/{app_id}/functions/action/invocations")
    Ld.d_2<IntegrationEvents> invokeAction(@i_2("Authorization") String auth, @s_2("app_id") String id, @Nd.a_2 C_2 request);

}
