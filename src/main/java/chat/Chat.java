package chat;

import android.view.View;

import mention.Member;

/** A chat as the screens showing its items reach it (cached as "ChatController" per binder). */
public interface Chat {

    /** Handles a tap on a mention shown in the chat's items (a member or a team). */
    interface ActionHandler {
        void handle(View anchor, Member member);
    }

    /** The handler of mention taps, null when the chat leaves them to the screen. */
    ActionHandler getActionHandler();
}
