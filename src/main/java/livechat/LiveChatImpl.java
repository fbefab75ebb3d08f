/*
 * Mutable holder of one live chat's name and status; status starts as MEPLiveChatClosed until set,
 * and toString prints both fields.
 */
package livechat;

import api.LiveChat;
import api.LiveChatStatus;

public class LiveChatImpl implements LiveChat {

    private String name; // 名称
    /**
     * Value getStatus returns before any setStatus call.
     */
    private LiveChatStatus status = LiveChatStatus.MEPLiveChatClosed;

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LiveChatStatus getStatus() {
        return status;
    }

    public void setStatus(LiveChatStatus status) {
        this.status = status;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "MEPLiveChatImpl{" +
                "mName='" + name + '\'' +
                ", mStatus=" + status +
                '}';
    }
}
