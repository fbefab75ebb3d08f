package zoomapi;

import integration.model.ZoomBaseResponse;

/**
 * The integration server's answer for a connected outside account: its token (null when no
 * account of that service is connected).
 */
public class AccessTokenResponse extends ZoomBaseResponse {
    public Token data;

    /** An outside account connected through the integration server. */
    public static class Token {
        /** This user's own access token, sent with each integration call. */
        public String accessToken;
        /** The id of the connected account's authorization. */
        public String authId;
        public String accountName;

        public String getAccessToken() {
            return accessToken;
        }

        public String getAuthId() {
            return authId;
        }

        public String getAccountName() {
            return accountName;
        }
    }
}
