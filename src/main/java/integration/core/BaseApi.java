package integration.core;

/**
 * Marker of the integration REST interfaces (Retrofit services built against the integration server).
 */
public interface BaseApi {
}
