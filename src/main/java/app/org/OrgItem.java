package app.org;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One portal (org) an account belongs to, as the portal list page shows it.
 */
public class OrgItem implements Parcelable {
    private final String orgId;
    private final String name;
    private final String domain;

    public OrgItem(String orgId, String name, String domain) {
        this.orgId = orgId;
        this.name = name;
        this.domain = domain;
    }

    protected OrgItem(Parcel in) {
        orgId = in.readString();
        name = in.readString();
        domain = in.readString();
    }

    public String getOrgId() {
        return orgId;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orgId);
        dest.writeString(name);
        dest.writeString(domain);
    }

    public static final Creator<OrgItem> CREATOR = new Creator<OrgItem>() {
        @Override
        public OrgItem createFromParcel(Parcel in) {
            return new OrgItem(in);
        }

        @Override
        public OrgItem[] newArray(int size) {
            return new OrgItem[size];
        }
    };
}
