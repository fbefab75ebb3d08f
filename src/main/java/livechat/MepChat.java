/*
 * Parcelable wrapper around one chat result that derives its id, title, chat type and active flag
 * from it. Both constructors run the same derivation, so only the wrapped chat goes into a parcel
 * and everything else is rebuilt on read. Equality and hash use only the id.
 */
package livechat;

import api.ActionResult;

import android.os.Parcel;
import android.os.Parcelable;

import app.chat.ChatImpl;
import app.model2.UserBinder;
import app.util2.BinderUtil;

import com.belrazo.util.Log;

import java.util.Objects;

import api.ChatType;

public class MepChat implements Parcelable {
    /**
     * Must be a ChatImpl: both helpers cast it to reach its UserBinder, and another ActionResult
     * type throws ClassCastException.
     */
    private final ActionResult chat;
    private final String id;
    private String title;
    /**
     * Stays null when assignType finds no binder or no matching kind.
     */
    private ChatType chatType;
    private boolean active;

    public MepChat(ActionResult chat) {
        this.chat = chat;
        this.id = chat.getId();
        this.title = chat.getTopic();

        assignType(chat);
        computeActive(chat);
    }

    private void computeActive(ActionResult chat) {
        active = !BinderUtil.isHiddenMeet(((ChatImpl) chat).getUserBinder());
    }

    /**
     * Meet-channel binders are typed by social type 10 or 30; any other social type leaves
     * chatType null. Other binders take the first kind that matches, checked in the order
     * relation, conversation, isBoardType100, regular board.
     */
    private void assignType(ActionResult chat) {
        UserBinder binder = ((ChatImpl) chat).getUserBinder();
        if (binder == null) {
            Log.w("MEPChat", "assignType: invalid chat object!");
            return;
        }

        if (BinderUtil.hasMeetChannel(binder)) {
            if (binder.getSocialType() == 10) {
                chatType = ChatType.WeChat;
            } else if (binder.getSocialType() == 30) {
                chatType = ChatType.WhatsApp;
            }
        } else {
            if (binder.isRelation()) {
                chatType = ChatType.RelationChat;
            } else if (binder.isConversation()) {
                chatType = ChatType.PrivateChat;
            } else if (binder.isBoardType100()) {
                chatType = ChatType.FlowChat;
            } else if (binder.isRegularBoard()) {
                chatType = ChatType.GroupChat;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two wrappers of chats with the same id are equal even if title, type or active differ;
     * hashCode agrees.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MepChat myChat = (MepChat) o;
        return Objects.equals(id, myChat.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "MEPChat{" +
                "mId='" + id + '\'' +
                ", mType=" + chatType +
                ", mIsActive=" + active +
                '}';
    }

    /**
     * Only the chat is written; the parcel constructor rebuilds the derived fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(chat, flags);
    }

    MepChat(Parcel in) {
        // Reads with ChatImpl's class loader, so the parcel must hold a ChatImpl.
        chat = (ActionResult) in.readParcelable(ChatImpl.class.getClassLoader());
        id = chat.getId();
        title = chat.getTopic();

        assignType(chat);
        computeActive(chat);
    }

    public static final Creator<MepChat> CREATOR = new Creator<MepChat>() {
        @Override
        public MepChat createFromParcel(Parcel in) {
            return new MepChat(in);
        }

        @Override
        public MepChat[] newArray(int size) {
            return new MepChat[size];
        }
    };
}
