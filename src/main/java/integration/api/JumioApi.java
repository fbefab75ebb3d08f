package integration.api;

import Nd.i_2;

import Rc.C_2;

import integration.core.BaseApi;
import integration.model.JumioActionResponse;
import integration.model.JumioInputs;
import integration.model.JumioTransactionResponse;

/**
 * Jumio API interface
 */
public interface JumioApi extends BaseApi {
    @Nd.f_2("integration/apps/jumio/inputs")
    Ld.d_2<JumioInputs> getInputs(@Nd.i_2("Authorization") String auth);

    /**
     * Action and transaction calls use separate invoke paths and separate response types, so they
     * are not interchangeable.
     */
    @Nd.o_2("integration/apps/jumio/apis/action/invoke")
    Ld.d_2<JumioActionResponse> invokeActionApi(@i_2("Authorization") String auth, @Nd.a_2 C_2 request);

    @Nd.o_2("integration/apps/jumio/apis/transaction/invoke")
    Ld.d_2<JumioTransactionResponse> invokeTransactionApi(@i_2("Authorization") String auth, @Nd.a_2 C_2 request);
}
