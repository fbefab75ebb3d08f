package com.belrazo.binder.ui.action;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.interactor.BinderTodoListInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.TaskEntity;
import app.interactor.UserBinderInteractorImpl;
import app.model2.UserBinder;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import invite.InviteRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the action and to-do job tests: an account of one's own and a chat of it. */
public final class ActionJobs {
    private ActionJobs() {
    }

    /** Signs up a new account through the stand-in server (it is signed in after). */
    static String signUp(String first) {
        return WorkspaceJobs.signUp(first);
    }

    /** Makes a chat the way the new-chat screen does, invites the accounts of the emails, and returns its board id. */
    static String newChat(String name, String... invitees) {
        final UserBinder[] made = new UserBinder[1];
        UserBinderInteractorImpl chats = new UserBinderInteractorImpl();
        chats.createBinderByName(name, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                made[0] = binder;
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError("chat not made: " + code + " " + message);
            }
        });
        idle();
        if (invitees.length > 0) {
            InviteRequest invite = new InviteRequest();
            invite.setEmails(Arrays.asList(invitees));
            chats.inviteMembers2(made[0], invite, 200, null, true, true, new ResultCallback<Void>() {
                @Override
                public void onError(int code, String message) {
                    throw new AssertionError("not invited: " + code + " " + message);
                }
            });
            idle();
        }
        return made[0].getBoardId();
    }

    /** The chat's member with this email. */
    static BoardUser member(String chat, String email) {
        for (BoardUser m : new Board(chat).getMembers()) {
            if (email.equals(m.getEmail())) {
                return m;
            }
        }
        throw new AssertionError("no member " + email);
    }

    /** The names of the chat's to-dos, as the to-do list loads them. */
    static List<String> todoNames(String chat) {
        List<String> names = new ArrayList<>();
        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(new Board(chat), null);
        todos.retrieveAllTodos(new ResultCallback<List<TaskEntity>>() {
            @Override
            public void onSuccess(List<TaskEntity> list) {
                for (TaskEntity t : list) {
                    names.add(t.getName());
                }
            }
        });
        idle();
        return names;
    }

    /** Saves what the screen shows (as laid out on the test's phone-size screen) to target/screenshots/NAME.png. */
    public static void shot(android.app.Activity screen, String name) {
        com.belrazo.mepwl.SignInSteps.screenshot(screen, name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the answers of the integration server (other threads) have arrived, at most 2 minutes (a busy machine is slow). */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 6000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no answer in time");
    }
}
