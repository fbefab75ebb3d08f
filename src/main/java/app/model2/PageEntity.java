/*
 * Represents a session item inside a binder, which is a comment when its type is 1 and a file
 * otherwise. It builds references to its first page and its roster lazily. The name falls back to
 * the first page's name. getRoster sends the roster request that matches the type, and the reply
 * updates the cached roster.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.meetsdk.Roster;
import com.belrazo.meetsdk.SessionItem;

import java.util.Objects;
import java.util.UUID;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import app.client.SdkClient;

public class PageEntity extends BaseObject implements SessionItem {
    /**
     * Rebuilt by getFirstPage only when the first_page id changes.
     */
    private BinderPage firstPage;
    private int type;
    /**
     * Only ever assigned a SessionRoster, which the cast in the reply handlers relies on.
     */
    private Roster roster;

    public PageEntity(SdkClient client, String objectId, String id, int type) {
        super(client, objectId, id);
        this.type = type;
    }

    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    /**
     * An empty own name falls back to the first page's name; with no first page the value is
     * returned as read.
     */
    public String getName() {
        String n = super.getString("name");
        if (TextUtils.isEmpty(n)) {
            BinderPage page = getFirstPage();
            if (page != null) {
                n = page.getName();
            }
        }
        return n;
    }

    /**
     * Keeps the same BinderPage while the id is unchanged, replaces it for a new id, and clears it
     * when first_page is empty.
     */
    public BinderPage getFirstPage() {
        String p = super.getString("first_page");
        if (!TextUtils.isEmpty(p)) {
            if (firstPage == null || !Objects.equals(p, firstPage.getId())) {
                firstPage = new BinderPage();
                firstPage.setId(p);
                firstPage.setObjectId(this.objectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public String getText() {
        // With no client attached, returns an empty string without reading the text property.
        if (client == null) {
            return "";
        }
        return this.getString("text");
    }

    public Roster getRoster() {
        // Type 1 asks for the comment roster by comment_id, and any other type for the file roster
        // by file_id; the method returns the roster field as it stands when it exits.
        if (type == 1) {
            Request request = new Request("GET_COMMENT_ROSTER");
            String uuid = UUID.randomUUID().toString();
            request.setRequestId(uuid);
            request.setBinderId(this.objectId);
            request.addParam("comment_id", this.id);
            client.sendRequest(request, new SdkClient.ErrorCallback() {
                @Override
                public void onResponse(Response response, String text) {
                    if (response.isSuccess()) {
                        ResponseData data = response.getData();
                        String id = data.getString("roster_id");
                        // A new SessionRoster is made only when the roster id changes, so repeated
                        // replies with the same id keep the same instance.
                        if (roster == null || !Objects.equals(((SessionRoster) roster).getId(), id)) {
                            roster = new SessionRoster(client, objectId, id);
                        }
                    } else {
                        // A failed reply clears the roster.
                        roster = null;
                    }
                }
            });
        } else {
            Request request = new Request("GET_FILE_ROSTER");
            String uuid = UUID.randomUUID().toString();
            request.setRequestId(uuid);
            request.setBinderId(this.objectId);
            request.addParam("file_id", this.id);
            client.sendRequest(request, new SdkClient.ErrorCallback() {
                @Override
                public void onResponse(Response response, String text) {
                    if (response.isSuccess()) {
                        ResponseData data = response.getData();
                        String id = data.getString("roster_id");
                        if (roster == null || !Objects.equals(((SessionRoster) roster).getId(), id)) {
                            roster = new SessionRoster(client, objectId, id);
                        }
                    } else {
                        roster = null;
                    }
                }
            });
        }
        return roster;
    }

    public int getType() {
        return type;
    }
}
