/*
 * Per-chat controller that holds the callbacks and collaborators other screens attach to one chat,
 * and relays navigation requests to the chat screen fragment. Construction may register the
 * controller in ObjectCache under the chat id. clear() nulls every attached reference, removes
 * that cache entry and drops the fragment, the pending items and the member list. The fragment
 * reference is set by createTabFragment or replaceFragment, and until then each open, scroll or
 * switch call only logs and returns. Access checks resolve the binder to a User and defer to the
 * attached AccessChecker, denying when either is missing.
 */
package app.chat;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.core.ObjectCache;
import app.model2.User;
import app.model2.UserBinder;
import app.workspace.MepCoreManager;
import app.workspace.RelationManager;

import parcel.ParcelUtil;

import controller.AccessChecker;
import controller.ChatEventListener;
import app.util2.BinderUtil;
import app.chat.ChatInteractor;
import listener.ChatListener;
import controller.Launcher;

import api.ActionResult;
import app.model2.Binder2;
import api.ChatItem;
import api.ChatTab;
import api.ChatTabType;
import api.Todo;

import app.sdk.Callback;
import app.interactor.Callback2;
import callback.Emitter;

import peer.Peer;
import app.control.Releasable;
import call.CallConnection;

public class ChatController implements Releasable, chat.Chat {

    /**
     * The chat this controller serves. Its id is the ObjectCache key, and createTabFragment casts
     * it to ChatImpl to reach the UserBinder.
     */
    private final ActionResult chat;

    /** What the controller asks of the chat screen (app.binder.presenter.BinderFragment). */
    public interface ChatScreen {
        void openFileById(String fileId);

        void openSignatureById(String signatureId);

        void openTodoById(String todoId);

        void scrollToFeed(String feedId);

        /**
         * tabIndex is passed on as given; switchTab2 limits it to 0..3, and openFolder always
         * passes 1.
         */
        void switchToTab(int tabIndex);
    }

    /** The chat screen's class, made by name so this controller does not depend on it. */
    public static final String CHAT_FRAGMENT_CLASS = "app.binder.presenter.BinderFragment";

    /**
     * The current chat screen. It is null until createTabFragment or replaceFragment sets it, and
     * again after clear(); while it is null, navigation calls are dropped with a log line.
     */
    private ChatScreen fragment;
    private Callback<Binder2> binders;
    private Callback<UserBinder> userBinder;

    private AccessChecker accessChecker;
    private ChatInteractor interactor;
    private Launcher launcher;
    private ChatListener memberList;

    /**
     * Set by setMembers and only read back through getMembers; clear() sets it to null.
     */
    private List<ChatListener.ChatMemberEntry> members;

    private Callback<CallConnection> feedItems;
    private Callback<Peer> selectedContact;
    private Callback<Peer> contact;
    private Callback<Void> refreshed;
    private Emitter<ActionResult> createdChat;
    private Emitter<Void> closed;
    private Emitter<List<ChatItem>> chatItems;
    private Emitter<Void> dismissed;
    private Callback<CallConnection> messages;
    private Callback<Todo> todos;
    private Callback<Peer> contactInfo;
    private Callback<ChatTabType> tabType;
    private Callback<Void> ready;
    private List<Object> pendingItems;
    private Emitter<Long> timestamp;
    private Emitter<ChatTab> tabs;
    private Callback<Callback2<Boolean>> enabled;
    private Emitter<ActionResult> openedChat;

    /**
     * Delegates with replaceExistent true, so this constructor always registers the controller in
     * the cache.
     */
    public ChatController(ActionResult chat) {
        this(chat, true);
    }

    public ChatController(ActionResult chat, boolean replaceExistent) {
        this.chat = chat;
        if (replaceExistent) {
            // Registers under the chat id and the "ChatController" key. With replaceExistent false
            // nothing is registered, yet clear() removes the entry under this chat id in either
            // case.
            ObjectCache.getInstance().put(chat.getId(), "ChatController", this);
        }
    }

