package call;

import app.interactor.Callback2;
import app.model2.UserBinder;
import audio.AudioCall;
import callapi.Call;
import meeting.MeetConfig;

/**
 * A call started right away with some contacts from outside a chat (agenda.MeetSchedulerHelper).
 */
public class CallComponent {

    /**
     * The call's start options, the chat it is started in (options; null for none) and who hears of
     * the call once it runs: callback gets the call, listener follows it.
     */
    public static class ComponentListener extends MeetConfig.MeetStartOptions {
        public UserBinder options;
        public Callback2<AudioCall> callback;
        public Call.CallListener listener;
    }
}
