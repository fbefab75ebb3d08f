/*
 * Models a meet board with a lazily cached meet key, a topic read from the board's properties, and
 * settable roster count, session type and call flag. checkMxCallFlag asks the server for the
 * board's tags list, and scanTagsForMxCall scans the reply. It sets the passed atomic flag when a
 * tag keyed API_MXCallFlag holds the string true. The stored mxCallFlag field changes only through
 * setMxCallFlag.
 */
package app.model2;

import android.text.TextUtils;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class Meet extends Board {

    private AtomicReference<String> meetKey = new AtomicReference<>(null);
    private int rosterCount;
    private int sessionType;
    private boolean mxCallFlag;

    public Meet(String interfaceObjectId) {
        super(interfaceObjectId);
    }

    /**
     * Each returned tag id becomes a KeyValueItem under this board, and its key and value are then
     * read. A failed response, missing data or missing tags list leaves the flag false, and the
     * error argument is not read.
     */
    private void scanTagsForMxCall(AtomicBoolean mxCallFlag, Response response, String error) {
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> tagsData = data.getList("tags");
                if (tagsData != null) {
                    for (ResponseData tagData : tagsData) {
                        KeyValueItem tag = new KeyValueItem();
                        tag.setId(tagData.getString("id"));
                        tag.setObjectId(getObjectId());
                        if ("API_MXCallFlag".equals(tag.getKey())) {
                            if (Boolean.TRUE.toString().equals(tag.getValue())) {
                                mxCallFlag.set(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public String getTopic() {
        return this.getString("topic");
    }

    /**
     * Cached once non-empty; read again from meet_key while null or empty.
     */
    public String getMeetKey() {
        if (TextUtils.isEmpty(meetKey.get())) {
            meetKey.set(this.getString("meet_key"));
        }
        return meetKey.get();
    }

    public boolean isMxCallFlag() {
        return mxCallFlag;
    }

    /**
     * Asks for the board's tags property with a fresh request id; the local flag starts false and
     * only the reply handler can set it.
     */
    public boolean checkMxCallFlag() {
        Request request = new Request("RETRIEVE_LIST");
        String uuid = UUID.randomUUID().toString();
        request.setRequestId(uuid);
        request.setBinderId(getObjectId());
        request.addParam("property", "tags");

        AtomicBoolean flag = new AtomicBoolean(false);

        client.sendRequest(request, (response, error) ->
                scanTagsForMxCall(flag, response, error));
        return flag.get();
    }

    public void setRosterCount(int rosterCount) {
        this.rosterCount = rosterCount;
    }

    public void setMxCallFlag(boolean mxCallFlag) {
        this.mxCallFlag = mxCallFlag;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    /** The meet's board: the meet itself. */
    public Board getBoard() {
        return this;
    }
}