    /**
     * Maps a binder to the User it stands for. Social type 0 goes through the relation manager's
     * toUser, and any other type goes to the binder's default relation; a null binder gives null.
     */
    private static User resolveBinder(UserBinder binder) {
        if (binder == null) {
            return null;
        }
        return (binder.getSocialType() == 0) ? MepCoreManager.getInstance().getRelationManager().toUser(binder) : RelationManager.findDefaultRelationOf(binder);
    }

    public Callback<Todo> getTodos() {
        return todos;
    }

    public List<ChatListener.ChatMemberEntry> getMembers() {
        return members;
    }

    public Callback<UserBinder> getUserBinder() {
        return userBinder;
    }

    public Launcher getLauncher() {
        return launcher;
    }

    public Callback<Binder2> getBinders() {
        return binders;
    }

    public Emitter<ChatTab> getTabs() {
        return tabs;
    }

    /**
     * Denies when the binder resolves to no user or when no AccessChecker is attached. The binder
     * is non-null by the time it reaches the checker, because a null binder resolves to null; it
     * is wrapped in a fresh ChatImpl, which reads its fields, before the checker decides.
     */
    public boolean canAccess(UserBinder binder) {
        User user = resolveBinder(binder);
        if (user == null) {
            return false;
        }
        if (accessChecker != null) {
            return accessChecker.check(new ChatImpl(binder), user);
        }
        return false;
    }

    /**
     * Forwards to the screen only when one is attached; otherwise it only logs, so a call made
     * before the fragment exists is lost rather than queued.
     */
    public void openFile2(String fileId) {
        Log.i("ChatController", "openFile() called with: fileId = {}", fileId);
        if (fragment == null) {
            Log.i("ChatController", "openFile(), BinderFragment is null");
            return;
        }
        fragment.openFileById(fileId);
    }

    /**
     * Same guard as openFile2; the argument is handed on as the signature id.
     */
    public void openSignature2(String fileId) {
        Log.i("ChatController", "openSignature() called with: fileId = {}", fileId);
        if (fragment == null) {
            Log.i("ChatController", "openSignature(), BinderFragment is null");
            return;
        }
        fragment.openSignatureById(fileId);
    }

    /**
     * Shows the chat's files (the tab with id 1, the chat screen's files tab); the folder is only
     * logged, the files tab opens at its top.
     */
    public void openFolder(String folderPath) {
        Log.i("ChatController", "openFolder() called with: folderPath = {}", folderPath);
        if (fragment == null) {
            Log.i("ChatController", "openFolder(), BinderFragment is null");
            return;
        }
        fragment.switchToTab(1);
    }

    public void openTodo2(String todoId) {
        Log.i("ChatController", "openTodo() called with: todoId = {}", todoId);
        if (fragment == null) {
            Log.i("ChatController", "openTodo(), BinderFragment is null");
            return;
        }

        fragment.openTodoById(todoId);
    }

    /**
     * Accepts any Fragment that implements ChatScreen, including one not made by
     * createTabFragment. Anything else throws IllegalArgumentException before the current
     * reference is touched.
     */
    public void replaceFragment(Fragment fragment) {
        if (!(fragment instanceof ChatScreen)) {
            throw new IllegalArgumentException("it must be chat fragment");
        }
        Log.d("ChatController", "replaceChatFragment: old={}, new={}", this.fragment, fragment);
        this.fragment = (ChatScreen) fragment;
    }

    public void scrollToFeed2(String feedId) {
        Log.i("ChatController", "scrollToFeed() called with: feedId = {}", feedId);
        if (fragment == null) {
            Log.i("ChatController", "scrollToFeed(), BinderFragment is null");
            return;
        }
        fragment.scrollToFeed(feedId);
    }

    public void setEnabled(Callback<Callback2<Boolean>> enabled) {
        this.enabled = enabled;
    }

    public void setReady(Callback<Void> cb) {
        this.ready = cb;
    }

    public void setMemberList(ChatListener listener) {
        this.memberList = listener;
    }

    public void setInteractor(ChatInteractor interactor) {
        this.interactor = interactor;
    }

    public void setListener(ChatEventListener listener) {
    }

    public void setOpenedChat(Emitter<ActionResult> emitter) {
        this.openedChat = emitter;
    }

