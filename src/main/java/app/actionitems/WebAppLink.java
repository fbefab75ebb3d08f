/*
 * Models a web app link that Gson fills from JSON and that can travel in a Parcel. The annotated
 * fields take their JSON keys from @SerializedName, while unannotated, non-transient fields map by
 * their Java names. copyFrom overlays a subset of fields from another link, and isSameItem
 * compares two links by source and binder id. writeToParcel and the Parcel constructor move the
 * same fields in one fixed order, which both must keep identical.
 */
package app.actionitems;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class WebAppLink implements Parcelable {

    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("url")
    private String url;
    @SerializedName("icon")
    private String icon;
    @SerializedName("identity")
    private String identity;
    /**
     * Transient, so Gson neither reads nor writes it, and it is not written to the Parcel; it
     * exists only on this instance.
     */
    private transient int type;
    @SerializedName("client_uuid")
    private String clientUuid;
    @SerializedName("iframe_code")
    private String iframeCode;
    @SerializedName("order_number")
    private int orderNumber;
    @SerializedName("show_screenshot")
    private int showScreenshot;
    @SerializedName("tiled_icon")
    private String tiledIcon;
    @SerializedName("platform")
    private List<String> platform;
    /**
     * The initializer is kept when the JSON lacks this key, since Gson can use the no-argument
     * constructor.
     */
    @SerializedName("display_options")
    private int displayOptions = 0x00ff;
    private String groupId;
    private String sourceId;
    private String binderId;
    @SerializedName("object_id")
    private String objectId;
    /**
     * Stays 0 unless setTimestamp or copyFrom sets it; it has no annotation, so it maps by its
     * field name.
     */
    private long timestamp = 0;

    @SerializedName("is_from_overview")
    private String fromOverview;
    @SerializedName("open_in_native_browser")
    private boolean openInNativeBrowser;

    @SerializedName("http_method")
    private String httpMethod;
    @SerializedName("post_data")
    private String postData;
    @SerializedName("roles")
    private List<Integer> roles;

    /**
     * Present so Gson and callers can build an instance with the field initializers applied.
     */
    public WebAppLink() {
    }

    public String getObjectId() {
        return objectId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getPlatform() {
        return platform;
    }

    public String getPostData() {
        return postData;
    }

    public List<Integer> getRoles() {
        return roles;
    }

    public String getTiledIcon() {
        return tiledIcon;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Copies 10 fields only; clientUuid, iframeCode, orderNumber, showScreenshot, platform,
     * displayOptions, sourceId, binderId, fromOverview, openInNativeBrowser, httpMethod, postData
     * and type keep their current values. The roles list reference is assigned, so both objects
     * then point at the same list.
     */
    public void copyFrom(WebAppLink other) {
        this.name = other.name;
        this.description = other.description;
        this.url = other.url;
        this.icon = other.icon;
        this.identity = other.identity;
        this.tiledIcon = other.tiledIcon;
        this.groupId = other.groupId;
        this.timestamp = other.timestamp;
        this.objectId = other.objectId;
        this.roles = other.roles;
    }

    public String getSourceId() {
        return sourceId;
    }

    public boolean isOpenInNativeBrowser() {
        return openInNativeBrowser;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The other link must have a non-empty sourceId and binderId, so two links that both lack them
     * are never the same item. For example, links with sourceId "a", binderId "b" on both sides
     * match, while an empty binderId on the other side returns false.
     */
    public boolean isSameItem(WebAppLink other) {
        return !TextUtils.isEmpty(other.getSourceId()) && !TextUtils.isEmpty(other.getBinderId()) &&
                TextUtils.equals(getSourceId(), other.getSourceId()) &&
                TextUtils.equals(getBinderId(), other.getBinderId());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public int getDisplayOptions() {
        return displayOptions;
    }

    public String getBinderId() {
        return binderId;
    }

    public int getShowScreenshot() {
        return showScreenshot;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getIcon() {
        return icon;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public String getIdentity() {
        return identity;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setGroupId(String do_id) {
        this.groupId = do_id;
    }

    public String getIframeCode() {
        return iframeCode;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly; type
        // is not written and reverts to 0 after unparceling.
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(icon);
        dest.writeString(identity);
        dest.writeString(clientUuid);
        dest.writeString(iframeCode);
        dest.writeInt(orderNumber);
        dest.writeInt(showScreenshot);
        dest.writeString(tiledIcon);
        dest.writeStringList(platform);
        dest.writeInt(displayOptions);
        dest.writeString(groupId);
        dest.writeString(sourceId);
        dest.writeString(binderId);
        dest.writeLong(timestamp);
        dest.writeString(objectId);
        dest.writeString(fromOverview);
        // Parcel has no boolean field write here, so the flag travels as 1 or 0.
        dest.writeInt(openInNativeBrowser ? 1 : 0);
        dest.writeString(httpMethod);
        dest.writeString(postData);
        dest.writeList(roles);
    }

    /**
     * Android's Parcelable mechanism finds this static CREATOR to rebuild instances and arrays.
     */
    public static final Creator<WebAppLink> CREATOR = new Creator<WebAppLink>() {
        @Override
        public WebAppLink createFromParcel(Parcel in) {
            return new WebAppLink(in);
        }

        @Override
        public WebAppLink[] newArray(int size) {
            return new WebAppLink[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setShowScreenshot(int showScreenshot) {
        this.showScreenshot = showScreenshot;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The page's title: its name. */
    public void setTitle(String title) {
        this.name = title;
    }

    /** The integration app the page belongs to: the link's source. */
    public void setAppId(String appId) {
        this.sourceId = appId;
    }

    /** The kind of link (1: an integration app's page); kept on this object only (not parceled). */
    public void setType(int type) {
        this.type = type;
    }

    public WebAppLink(Parcel in) {
        name = in.readString();
        description = in.readString();
        url = in.readString();
        icon = in.readString();
        identity = in.readString();
        clientUuid = in.readString();
        iframeCode = in.readString();
        orderNumber = in.readInt();
        showScreenshot = in.readInt();
        tiledIcon = in.readString();
        // readStringList fills an existing list, so one is created first; the capacity of 3 is
        // only a sizing hint.
        platform = new ArrayList<String>(3);
        in.readStringList(platform);
        displayOptions = in.readInt();
        groupId = in.readString();
        sourceId = in.readString();
        binderId = in.readString();
        timestamp = in.readLong();
        objectId = in.readString();
        fromOverview = in.readString();
        // Only the value 1 restores true, mirroring writeToParcel.
        openInNativeBrowser = in.readInt() == 1;
        httpMethod = in.readString();
        postData = in.readString();
        // Reads roles back with the class loader of Integer, matching the writeList call that ends
        // writeToParcel.
        roles = in.readArrayList(Integer.class.getClassLoader());
    }
}
