/*
 * Holds the created envelope's reply as parsed; the getters return the fields unchanged, so
 * callers must check data for null.
 */
package integration.model;

import java.util.Map;

/**
 * A created envelope: {"data": {"envelope_id", "recipient_ids": {step sequence: recipient id}}}.
 */
public class EnvelopeResult extends ZoomBaseResponse {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public String envelope_id;
        /**
         * Keys are step sequences held as strings, not numbers.
         */
        public Map<String, String> recipient_ids;

        public String getEnvelopeId() {
            return envelope_id;
        }

        public Map<String, String> getRecipientIds() {
            return recipient_ids;
        }
    }
}
