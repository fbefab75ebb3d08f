/*
 * Declares no endpoints of its own; it only extends BaseApi.
 */
package integration.api;

import integration.core.BaseApi;

public interface IntegrationApi extends BaseApi {
}
