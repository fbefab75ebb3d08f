package integration.model;

/**
 * The reply to a meeting created through the integration server.
 */
public class ZoomMeetingResponse extends ZoomBaseResponse {
}
