/*
 * Holds the parsed recipients reply and the Signer records also used to send a new envelope. The
 * getters return the stored fields unchanged, so an absent data or signers list reads as null.
 */
package integration.model;

import java.util.List;

/**
 * The recipients of an envelope: {"data": {"signers": [...]}}; Signer is also what a new envelope is sent with.
 */
public class EnvelopeModels extends ZoomBaseResponse {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public List<Signer> signers;

        public List<Signer> getSigners() {
            return signers;
        }
    }

    public static class Signer {
        public String recipient_id;
        public String role_name;
        public String email;
        public String name;
        public String client_user_id;
        public String display_name;

        /**
         * Copies each argument unchanged into the snake_case field of the same meaning; none is
         * checked, so a null stays null.
         */
        public Signer(String recipientId, String roleName, String email, String name, String clientUserId, String displayName) {
            this.recipient_id = recipientId;
            this.role_name = roleName;
            this.email = email;
            this.name = name;
            this.client_user_id = clientUserId;
            this.display_name = displayName;
        }
    }
}