    public void setMessages(Callback<CallConnection> messages) {
        this.messages = messages;
    }

    public void setFeedItems(Callback<CallConnection> feedItems) {
        this.feedItems = feedItems;
    }

    public void setSelectedContact(Callback<Peer> selectedContact) {
        this.selectedContact = selectedContact;
    }

    public void setContact(Callback<Peer> contact) {
        this.contact = contact;
    }

    public void setRefreshed(Callback<Void> refreshed) {
        this.refreshed = refreshed;
    }

    public void setCreatedChat(Emitter<ActionResult> createdChat) {
        this.createdChat = createdChat;
    }

    public void setClosed(Emitter<Void> closed) {
        this.closed = closed;
    }

    /**
     * Nulls each attached callback and collaborator through its setter, removes the cache entry,
     * then drops the screen and the lists. The chat itself is final and stays, so getId-based
     * calls such as isReadOnly still answer afterwards.
     */
    @Override
    public void clear() {

        setMemberList(null);
        setOpenedChat(null);
        setCreatedChat(null);
        setReady(null);
        setSelectedContact(null);
        setContact(null);
        setRefreshed(null);
        setBinders(null);
        setClosed(null);
        setTimestamp(null);
        setDismissed(null);
        setTodos(null);
        setFeedItems(null);

        setListener(null);
        setTabs(null);
        setEnabled(null);
        setChatItems(null);
        setTabType(null);
        setContactInfo(null);

        setInteractor(null);
        setAccessChecker(null);
        setLauncher(null);
        setMessages(null);
        setUserBinder(null);

        // Uses the same key pair as the constructor. It needs a non-null chat, because getId is
        // called on it directly.
        ObjectCache.getInstance().remove(chat.getId(), "ChatController");

        fragment = null;
        pendingItems = null;
        members = null;

    }

    public void setChatItems(Emitter<List<ChatItem>> emitter) {
        this.chatItems = emitter;
    }

    public void setTodos(Callback<Todo> todos) {
        this.todos = todos;
    }

    public void setContactInfo(Callback<Peer> callback) {
        this.contactInfo = callback;
    }

    public void setLauncher(Launcher launcher) {
        this.launcher = launcher;
    }

    public void setAccessChecker(AccessChecker checker) {
        this.accessChecker = checker;
    }

    @Deprecated
    public void setTabType(Callback<ChatTabType> callback) {
        this.tabType = callback;
    }

