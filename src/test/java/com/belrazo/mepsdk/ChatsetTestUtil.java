package com.belrazo.mepsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.model2.UserBinder;
import invite.InviteRequest;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import parcel.ParcelUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests of starting a chat, chat settings, members and people. */
public final class ChatsetTestUtil {
    private static int count;

    private ChatsetTestUtil() {
    }

    /** Makes an account through the stand-in server and signs it in; returns its email. */
    public static String signUp(String first, String last) {
        String email = first.toLowerCase() + "." + (++count) + "." + System.nanoTime() + "@example.com";
        SdkClient.getInstance().clearSession();
        SdkClient.getInstance().register(email, null, first, last, "Secret123!", null);
        idle();
        return email;
    }

    public static void signIn(String email) {
        SdkClient.getInstance().clearSession();
        SdkClient.getInstance().login(email, null, "Secret123!", null, null);
        idle();
    }

    public static void idle() {
        com.belrazo.mepwl.SignInSteps.idle();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The first shown view under root whose text is text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays out the activity's window, tall enough for every row of the shared store (so lists bind them all), then clicks the view showing text. */
    public static void click(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 40000);
        TextView view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        view.performClick();
        idle();
    }

    /** Lays out the activity's window like click, then taps the row (the nearest clickable parent) showing text. */
    public static void clickRow(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 40000);
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** The user picker (SelectUserActivity) the intent starts, showing what a search for typed finds. */
    public static com.belrazo.mepsdk.profile.presence.SelectUserActivity searchPicker(Intent started, String typed) {
        com.belrazo.mepsdk.profile.presence.SelectUserActivity select =
                start(com.belrazo.mepsdk.profile.presence.SelectUserActivity.class, started);
        androidx.appcompat.widget.Toolbar toolbar = select.findViewById(app.res.ViewIds2.toolbar);
        toolbar.getMenu().performIdentifierAction(app.res.ViewIds2.menu_item_search, 0);
        idle();
        ((androidx.appcompat.widget.SearchView) toolbar.getMenu().findItem(app.res.ViewIds2.menu_item_search).getActionView())
                .setQuery(typed, true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        idle();
        return select;
    }

    /** Lays out the dialog's window and taps the view (or list row) that shows text. */
    public static void clickIn(android.app.Dialog dialog, String text) {
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no view in the dialog shows \"" + text + "\"");
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View
                && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle();
    }

