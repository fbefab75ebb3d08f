package integration.model;

import com.google.gson.JsonElement;

/**
 * A reply of the integration server whose "data" the callers read as JSON.
 */
public class AccountListResponse extends ZoomBaseResponse {
    public JsonElement data;

    public JsonElement getData() {
        return data;
    }
}
