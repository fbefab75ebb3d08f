/*
 * Keeps one LiveChat per ACD channel and reports status and name changes to the host's
 * routing-status emitter. subscribe loads the channel list, attaches the ACD board list as a
 * change listener, links each board to the channel whose binder equals its board id, and builds
 * the initial LiveChat map. Board and channel callbacks then update entries, and a main-looper
 * handler polls office hours every 5000 ms. Both maps are keyed by channel id and shared by all
 * these paths. cleanup undoes subscribe, and subscribe can run again only after cleanup.
 */
package livechat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.util.Log;

import api.LiveChat;
import api.LiveChatStatus;

import callback.Emitter;

import app.interactor.ACDChannelListInteractor;
import app.interactor.ChannelService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.model2.TemplateEntity;
import app.model2.UserBinder;

import app.res.AppRegistry;
import app.res.MepClientInternal;

import app.workspace.AcdBoardList;
import app.workspace.ChangeListener;
import app.workspace.MepCoreManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveChatManager implements ChangeListener<UserBinder>, ChannelService.ChannelListener {

    private static final String TAG = "LiveChatManager";

    /**
     * Created and attached on the first subscribe; released and nulled by cleanup, so the next
     * subscribe builds a new one.
     */
    private ChannelService acdManager;
    /**
     * Channel configs keyed by getId(); findChannel scans the values for a binder match, and the
     * poll walks every value.
     */
    private Map<String, TemplateEntity> channels = new HashMap<>();
    /**
     * One LiveChat per channel id; entries are LiveChatImpl, which the status and name updates
     * cast back to in order to set fields.
     */
    private Map<String, LiveChat> liveChats = new HashMap<>();
    /**
     * Board list this manager listens to; fetched lazily in subscribe's callback and detached in
     * cleanup.
     */
    private AcdBoardList chatBoard;
    /**
     * Set at the start of subscribe, before its async result arrives, so a second call is refused
     * until cleanup resets it.
     */
    private boolean subscribed;

    /**
     * Runs on the main thread. Message 100 is a self-repeating poll: each run posts the next one
     * 5000 ms later whether or not a listener is set, so the loop lasts until cleanup removes all
     * messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // 定期轮询更新 office hour 状态等
                    Emitter<List<LiveChat>> listener = ((MepClientDelegate) AppRegistry.getDelegate()).getRoutingStatusListener();
                    // Without a routing-status listener the office hour fetch is skipped for this
                    // tick, but the loop still reschedules below.
                    if (listener != null) {
                        Log.v(TAG, "handleMessage: read office hour status");
                        MepCoreManager.getInstance().getGroupManager().fetchOfficeHour(new ResultCallback<Integer>() {
                            @Override
                            public void onCompleted(Integer routingStatus) {
                                if (liveChats != null) {
                                    List<LiveChat> changedLiveChats = new ArrayList<>();

                                    // Only existing entries are updated here; a channel with no
                                    // LiveChat yet fails the null check below, so the poll never
                                    // creates entries.
                                    for (TemplateEntity channel : channels.values()) {
                                        UserBinder chat = channel.getBoard();
                                        // Boards whose ACD status passes shouldSkipOfficeHourCheck
                                        // keep whatever status they have; the poll leaves them
                                        // alone.
                                        if (chat != null && MepClientInternal.shouldSkipOfficeHourCheck((int) chat.getAcdSrStatus())) {
                                            continue;
                                        }

                                        LiveChat liveChat = liveChats.get(channel.getId());
                                        // status 60 applies to every channel, otherwise each channel's own status is used
                                        int status = 60;
                                        // Example: routingStatus 60 sets every remaining channel
                                        // to toLiveChatStatus(60); any other value uses the
                                        // board's own status, or 0 for a channel with no linked
                                        // board, through the same lookup.
                                        if (routingStatus != 60) {
                                            status = chat != null ? (int) chat.getAcdSrStatus() : 0;
                                        }

                                        LiveChatStatus liveChatStatus = toLiveChatStatus(status);
                                        // Only a real change is collected, so a poll that changes
                                        // nothing emits nothing.
                                        if (liveChat != null && liveChat.getStatus() != liveChatStatus) {
                                            // 之前已经存在并且状态发生变化
                                            LiveChatImpl myLiveChat = (LiveChatImpl) liveChat;
                                            myLiveChat.setStatus(liveChatStatus);
                                            changedLiveChats.add(liveChat);
                                        }
                                    }

                                    // One batched emit per poll, holding just the channels whose
                                    // status moved.
                                    if (!changedLiveChats.isEmpty()) {
                                        Log.d(TAG, "Notify callbacks due to office hours changed: liveChats={}", changedLiveChats);
                                        listener.emit(changedLiveChats);
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "readOfficeHourStatus errorCode={},message={}", errorCode, message);
                            }
                        });
                    }

                    // Posting from inside handleMessage keeps one pending poll per chain started
                    // by subscribe.
                    super.sendEmptyMessageDelayed(100, 5000);
                    break;
            }
        }
    };

    private static class LiveChatManagerHolder {
        public final static LiveChatManager INSTANCE = new LiveChatManager();
    }

    private LiveChatManager() {
    }

    public static LiveChatManager getInstance() {
        return LiveChatManagerHolder.INSTANCE;
    }

    /**
     * 转换服务号的路由状态
     *
     * @param routingStatus 服务号的路由状态
     */
    private static LiveChatStatus toLiveChatStatus(int routingStatus) {
        // 转换 ACD Sr Status 成 Live Chat Status
        Log.v(TAG, "toLiveChatStatus: routingStatus={}", routingStatus);
        // Linear scan over the enum; the first constant whose getCode() equals the input wins. A
        // code no constant carries falls through to MEPLiveChatClosed, so callers never get null.
        LiveChatStatus[] values = LiveChatStatus.values();
        for (LiveChatStatus liveChatStatus : values) {
            if (liveChatStatus.getCode() == routingStatus) {
                return liveChatStatus;
            }
        }
        return LiveChatStatus.MEPLiveChatClosed;
    }

    /**
     * Compares each channel's binder with the given board id; TextUtils.equals treats two nulls as
     * equal. Returns the first match, or null when nothing matches.
     */
    private TemplateEntity findChannel(String binderId) {
        if (channels != null) {
            for (TemplateEntity channel : channels.values()) {
                if (TextUtils.equals(channel.getBinder(), binderId)) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * New boards are only linked to their channels; no LiveChat is created or emitted here, and a
     * board with no matching channel is ignored.
     */
    @Override
    public void onItemsCreated(Collection<UserBinder> chats) {
        Log.d(TAG, "onCreated: ");
        if (chats != null) {
            for (UserBinder chat : chats) {
                TemplateEntity config = findChannel(chat.getBoardId());
                if (config != null) {
                    config.setBoard(chat);
                }
            }
        }
    }

    /**
     * Syncs LiveChat status from changed boards. All of it runs only while a routing-status
     * listener is set; with none, board updates leave liveChats untouched. A board with no
     * matching channel is skipped.
     */
    @Override
    public void onItemsUpdated(Collection<UserBinder> chats) {
        Log.d(TAG, "onUpdated: ");

        Emitter<List<LiveChat>> listener = ((MepClientDelegate) AppRegistry.getDelegate()).getRoutingStatusListener();
        if (listener != null) {
            List<LiveChat> changedLiveChats = new ArrayList<>(3);
            if (chats != null) {
                for (UserBinder chat : chats) {
                    TemplateEntity channel = findChannel(chat.getBoardId());
                    if (channel != null) {
                        LiveChat liveChat = liveChats.get(channel.getId());
                        boolean bChanged = false;
                        // First sight of this channel: the entry is built from the board's status
                        // and counts as a change, so the host hears of it.
                        if (liveChat == null) {
                            // 之前未记录
                            LiveChatImpl myLiveChat = new LiveChatImpl();
                            liveChat = myLiveChat;
                            myLiveChat.setName(channel.getName());
                            myLiveChat.setStatus(toLiveChatStatus((int) chat.getAcdSrStatus()));
                            liveChats.put(channel.getId(), liveChat);
                            bChanged = true; // 已创建，视作状态变化
                        } else if (liveChat.getStatus() == null
                                || (liveChat.getStatus().getCode() != 60 &&
                                liveChat.getStatus().getCode() != (int) chat.getAcdSrStatus())) {
                            // 之前已经存在并且状态发生变化
                            LiveChatImpl myLiveChat = (LiveChatImpl) liveChat;
                            // Reached when the stored status is null, or when its code is not 60
                            // and differs from the board's. Example: stored 20, board 30 gives the
                            // status mapped from 30; stored 60, board 30 keeps 60, so only the
                            // poll moves a chat out of code 60.
                            myLiveChat.setStatus(toLiveChatStatus((int) chat.getAcdSrStatus()));
                            bChanged = true;
                        }

                        if (bChanged) {
                            Log.d(TAG, "onUpdated: status changed");
                            changedLiveChats.add(liveChat);
                        }
                    }
                }
            }

            // Changes from the whole batch go out in one emit.
            if (!changedLiveChats.isEmpty()) {
                Log.d(TAG, "Notify callbacks due to routing status changed, liveChats={}", changedLiveChats);
                listener.emit(changedLiveChats);
            }
        }
    }

    @Override
    public void onItemsDeleted(Collection<UserBinder> chats) {

    }

    /**
     * Removes the channel config only; its LiveChat stays in liveChats until cleanup or the next
     * subscribe clears the map, and the poll no longer visits it.
     */
    @Override
    public void onACDChannelDeleted(List<TemplateEntity> chatList) {
        Log.d(TAG, "onACDChannelDeleted: ");

        if (chatList != null) {
            for (TemplateEntity chat : chatList) {
                channels.remove(chat.getId());
            }
        }
    }

    /**
     * Adds or replaces configs by id; a config put here gets a board only from a later
     * board-created callback or from subscribe.
     */
    @Override
    public void onACDChannelCreated(List<TemplateEntity> chatList) {
        Log.d(TAG, "onACDChannelCreated: ");

        if (chatList != null) {
            for (TemplateEntity chat : chatList) {
                channels.put(chat.getId(), chat);
            }
        }
    }

    /**
     * Tracks channel renames, again only while a listener is set. A channel seen for the first
     * time gets an entry with the default MEPLiveChatClosed status until a board update or the
     * poll sets it; the config map itself is not touched here.
     */
    @Override
    public void onACDChannelUpdated(List<TemplateEntity> chatList) {
        Log.d(TAG, "onACDChannelUpdated: ");

        Emitter<List<LiveChat>> listener = ((MepClientDelegate) AppRegistry.getDelegate()).getRoutingStatusListener();
        if (listener != null) {
            List<LiveChat> changedLiveChats = new ArrayList<>(3);
            if (chatList != null) {
                for (TemplateEntity chat : chatList) {
                    boolean bChanged = false;
                    LiveChat liveChat = liveChats.get(chat.getId());
                    if (liveChat == null) {
                        // 之前未记录
                        LiveChatImpl myLiveChat = new LiveChatImpl();
                        liveChat = myLiveChat;
                        myLiveChat.setName(chat.getName());
                        liveChats.put(chat.getId(), liveChat);
                        bChanged = true;
                    } else if (!TextUtils.equals(liveChat.getName(), chat.getName())) {
                        // 之前已经记录，但名称发生了变化
                        LiveChatImpl myLiveChat = (LiveChatImpl) liveChat;
                        myLiveChat.setName(chat.getName());
                        bChanged = true;
                    }

                    if (bChanged) {
                        Log.d(TAG, "onACDChannelUpdated: name changed");
                        changedLiveChats.add(liveChat);
                    }
                }
            }

            if (!changedLiveChats.isEmpty()) {
                Log.d(TAG, "Notify callbacks due to name changed, liveChats={}", changedLiveChats);
                listener.emit(changedLiveChats);
            }
        }
    }

    /**
     * Reverses subscribe: releases the channel interactor, detaches from the board list, removes
     * every pending handler message (a null token matches all) to stop the poll, empties both maps
     * and clears subscribed. Sign-out calls it.
     */
    public void cleanup() {
        Log.d(TAG, "cleanup: ");

        if (acdManager != null) {
            acdManager.release();
            acdManager = null;
        }
        if (chatBoard != null) {
            chatBoard.removeListener(this);
            chatBoard = null;
        }
        handler.removeCallbacksAndMessages(null);
        channels.clear();
        liveChats.clear();
        subscribed = false;
    }

    /**
     * Starts tracking; a repeated call before cleanup only logs a warning.
     */
    public void subscribe() {
        if (subscribed) {
            Log.w(TAG, "subscribe: already subscribed!");
            return;
        }

        Log.d(TAG, "subscribe: ");

        subscribed = true;
        // Maps are emptied before the fetch so entries from an earlier session never mix with the
        // new list.
        channels.clear();
        liveChats.clear();
        if (acdManager == null) {
            // The interactor reports channel create, update and delete events back to this manager
            // as its ChannelListener.
            acdManager = new ACDChannelListInteractor();
            acdManager.attach(MyProfileInteractorImpl.getInstance().getOrgId(), this);
        }

        // Results arrive asynchronously; on error nothing is built and the maps stay empty, though
        // the poll started below still runs.
        acdManager.subscribe4(new ResultCallback<List<TemplateEntity>>() {
            @Override
            public void onCompleted(List<TemplateEntity> chatList) {
                if (chatList != null) {
                    for (TemplateEntity chat : chatList) {
                        channels.put(chat.getId(), chat);
                    }

                    // The board list is fetched once and reused; addListener runs on each
                    // completed fetch with a non-null list.
                    if (chatBoard == null) {
                        chatBoard = MepCoreManager.getInstance().getAcdBoardList();
                    }
                    chatBoard.addListener(LiveChatManager.this);
                    Log.d(TAG, "subscribe: associated ACD board with channel");

                    // Links boards already in the list at this point to their channels.
                    List<UserBinder> chats = chatBoard.getItems();
                    if (chats != null) {
                        for (UserBinder chat : chats) {
                            TemplateEntity config = findChannel(chat.getBoardId());
                            if (config != null) {
                                config.setBoard(chat);
                            }
                        }
                    }

                    // Builds an entry for every channel, replacing any that the update callbacks
                    // created meanwhile; a channel with no linked board starts closed. Nothing is
                    // emitted here, so the host hears only of later changes.
                    for (TemplateEntity channel : channels.values()) {
                        LiveChatImpl myLiveChat = new LiveChatImpl();
                        myLiveChat.setName(channel.getName());

                        UserBinder chat = channel.getBoard();
                        if (chat != null) {
                            myLiveChat.setStatus(toLiveChatStatus((int) chat.getAcdSrStatus()));
                        } else {
                            myLiveChat.setStatus(LiveChatStatus.MEPLiveChatClosed);
                        }

                        liveChats.put(channel.getId(), myLiveChat);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribe errorCode={},message={}", errorCode, message);
            }
        });

        // First poll fires 5000 ms after this call, whether or not subscribe4 has completed.
        handler.sendEmptyMessageDelayed(100, 5000);
    }
}