    /** A group chat of the signed-in user, made as the new-chat screen makes it. */
    public static UserBinder createGroupChat(String name) {
        UserBinder[] made = new UserBinder[1];
        new UserBinderInteractorImpl().createBinderByName(name, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                made[0] = binder;
            }

            @Override
            public void onError(int errorCode, String message) {
                throw new AssertionError("create chat: " + errorCode + " " + message);
            }
        });
        idle();
        return made[0];
    }

    /** Invites the users of those emails to the chat, as the new-chat screen does. */
    public static void invite(UserBinder chat, String... emails) {
        InviteRequest request = new InviteRequest();
        request.setEmails(new java.util.ArrayList<>(java.util.Arrays.asList(emails)));
        boolean[] done = new boolean[1];
        new UserBinderInteractorImpl().inviteMembers2(chat, request, 200, null, false, false,
                new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        done[0] = true;
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        throw new AssertionError("invite: " + errorCode + " " + message);
                    }
                });
        idle();
        if (!done[0]) {
            throw new AssertionError("invite: no answer");
        }
    }

    /** The board id of the chat a chat-screen intent opens. */
    public static String chatIdOf(Intent chat) {
        Bundle args = chat.getBundleExtra(MXStackActivity.EXTRA_FRAGMENT_ARGS);
        UserBinderVO vo = ParcelUtil.unwrap(args.getParcelable(UserBinderVO.NAME));
        return vo.toUserBinder().getBoardId();
    }

    /** Signs in from the app's start, shows the chats tab and long-presses the chat's row: its settings screen. */
    public static com.belrazo.mepsdk.domain.OpenChatSetting.ChatSettingActivity settingsFromList(String email, String chat) {
        clearSession();
        com.belrazo.mepsdk.internal.landing.MainActivity window =
                com.belrazo.mepwl.SignInSteps.signInToMainWindow(email, "Secret123!");
        ((com.google.android.material.bottomnavigation.BottomNavigationView)
                window.findViewById(com.belrazo.mepwl.R.id.signin_main_tabs)).setSelectedItemId(1);
        idle();
        View row = com.belrazo.mepsdk.timeline.HomeTestUtil.shown(window, chat);
        if (row == null) {
            throw new AssertionError("no chat row \"" + chat + "\"");
        }
        while (!row.isLongClickable() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        idle();
        return start(com.belrazo.mepsdk.domain.OpenChatSetting.ChatSettingActivity.class, nextStarted());
    }

    private static void clearSession() {
        SdkClient.getInstance().clearSession();
    }

    /** Lays the window out at the phone's own size and saves what it shows to target/screenshots/NAME.png. */
    public static View shot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        com.belrazo.mepwl.SignInSteps.screenshot(root, name);
        return root;
    }

    /** The org's admin (on the web) makes the signed-in user an internal member of the org. */
    public static void makeInternal() {
        setRole(100);
    }

    /** The org's admin (on the web) gives the signed-in user that role in the org (internal 100, client 0). */
    public static void setRole(int role) {
        String orgId = SdkClient.getInstance().sendRequest(new app.protocol.Request("READ_ORG_BY_ACCOUNT"), null)
                .getData().getString("org_id");
        app.protocol.Request internal = new app.protocol.Request("UPDATE_GROUP_MEMBER");
        internal.setObjectId(orgId);
        internal.addParam("user_id", SdkClient.getInstance().getUserObjectId());
        internal.addParam("role", role);
        SdkClient.getInstance().sendRequest(internal, null);
        idle();
    }

    /** The org's admin (on the web) sets the settings (group_settings) of the signed-in user's org. */
    public static void orgSettings(String json) {
        app.protocol.Request settings = new app.protocol.Request("UPDATE_GROUP");
        settings.setObjectId(SdkClient.getInstance().sendRequest(new app.protocol.Request("READ_ORG_BY_ACCOUNT"), null)
                .getData().getString("org_id"));
        settings.addDataItem("group_settings", json);
        SdkClient.getInstance().sendRequest(settings, null);
        idle();
    }

    /** Signs in from the app's start, shows the chats tab and taps its new-chat button: the new-chat screen. */
    public static com.belrazo.mepsdk.internal.landing.CreateChatActivity newChatFromList(String email) {
        clearSession();
        com.belrazo.mepsdk.internal.landing.MainActivity window =
                com.belrazo.mepwl.SignInSteps.signInToMainWindow(email, "Secret123!");
        ((com.google.android.material.bottomnavigation.BottomNavigationView)
                window.findViewById(com.belrazo.mepwl.R.id.signin_main_tabs)).setSelectedItemId(1);
        idle();
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(window.findViewById(app.res.ViewIds2.fab));
        idle();
        return start(com.belrazo.mepsdk.internal.landing.CreateChatActivity.class, nextStarted());
    }

    /** The view under root (laid out by shot) showing text, if any part of it is on the screen; else null. */
    public static TextView onScreen(View root, String text) {
        TextView view = findText(root, text);
        return view != null && view.getGlobalVisibleRect(new android.graphics.Rect()) ? view : null;
    }

    /** The shown text views under root whose text starts with prefix. */
    public static java.util.List<TextView> startingWith(View root, String prefix) {
        java.util.List<TextView> found = new java.util.ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix) && root.isShown()) {
            found.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(startingWith(((ViewGroup) root).getChildAt(i), prefix));
            }
        }
        return found;
    }

    /** Signs in from the app's start, shows the profile tab and taps its Contacts row: the contacts screen. */
    public static com.belrazo.mepsdk.contact.ContactsActivity contactsFromProfileTab(String email) {
        clearSession();
        com.belrazo.mepsdk.internal.landing.MainActivity window =
                com.belrazo.mepwl.SignInSteps.signInToMainWindow(email, "Secret123!");
        ((com.google.android.material.bottomnavigation.BottomNavigationView)
                window.findViewById(com.belrazo.mepwl.R.id.signin_main_tabs)).setSelectedItemId(3);
        idle();
        window.findViewById(app.res.ViewIds2.contactsItem).performClick();
        idle();
        return start(com.belrazo.mepsdk.contact.ContactsActivity.class, nextStarted());
    }

    /** In the contacts, opens the toolbar's search and types typed, as a user would (the org holds earlier tests' people too, beyond the list's first page). */
    public static void searchContacts(com.belrazo.mepsdk.contact.ContactsActivity contacts, String typed) {
        androidx.appcompat.widget.Toolbar toolbar = contacts.findViewById(sdk.ViewIds.toolbar);
        toolbar.getMenu().performIdentifierAction(sdk.ViewIds.menuItemSearch, 0);
        idle();
        ((androidx.appcompat.widget.SearchView) toolbar.getMenu().findItem(sdk.ViewIds.menuItemSearch).getActionView())
                .setQuery(typed, false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** From its top, scrolls the list (null: the screen's first) as a user would, half a screen at a time, until the text shows on the phone's screen. */
    public static TextView scrollTo(Activity activity, androidx.recyclerview.widget.RecyclerView list, String text,
            String shot) {
        if (list == null) {
            list = listIn(shot(activity, shot));
        }
        list.scrollToPosition(0);
        idle();
        for (int i = 0; i < 400; i++) {
            TextView view = onScreen(shot(activity, shot), text);
            if (view != null || !list.canScrollVertically(1)) {
                return view;
            }
            list.scrollBy(0, list.getHeight() / 2);
            idle();
        }
        return null;
    }

    /** The first shown list under root, or null. */
    private static androidx.recyclerview.widget.RecyclerView listIn(View root) {
        if (root instanceof androidx.recyclerview.widget.RecyclerView && root.isShown()) {
            return (androidx.recyclerview.widget.RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView found = listIn(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
