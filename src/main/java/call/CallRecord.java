/*
 * Wraps one call log and derives display data from it on demand. The remote address, log id and
 * contact info are read or looked up on first use and then cached in fields. resolvePeer finds the
 * peer through the peer manager, by remote address or else by phone, and fills the contact from
 * that peer; the name, avatar and display-name lookups all go through it. Equality and hashing
 * rest only on the wrapped log, and parceling carries just the log's id and display name.
 */
package call;

import app.core.UserModel;
import app.model2.CallLog;
import app.model2.User;
import app.util2.ContactResolver;
import app.util3.StringUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.interactor.Callback2;

import peer.Peer;

import app.peers.PeerManager;

public class CallRecord implements Parcelable {

    private User contact;
    private Peer peer;
    /**
     * When true, resolvePeer skips both the peer lookup and the contact fill.
     */
    private boolean peerResolved;
    private CallLog callLog;
    /**
     * Cached result of looking up the log id; getPhone, getDisplayName and toString each fill it
     * on first need and reuse it afterwards.
     */
    private ContactResolver.ContactInfo contactInfo;
    private String logId;
    private String remoteAddress;
    private long duration;

    public CallRecord(CallLog log) {
        callLog = log;
    }

    /**
     * Used by toString; fills the contact-info cache if it is empty and returns the cached name.
     */
    private String resolveContactInfo() {
        if (contactInfo == null) {
            contactInfo = ContactResolver.lookup(getLogId());
        }
        return contactInfo.getName();
    }

    /**
     * Returns the contact that resolvePeer sets as a side effect, so the peer manager is queried
     * at most through that one path.
     */
    private User resolveContact() {
        resolvePeer();
        return contact;
    }

    public long getDuration() {
        if (duration == 0) {
            duration = callLog.getStartTime();
        }
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }



    public CallState getState() {
        return CallState.fromCode(callLog.getStatus());
    }

    public boolean isUc() {
        // Compares the log type with 10, the same number CallChannel maps to UC.
        return callLog.getType() == 10;
    }

    public void fetchPeerName(Callback2<String> callback) {
        resolvePeer();
        if (peer != null) {
            peer.fetchName(callback);
        } else if (callback != null) {
            // Error code -3000 reports that no peer was resolved; with a null callback the result
            // is simply dropped.
            callback.onError(-3000, "No peer user");
        }
    }

    CallLog getCallLog() {
        return callLog;
    }

    public long getStartTime() {
        return callLog.getStartTime();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CallRecord that = (CallRecord) o;

        // Two records are equal exactly when their logs are equal, so the cached lookups play no
        // part.
        return callLog.equals(that.callLog);
    }

    @Override
    public int hashCode() {
        // Hashes only the log to stay consistent with equals.
        return callLog.hashCode();
    }

    public String getSessionId() {
        return callLog.getSessionKey();
    }

    public Peer resolvePeer() {
        // A non-empty remote address selects the SIP lookup; otherwise the phone is used, which
        // may first look up contact info by log id.
        if (peer == null && !peerResolved) {
            String remoteAddress = getRemoteAddress();
            if (!TextUtils.isEmpty(remoteAddress)) {
                peer = PeerManager.getInstance().findPeerBySip(remoteAddress);
            } else {
                peer = PeerManager.getInstance().findPeerByPhone(getPhone());
            }
        }
        if (contact == null && !peerResolved) {
            // Takes the contact from the peer as a UserModel; with no peer the contact stays null.
            contact = peer != null ? ((UserModel) peer).getUserData() : null;
        }
        return peer;
    }

    /** The avatar of the call's other person; fails when the call has no known person. */
    public void fetchAvatar(Callback2<String> callback) {
        Peer p = resolvePeer();
        if (p != null) {
            p.fetchAvatar(callback);
        } else {
            callback.onFailure(404, "no peer");
        }
    }

    public CallChannel getChannel() {
        // The channel is read from the peer client type, not from the log type that isUc checks.
        return CallChannel.fromCode(callLog.getPeerClientType());
    }

    public String getDisplayName() {
        String displayName;
        // Tries in turn the resolved contact's full name (when a remote address or a phone
        // exists), the peer names stored on the log, the looked-up contact name, then a name
        // formatted from contact info, and ends with an empty string.
        if (!TextUtils.isEmpty(getRemoteAddress())) {
            User user = resolveContact();
            if (user != null) {
                return StringUtils.buildFullName(user.getFirstName(), user.getLastName(), user.getNickname(), "");
            }
        } else if (!TextUtils.isEmpty(getPhone())) {
            User user = resolveContact();
            if (user != null) {
                return StringUtils.buildFullName(user.getFirstName(), user.getLastName(), user.getNickname(), "");
            }
        }
        // Falls back to the first and last names stored on the log itself, with no nickname.
        displayName = StringUtils.buildFullName(callLog.getPeerFirstName(), callLog.getPeerLastName(), null, "");
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        if (contactInfo == null) {
            contactInfo = ContactResolver.lookup(getLogId());
        }
        displayName = contactInfo.name;
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        displayName = ContactResolver.formatDisplayName(contactInfo);
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        return "";
    }

    public String getLogId() {
        if (logId == null) {
            // Read from the log's peer SIP address; an empty value is cached as well, since only
            // null causes a reread.
            logId = callLog.getPeerSipAddress();
        }
        return logId;
    }

    @Override
    public String toString() {
        // Building the string may run a contact lookup, so logging a record can trigger one.
        return "Call{" +
                "mCallLog=" + callLog +
                ", contactAddress=" + resolveContactInfo() +
                '}';
    }

    public String getPhone() {
        if (contactInfo == null) {
            contactInfo = ContactResolver.lookup(getLogId());
        }
        return contactInfo.phone;
    }

    public static final Creator<CallRecord> CREATOR = new Creator<CallRecord>() {
        @Override
        public CallRecord createFromParcel(Parcel source) {
            CallLog call = new CallLog();
            // Reads in the order writeToParcel writes: id, then display name; both are set only
            // when both are non-empty, otherwise the new log stays blank.
            String id = source.readString();
            String displayName = source.readString();
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(displayName)) {
                call.setId(id);
                call.setDisplayName(displayName);
            }
            return new CallRecord(call);
        }

        @Override
        public CallRecord[] newArray(int size) {
            return new CallRecord[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id and display name cross the parcel; cached peer, contact and lookup data are
        // rebuilt on the other side.
        if (callLog != null) {
            dest.writeString(callLog.getId());
            dest.writeString(callLog.getDisplayName());
        }
    }

    public String getRemoteAddress() {
        // Unlike logId, an empty value is reread from the log's peer user id on every call.
        if (TextUtils.isEmpty(remoteAddress)) {
            remoteAddress = callLog.getPeerUserId();
        }
        return remoteAddress;
    }
}
