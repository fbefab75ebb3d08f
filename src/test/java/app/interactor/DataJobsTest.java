/*
 * These tests run the app's data jobs through its interactors and managers. The jobs are sign-up,
 * sign-in, chat creation, posting and listing comments, to-dos, profile edits, contacts, sign-out
 * and a refused password. Every test uses the DataJobs helpers and starts from a cleared session.
 * Each asynchronous call is followed by idle(), which drains the main looper so that callbacks
 * have filled their Result holders before the assertions read them. The singletons SdkClient,
 * MepCoreManager and MyProfileInteractorImpl carry state from one step of a test to the next.
 */
package app.interactor;

import static app.interactor.DataJobs.PASSWORD;
import static app.interactor.DataJobs.idle;
import static app.interactor.DataJobs.signIn;
import static app.interactor.DataJobs.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.client.SdkClient;
import app.interactor.DataJobs.Result;
import app.model2.BasicUser;
import app.model2.Board;
import app.model2.Feed;
import app.model2.TaskEntity;
import app.model2.TodoItem;
import app.model2.UserBinder;
import app.res.AppRegistry;
import app.workspace.ConversationManager;
import app.workspace.MepCoreManager;

/** The data-level jobs, through the app's interactors and managers against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /**
     * Runs before every test, so no session left by an earlier test can make a sign-in pass or
     * fail by accident.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
        // Drains work that clearSession posted, so it cannot run in the middle of the test's first
        // sign-up.
        idle();
    }

    @Test
    public void signUpThenSignIn_buildsTheManagers() {
        String email = signUp("Ann");
        // Taken before sign-in so the test can prove that signing in builds a new manager rather
        // than keeping the old one.
        ConversationManager before = MepCoreManager.getInstance().getConversationManager();

        Result<Void> login = signIn(email, PASSWORD);

        assertTrue("signed in: " + login.error, login.done);
        assertEquals(SdkClient.SyncState.ONLINE, SdkClient.getInstance().getSyncState());
        assertNotNull(MepCoreManager.getInstance().getConversationManager());
        // assertNotSame compares identity, so this fails if sign-in reused the earlier instance
        // even when it looks equal.
        assertNotSame(before, MepCoreManager.getInstance().getConversationManager());
        assertNotNull(MepCoreManager.getInstance().getPresenceManager());
    }

    @Test
    public void chatCreated_appearsInTimeline() {
        // The sign-in result is not checked here; if it fails, createChat's own assertion fails
        // instead.
        signIn(signUp("Ben"), PASSWORD);

        // The nanoTime suffix keeps the name unique, so the timeline check cannot match an older
        // chat.
        UserBinder chat = createChat("Budget " + System.nanoTime());

        List<String> timeline = new ArrayList<>();
        // The conversation manager is iterable over the user's binders, and their board ids make
        // up the timeline being checked.
        for (UserBinder b : MepCoreManager.getInstance().getConversationManager()) {
            timeline.add(b.getBoardId());
        }
        assertTrue(timeline + " has " + chat.getBoardId(), timeline.contains(chat.getBoardId()));
    }

    @Test
    public void messagePosted_comesBackInCommentsAndToSubscriber() {
        signIn(signUp("Cy"), PASSWORD);
        UserBinder chat = createChat("Talk");
        FeedLoaderImpl feeds = new FeedLoaderImpl();
        List<Feed> pushed = new ArrayList<>();
        // Binds the loader to the new chat's board. Only onLoaded records anything, so feeds
        // pushed through it collect in pushed for the final comparison.
        feeds.markRead(new Board(chat.getBoardId()), new CommentService.CommentCallbacks() {
            public void onLoaded(List<Feed> list) { pushed.addAll(list); }
            public void onRemoved(List<Feed> list) { }
            public void onStart() { }
            public void onUpdated(List<Feed> list) { }
        });
        // The subscription gets no callback of its own; the idle after it lets it settle before
        // the comment is posted.
        feeds.subscribeFeeds(null);
        idle();

        // The posting result is ignored; the load below is what proves the comment exists.
        feeds.createComment("hello there", null, null, null, new Result<>());
        idle();

        Result<Collection<Feed>> listed = new Result<>();
        feeds.loadComments(listed);
        idle();
        // The chat is brand new, so the single posted comment must be the only one listed.
        assertEquals(1, texts(listed.value).size());
        assertEquals("hello there", texts(listed.value).get(0));
        // The subscriber must have been pushed the same texts, in the same order, as the explicit
        // load returned.
        assertEquals(texts(listed.value), texts(pushed));
    }

    @Test
    public void todoCreated_isListed() {
        signIn(signUp("Dee"), PASSWORD);
        UserBinder chat = createChat("Plans");
        FeedLoaderImpl feeds = new FeedLoaderImpl();
        // Null callbacks: this only binds the loader to the board so the to-do is created in this
        // chat.
        feeds.markRead(new Board(chat.getBoardId()), null);
        Result<TodoItem> made = new Result<>();

        feeds.createTodoItem("Buy milk", null, null, made);
        idle();

        assertTrue("to-do made: " + made.error, made.done);
        // A separate interactor, bound to the same board id, reads the to-dos back, so the check
        // does not rest on the loader's own state.
        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(new Board(chat.getBoardId()), null);
        Result<List<TaskEntity>> listed = new Result<>();
        todos.retrieveAllTodos(listed);
        idle();
        List<String> names = new ArrayList<>();
        for (TaskEntity t : listed.value) {
            names.add(t.getName());
        }
        // Comparing the list's string form checks both the count (one) and the name in a single
        // assertion.
        assertEquals("[Buy milk]", names.toString());
    }

    @Test
    public void profileChange_readsBack() {
        signIn(signUp("Eve"), PASSWORD);
        Result<Void> updated = new Result<>();

        // The profile is read back from getCurrentUser after idle, so the update must already be
        // applied to the cached current user.
        MyProfileInteractorImpl.getInstance().updateProfile(null, "Evelyn", "Stone", "Engineer", null, null, updated);
        idle();

        assertTrue("updated: " + updated.error, updated.done);
        assertEquals("Evelyn", MyProfileInteractorImpl.getInstance().getCurrentUser().getFirstName());
        assertEquals("Engineer", MyProfileInteractorImpl.getInstance().getCurrentUser().getTitle());
    }

    @Test
    public void contactAdded_isListed() {
        // The id is read straight after Fay's sign-up, before Gus's sign-up and sign-in replace
        // the session.
        signUp("Fay");
        // the stand-in's access token is the signed-in user's id (its getUserId() answers the org)
        String fayId = SdkClient.getInstance().getUserObjectId();
        signIn(signUp("Gus"), PASSWORD);
        UserContactsInteractorImpl contacts = new UserContactsInteractorImpl();
        contacts.init(SdkClient.getInstance(), null);

        List<BasicUser> added = new ArrayList<>();

        // Only onCompleted is overridden, so a failed add leaves added empty and the size check
        // fails.
        contacts.addContact(fayId, new Callback<BasicUser>() {
            @Override
            public void onCompleted(BasicUser result) {
                added.add(result);
            }
        });
        idle();

        // Checks both the contact store and the callback, so an add reported without being stored,
        // or the reverse, is caught.
        assertNotNull(MepCoreManager.getInstance().getGroupStore().getContact(fayId));
        assertEquals(1, added.size());
        assertEquals(fayId, added.get(0).getUserId());
    }

    @Test
    public void signOut_returnsToNone() {
        signIn(signUp("Hal"), PASSWORD);

        // Logout runs with no callback; idle lets its teardown finish before the states are read.
        AppRegistry.logout(null);
        idle();

        // Both the sync state and the connection state must be back to NONE.
        assertEquals(SdkClient.SyncState.NONE, SdkClient.getInstance().getSyncState());
        assertEquals(SdkClient.ConnectionState.NONE, SdkClient.getInstance().getConnectionState());
    }

    @Test
    public void wrongPassword_isRefused() {
        String email = signUp("Ivy");

        // signIn clears the session first, so the session left by the sign-up cannot mask the
        // refusal.
        Result<Void> login = signIn(email, "not-the-password");

        // Result sets only error in onError and never done, so a refusal shows as a non-null error
        // with done still false.
        assertNotNull("refused", login.error);
        assertFalse(login.done);
        assertEquals(SdkClient.SyncState.NONE, SdkClient.getInstance().getSyncState());
    }

    /**
     * Fails at once, with the error code, if no chat comes back, so callers can use the result
     * without null checks.
     */
    private static UserBinder createChat(String name) {
        Result<UserBinder> made = new Result<>();
        new UserBinderInteractorImpl().createBinderByName(name, made);
        idle();
        assertNotNull("chat made: " + made.error, made.value);
        return made.value;
    }

    /**
     * Keeps the order of iteration. A null collection, as left by a load that never completed,
     * makes the loop throw.
     */
    private static List<String> texts(Collection<Feed> list) {
        List<String> out = new ArrayList<>();
        for (Feed f : list) {
            out.add(f.getComment().getText());
        }
        return out;
    }
}
