package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.interactor.BinderTodoListInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.model2.Board;
import app.model2.TaskEntity;
import app.model2.TodoItem;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import invite.InviteRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;

/** Shared steps of the tests of the main window and of opening a chat and messaging in it. */
public final class ChatTestUtil {
    private ChatTestUtil() {
    }

    /** Makes an account through the stand-in server and signs it in; returns its email. */
    public static String signUp(String first) {
        return ChatsetTestUtil.signUp(first, "Tester");
    }

    public static void signIn(String email) {
        ChatsetTestUtil.signIn(email);
    }

    public static void idle() {
        ChatsetTestUtil.idle();
    }

    public static Intent nextStarted() {
        return ChatsetTestUtil.nextStarted();
    }

    /** Makes a chat as the create-chat screen does (ChatCreationPresenterImpl: create, then invite by email). */
    public static UserBinder createChat(String name, String... memberEmails) {
        UserBinderInteractorImpl interactor = new UserBinderInteractorImpl();
        List<UserBinder> made = new ArrayList<>();
        interactor.createBinderByName(name, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                made.add(binder);
            }

            @Override
            public void onError(int errorCode, String message) {
                throw new AssertionError("create chat: " + errorCode + " " + message);
            }
        });
        idle();
        UserBinder binder = made.get(0);
        if (memberEmails.length > 0) {
            InviteRequest request = new InviteRequest();
            request.setEmails(new ArrayList<>(Arrays.asList(memberEmails)));
            interactor.inviteMembers2(binder, request, 200, null, false, false, null);
            idle();
        }
        return binder;
    }

    /** Opens the chat through OpenChat (what the chat list and create-chat screen call) and returns the screen. */
    public static Activity openChat(UserBinder binder) {
        // Its callers (the chat list, the create-chat screen) pass their activity.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new OpenChat(caller, null).open(binder);
        idle();
        return show(nextStarted());
    }

    /** Shows the chat screen a tap (or a call) started. */
    public static Activity showStarted(Intent chat) {
        return show(chat);
    }

    private static Activity show(Intent chat) {
        if (chat != null && com.belrazo.mepsdk.chat.FlowWelcomeActivity.class.getName().equals(chat.getComponent().getClassName())) {
            // a new flow's welcome page (an internal member's) first: Continue
            com.belrazo.binder.ui.workflow.FlowStepJobs.showStarted(chat).findViewById(app.res.ViewIds2.btn_continue).performClick();
            idle();
            chat = nextStarted();
        }
        if (chat != null && chat.getComponent().getClassName().startsWith("com.belrazo.binder.ui.freemium.")) {
            return com.belrazo.binder.ui.workflow.FlowStepJobs.showStarted(chat); // a flow's chat: its workspace screen
        }
        if (chat == null || !OpenChat.ChatActivity.class.getName().equals(chat.getComponent().getClassName())) {
            throw new AssertionError("the chat screen did not start: " + chat);
        }
        Activity activity = Robolectric.buildActivity(OpenChat.ChatActivity.class, chat).setup().get();
        idle();
        layout(activity);
        return activity;
    }

    /** Types text into the chat's composer and taps send. */
    public static void send(Activity chat, String text) {
        EditText input = chat.findViewById(ViewIds2.et_message);
        input.setText(text);
        idle();
        chat.findViewById(ViewIds2.btn_send).performClick();
        idle();
        layout(chat);
    }

    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
    }

    /** The texts of the shown TextViews under root, in layout (depth-first) order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The chat's to-dos, as the to-do list loads them. */
    public static List<TodoItem> todos(String chat) {
        List<TodoItem> out = new ArrayList<>();
        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(new Board(chat), null);
        todos.retrieveAllTodos(new ResultCallback<List<TaskEntity>>() {
            @Override
            public void onSuccess(List<TaskEntity> list) {
                for (TaskEntity t : list) {
                    out.add((TodoItem) t);
                }
            }
        });
        idle();
        return out;
    }
}