    public void setDismissed(Emitter<Void> dismissed) {
        this.dismissed = dismissed;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes show through
     * getMembers.
     */
    public void setMembers(ArrayList<ChatListener.ChatMemberEntry> list) {
        members = list;
    }

    public void setTimestamp(Emitter<Long> timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserBinder(Callback<UserBinder> userBinder) {
        this.userBinder = userBinder;
    }

    /**
     * Opens on tab 0, the first of the four indices that switchTab2 accepts.
     */
    public Fragment createFragment() {
        return createTabFragment(0);
    }

    public void setBinders(Callback<Binder2> binders) {
        this.binders = binders;
    }

    /**
     * Builds the chat screen by class name and hands it the chat's UserBinder, as a parcelled
     * UserBinderVO, plus the tab to open. The new screen becomes the one navigation calls go to.
     * Returns null when there is no chat or no UserBinder.
     */
    public Fragment createTabFragment(int tab) {
        Log.i("ChatController", "createChatFragment() called");
        // chat is final but can still be null here: the two-argument constructor with
        // replaceExistent false never dereferences it.
        if (chat == null) {
            Log.i("ChatController", "Chat item is null!");
            return null;
        }

        // This local shadows the field. The cast holds only when the chat was built as a ChatImpl;
        // otherwise it throws ClassCastException.
        UserBinder chat = ((ChatImpl) this.chat).getUserBinder();

        if (chat == null) {
            Log.e("ChatController", "createChatFragment: can't find UserBinder.");
            return null;
        }

        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        // Copies the binder into a view object that can be wrapped as a Parcelable, since fragment
        // arguments are stored in a Bundle.
        userBinderVO.copyFrom(chat);
        args.putParcelable("UserBinderVO", ParcelUtil.wrap(userBinderVO));
        // The tab index travels under "arg_jump_to_tab". No range check is done here, unlike in
        // switchTab2.
        args.putInt("arg_jump_to_tab", tab);
        // FragmentFactory.instantiate calls the class's public no-argument constructor. A missing
        // class or constructor fails with Fragment.InstantiationException.
        Fragment created = new FragmentFactory().instantiate(ChatController.class.getClassLoader(), CHAT_FRAGMENT_CLASS);
        created.setArguments(args);
        // The cast throws ClassCastException if the named class does not implement ChatScreen, and
        // it runs only after the arguments are set.
        fragment = (ChatScreen) created;

        Log.i("ChatController", "createChatFragment() returned: " + created);
        return created;
    }

    public void setTabs(Emitter<ChatTab> tabs) {
        this.tabs = tabs;
    }

    public Callback<Callback2<Boolean>> getEnabled() {
        return enabled;
    }

    /**
     * Only indices 0 to 3 are forwarded: for example, 2 reaches the screen, while 4 or -1 only
     * logs a warning. An in-range index is also dropped when no screen is attached.
     */
    public void switchTab2(int tab) {
        Log.i("ChatController", "switchTab() called with: tabIndex = {}", tab);
        if (tab <= 3 && tab >= 0) {
            if (fragment == null) {
                Log.i("ChatController", "switchTab(), BinderFragment is null");
                return;
            }
            fragment.switchToTab(tab);
        } else {
            Log.w("ChatController", "switchTab: invalid tab index!!");
        }
    }

    public Callback<Void> getReady() {
        return ready;
    }

    // The names other screens use.

    /** The chat settings page's handler of connection errors decides like an AccessChecker. */
    public void setConnectionErrorHandler(AccessChecker handler) {
        setAccessChecker(handler);
    }

    /** Whether the chat's actions are available (asked by the chat settings page). */
    public interface EnabledChecker {
        boolean isEnabled();
    }

    private EnabledChecker enabledChecker;

    public void setEnabledChecker(EnabledChecker checker) {
        this.enabledChecker = checker;
    }

    /**
     * With no checker attached the chat counts as enabled; only an attached checker can answer
     * false.
     */
    public boolean isEnabled() {
        return enabledChecker == null || enabledChecker.isEnabled();
    }

    /** A new message is being sent: items queued to open in the chat no longer apply. */
    public void reset() {
        pendingItems = null;
    }

    /** The chat's board is read-only. */
    public boolean isReadOnly() {
        // False when there is no chat; otherwise the answer is looked up by chat id on every call,
        // not cached.
        return chat != null && BinderUtil.isReadOnly(chat.getId());
    }

    /**
     * getSettings, getChatListener and getMemberList all return the same memberList reference.
     */
    public ChatListener getSettings() {
        return getMemberList();
    }

    /** The chat's settings (the same object as getMemberList). */
    public ChatListener getChatListener() {
        return getMemberList();
    }

    public ChatListener getMemberList() {
        return memberList;
    }

    public ChatInteractor getInteractor() {
        return interactor;
    }

    public ChatEventListener getListener() {
        return null;
    }

    public Emitter<ActionResult> getOpenedChat() {
        return openedChat;
    }

    public Callback<CallConnection> getMessages() {
        return messages;
    }

    public Callback<CallConnection> getFeedItems() {
        return feedItems;
    }

    public Callback<Peer> getSelectedContact() {
        return selectedContact;
    }

    public Callback<Peer> getContact() {
        return contact;
    }

    public Callback<Void> getRefreshed() {
        return refreshed;
    }

    public Emitter<ActionResult> getCreatedChat() {
        return createdChat;
    }

    public Emitter<Void> getClosed() {
        return closed;
    }

    public Emitter<List<ChatItem>> getChatItems() {
        return chatItems;
    }

    public Emitter<Long> getTimestamp() {
        return timestamp;
    }

    public Callback<Peer> getContactInfo() {
        return contactInfo;
    }

    /** Mention taps are left to the screen showing the item (the page viewer's own handling). */
    @Override
    public ActionHandler getActionHandler() {
        return null;
    }
}
