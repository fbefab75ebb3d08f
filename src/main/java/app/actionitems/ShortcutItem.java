/*
 * Holds one shortcut entry parsed from JSON by Gson through the SerializedName keys. Board, group,
 * reference, timestamp and board-name fields are set in code, and all of it is carried across
 * Parcels. The static helpers classify an item by the prefix of its image path, isSameTarget
 * matches two items by board and group id, and copyFrom overwrites every field from another item.
 * writeToParcel and the Parcel constructor must keep the same field order. The nested EventMeta
 * and KeyValue types parcel their own two strings the same way.
 */
package app.actionitems;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ShortcutItem implements Parcelable {

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("image")
    private String image;

    @SerializedName("id")
    private String id;

    @SerializedName("items")
    private List<KeyValue> items;

    @SerializedName("meta-data")
    private EventMeta metaData;

    /**
     * This field and the next four carry no SerializedName; setters and copyFrom fill them.
     */
    private String boardId;

    private String groupId;

    private String referenceId;

    private String referenceType;

    /**
     * Stays 0 until setTimestamp or copyFrom sets it; it is parceled as a long.
     */
    private long timestamp = 0;

    @SerializedName("subtitle")
    private String subtitle;

    /** The name of the board whose feed carried this item (GeneralFeedsUtil). */
    private String boardName;

    public ShortcutItem() {
    }

    /**
     * A null item or empty image gives false; "/board/x" gives true and "/group/x" false.
     * isGroupItem applies the same test with "/group".
     */
    public static boolean isBoardItem(ShortcutItem item) {
        if (item == null) return false;
        String img = item.getImage();
        if (!TextUtils.isEmpty(img)) {
            return img.startsWith("/board");
        }
        return false;
    }

    public static boolean isGroupItem(ShortcutItem item) {
        if (item == null) return false;
        String img = item.getImage();
        if (!TextUtils.isEmpty(img)) {
            return img.startsWith("/group");
        }
        return false;
    }

    public boolean isSameTarget(ShortcutItem item) {
        // Only the argument's ids are checked for emptiness, and the argument must not be null.
        // Example: two items that both have board b1 and group g1 match. An argument with an empty
        // group never matches, even against itself.
        if (TextUtils.isEmpty(item.getBoardId()) || TextUtils.isEmpty(item.getGroupId())) {
            return false;
        } else {
            return TextUtils.equals(getBoardId(), item.getBoardId())
                    && TextUtils.equals(getGroupId(), item.getGroupId());
        }
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setReferenceType(String referenceType) {
        this.referenceType = referenceType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * A shallow copy: the items list and the metaData object end up shared with newItem.
     */
    public void copyFrom(ShortcutItem newItem) {
        this.name = newItem.name;
        this.description = newItem.description;
        this.image = newItem.image;
        this.id = newItem.id;
        this.items = newItem.items;
        this.metaData = newItem.metaData;
        this.boardId = newItem.boardId;
        this.groupId = newItem.groupId;
        this.timestamp = newItem.timestamp;
        this.referenceId = newItem.referenceId;
        this.referenceType = newItem.referenceType;
        this.subtitle = newItem.subtitle;
        this.boardName = newItem.boardName;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getBoardId() {
        return boardId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getReferenceType() {
        return referenceType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getImage() {
        return image;
    }

    public List<KeyValue> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // This order must match the Parcel constructor field for field. A field added to one must
        // be added at the same place in the other.
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.image);
        dest.writeString(this.id);
        // Paired with readArrayList, which rebuilds the elements with KeyValue's class loader.
        dest.writeList(this.items);
        dest.writeParcelable(this.metaData, flags);
        dest.writeString(this.boardId);
        dest.writeString(this.groupId);
        dest.writeLong(this.timestamp);
        dest.writeString(this.referenceId);
        dest.writeString(this.referenceType);
        dest.writeString(this.subtitle);
        dest.writeString(this.boardName);
    }

    public String getBoardName() {
        return boardName;
    }

    public void setBoardName(String boardName) {
        this.boardName = boardName;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ShortcutItem(android.os.Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.image = in.readString();
        this.id = in.readString();
        this.items = in.readArrayList(KeyValue.class.getClassLoader());
        this.metaData = in.readParcelable(EventMeta.class.getClassLoader());
        this.boardId = in.readString();
        this.groupId = in.readString();
        this.timestamp = in.readLong();
        this.referenceId = in.readString();
        this.referenceType = in.readString();
        this.subtitle = in.readString();
        this.boardName = in.readString();
    }

    /**
     * Parcelable requires this public static CREATOR to rebuild items from a Parcel.
     */
    public static final Parcelable.Creator<ShortcutItem> CREATOR = new Parcelable.Creator<ShortcutItem>() {
        @Override
        public ShortcutItem createFromParcel(android.os.Parcel source) {
            return new ShortcutItem(source);
        }

        @Override
        public ShortcutItem[] newArray(int size) {
            return new ShortcutItem[size];
        }
    };

    /**
     * Event details under "meta-data": event_id and starttime, both kept as strings.
     */
    public static class EventMeta implements Parcelable {
        @SerializedName("event_id")
        private String eventId;

        @SerializedName("starttime")
        private String startTime;

        /**
         * Reads eventId then startTime, the order writeToParcel writes them.
         */
        protected EventMeta(Parcel in) {
            eventId = in.readString();
            startTime = in.readString();
        }

        public static final Creator<EventMeta> CREATOR = new Creator<EventMeta>() {
            @Override
            public EventMeta createFromParcel(Parcel in) {
                return new EventMeta(in);
            }

            @Override
            public EventMeta[] newArray(int size) {
                return new EventMeta[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(eventId);
            dest.writeString(startTime);
        }
    }

    /**
     * One key_name/key_value pair from the "items" array; outside code can read it only through
     * the getters.
     */
    public static class KeyValue implements Parcelable {
        @SerializedName("key_name")
        private String key;

        @SerializedName("key_value")
        private String value;

        /**
         * Same order as writeToParcel: key, then value.
         */
        protected KeyValue(Parcel in) {
            key = in.readString();
            value = in.readString();
        }

        public static final Creator<KeyValue> CREATOR = new Creator<KeyValue>() {
            @Override
            public KeyValue createFromParcel(Parcel in) {
                return new KeyValue(in);
            }

            @Override
            public KeyValue[] newArray(int size) {
                return new KeyValue[size];
            }
        };

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeString(value);
        }
    }
}
