package integration.model;

/**
 * The signing page of one recipient: {"data": {"url"}}.
 */
public class RecipientViewResponse extends ZoomBaseResponse {
    public Data data;

    public String getUrl() {
        return data != null ? data.url : null;
    }

    public static class Data {
        public String url;
    }
}
