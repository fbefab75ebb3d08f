package com.belrazo.mepsdk.timeline;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import com.belrazo.mepsdk.ChatsetTestUtil;

/** Shared steps of the main-window tests. */
public final class HomeTestUtil {
    private HomeTestUtil() {
    }

    /** Lays the window out tall, so lists bind all their rows. */
    public static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 400000);
        return root;
    }

    /** The shown view with that text (after a tall layout), or null. */
    public static TextView shown(Activity activity, String text) {
        return ChatsetTestUtil.findText(layOut(activity), text);
    }

    /**
     * The view with that text, on the screen as laid out at the device's size: the list or scroll view around it
     * scrolled to it first, as a user's swipe does; null if none shows it there.
     */
    public static TextView onScreen(Activity activity, String text) {
        ChatsetTestUtil.idle();
        TextView view = ChatsetTestUtil.findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            return null;
        }
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        ChatsetTestUtil.idle();
        android.graphics.Rect shown = new android.graphics.Rect();
        return view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(shown)
                && shown.height() >= view.getHeight() / 2 ? view : null;
    }

    /** Taps the row showing text on the screen (scrolled to, as onScreen): the nearest view around it that listens. */
    public static void tapOnScreen(Activity activity, String text) {
        View view = onScreen(activity, text);
        if (view == null) {
            throw new AssertionError("no view on the screen shows \"" + text + "\"");
        }
        tapAround(view);
    }

    /** The top of the view in the window. */
    public static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /** Taps the row that shows text: the nearest view around it that listens for taps. */
    public static void tapRow(Activity activity, String text) {
        View view = shown(activity, text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        ChatsetTestUtil.idle();
    }

    /** Taps the view of that id, or the nearest view around it that listens for taps. */
    public static void tapAround(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        ChatsetTestUtil.idle();
    }


    /** The first list under root. */
    public static android.widget.ListView listIn(View root) {
        if (root instanceof android.widget.ListView) {
            return (android.widget.ListView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.ListView found = listIn(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the toolbar's overflow button ("More options"), then its item of that id in the popup it shows. */
    public static void chooseOverflowItem(androidx.appcompat.widget.Toolbar toolbar, int id) {
        java.util.ArrayList<View> more = new java.util.ArrayList<>();
        toolbar.findViewsWithText(more, toolbar.getContext().getString(androidx.appcompat.R.string.abc_action_menu_overflow_description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        org.junit.Assert.assertTrue("the overflow button shows", more.size() == 1 && more.get(0).isShown() && more.get(0).getWidth() > 0);
        more.get(0).performClick();
        ChatsetTestUtil.idle();
        choosePopupItem(id);
    }

    /** Picks the item of that id from the popup menu shown last (its rows laid out, as on a screen). */
    public static void choosePopupItem(int id) {
        View content = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        android.widget.ListView items = listIn(content);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                ChatsetTestUtil.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + id);
    }

    /** Signs in from the launcher and taps the dashboard's actions card: My actions, shown (the caller finishes it). */
    public static Activity myActions(String email) throws ClassNotFoundException {
        app.client.SdkClient.getInstance().clearSession();
        Activity window = com.belrazo.mepwl.SignInSteps.signInToMainWindow(email, "Secret123!");
        tapAround(window.findViewById(app.res.ViewIds2.summary_card));
        window.finish();
        android.content.Intent started = ChatsetTestUtil.nextStarted();
        Activity mine = org.robolectric.Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
        ChatsetTestUtil.idle();
        return mine;
    }

    /** From the launcher, My actions' row of that title tapped: the row's chat opens, then the page it leads to, shown (the caller finishes it). */
    public static Activity openMyAction(String email, String title) throws ClassNotFoundException {
        Activity mine = myActions(email);
        while (ChatsetTestUtil.nextStarted() != null) {
            // screens started before (the app's last started comes first)
        }
        tapRow(mine, title);
        mine.finish();
        Activity chat = com.belrazo.binder.ui.workflow.FlowStepJobs.showStarted(ChatsetTestUtil.nextStarted());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS); // the row's page opens once the chat shows
        ChatsetTestUtil.idle();
        chat.finish();
        android.content.Intent page = ChatsetTestUtil.nextStarted();
        if (page == null) {
            throw new AssertionError("the row of " + title + " opened its chat only");
        }
        return com.belrazo.binder.ui.workflow.FlowStepJobs.showStarted(page);
    }

    /** The user's My actions, from the launcher, in a screenshot: the time of the row of that title (null: not listed). */
    public static String myActionTime(String email, String title, String shot) throws ClassNotFoundException {
        Activity mine = myActions(email);
        com.belrazo.mepwl.SignInSteps.screenshot(mine, shot);
        String time = myActionTime(mine, title);
        mine.finish();
        return time;
    }

    /** The time My actions' row of that title shows (its view on the screen; " checked" after it when its checkmark shows), or null when no row shows the title. */
    public static String myActionTime(Activity mine, String title) {
        View row = onScreen(mine, title);
        while (row != null && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        TextView time = row == null ? null : row.findViewById(app.res.ViewIds2.time);
        boolean checked = row != null && row.findViewById(app.res.ViewIds2.checkmark).isShown();
        return time == null || !time.isShown() ? null : time.getText() + (checked ? " checked" : "");
    }
}
