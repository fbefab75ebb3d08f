/*
 * Holds an envelope's document list as parsed; a reply without data leaves the list null.
 */
package integration.model;

import java.util.List;

/**
 * The documents of an envelope: {"data": [{"document_id", "name"}...]}.
 */
public class ViewResponse extends ZoomBaseResponse {
    public List<Document> data;

    public List<Document> getData() {
        return data;
    }

    /**
     * Returns the same list object as getData, so a change made through one shows through the
     * other.
     */
    public List<Document> getDocuments() {
        return data;
    }

    public static class Document {
        public String document_id;
        public String name;

        public String getDocumentId() {
            return document_id;
        }

        public String getName() {
            return name;
        }
    }
}
