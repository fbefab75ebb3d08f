package integration.model;

/**
 * The connected meeting account's user, as the integration server answers it.
 */
public class ZoomUserInfo extends ZoomBaseResponse {
}
