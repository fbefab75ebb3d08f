/*
 * Reads a call log entry's fields from the base object's stored values by key. The call id and
 * session key are cached on their first non-empty read, and the display name can be overridden
 * locally. Equality and hashing use only the call id, so two logs with the same call id match
 * however their other fields differ.
 */
package app.model2;

import android.text.TextUtils;

import java.util.Objects;

public class CallLog extends BaseObject {

    private String callId;
    private String sessionKey;
    private String displayName;

    /**
     * The name set on this copy (a CallRecord rebuilt from a parcel), else the log's "display_name".
     */
    public String getDisplayName() {
        // A locally set name, even an empty string, wins over the stored value; only null falls
        // back.
        return displayName != null ? displayName : super.getString("display_name");
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public String getCallId() {
        // An empty cache is re-read on each call, so once a non-empty id has been read it is never
        // refreshed from the record.
        if (TextUtils.isEmpty(callId)) {
            callId = super.getString("call_id");
        }
        return callId;
    }

    public long getStartTime() {
        return super.getLong("start_time");
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallLog that = (CallLog) o;
        // Two logs whose call ids are both null also compare equal.
        return Objects.equals(getCallId(), that.getCallId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getCallId());
    }


    public int getStatus() {
        return super.getInt("status");
    }

    public int getType() {
        return super.getInt("type");
    }

    public int getClientType() {
        return super.getInt("client_type");
    }

    public String getSessionKey() {
        if (TextUtils.isEmpty(sessionKey)) {
            sessionKey = super.getString("session_key");
        }
        return sessionKey;
    }

    public int getPeerClientType() {
        return super.getInt("peer_client_type");
    }

    public String getPeerUserId() {
        return super.getString("peer_user_id");
    }

    public String getPeerFirstName() {
        return super.getString("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getString("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getString("peer_sip_address");
    }

    @Override
    public String toString() {
        // Labels the session key as meetId and the status as callState.
        return "UserCallLog{" +
                "sequence='" + getSequence() + '\'' +
                ", meetId='" + getSessionKey() + '\'' +
                ", callState='" + getStatus() + '\'' +
                ", callType='" + getType() + '\'' +
                ", clientType='" + getClientType() + '\'' +
                ", peerClientType='" + getPeerClientType() + '\'' +
                ", peerUserId='" + getPeerUserId() + '\'' +
                '}';
    }
}
