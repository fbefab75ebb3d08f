package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.emoji2.EmojiPickerActivity;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Issue 7 job 4 (the rest): edit a message, pin it and see it in the chat's pinned list, react to it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MessageEditPinReactTest {
    private static final String TEXT = "see the plan";
    private String bea;
    private UserBinder chat;
    private Activity screen;

    @Before
    public void annPostsToBea() {
        SdkClient.getInstance().clearSession();
        bea = ChatTestUtil.signUp("Bea");
        ChatTestUtil.signUp("Ann");
        chat = ChatTestUtil.createChat("Plans", bea);
        screen = ChatTestUtil.openChat(chat);
        ChatTestUtil.send(screen, TEXT);
    }

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void editsOwnMessage() {
        choose(144);
        EditText input = screen.findViewById(ViewIds2.et_message);
        assertEquals(TEXT, input.getText().toString());

        input.setText("see the new plan");
        ChatTestUtil.idle();
        screen.findViewById(ViewIds2.send_button).performClick();
        ChatTestUtil.idle();
        ChatTestUtil.layout(screen);

        assertNotNull("edited text shown", message("see the new plan"));
        assertNull("old text gone", message(TEXT));
    }

    @Test
    public void pinnedMessageShowsInThePinnedList() {
        choose(143);
        while (ChatTestUtil.nextStarted() != null) {
            // drop what the chat started before
        }
        new OpenChatSetting(RuntimeEnvironment.getApplication(), null, false).execute(chat);
        OpenChatSetting.ChatSettingActivity settings = ChatsetTestUtil.start(OpenChatSetting.ChatSettingActivity.class,
                ChatTestUtil.nextStarted());
        settings.findViewById(ViewIds2.mediaGroup).performClick();
        ChatTestUtil.idle();
        Intent pinned = ChatTestUtil.nextStarted();
        Activity list = ChatsetTestUtil.start(activityClass(pinned), pinned);
        ChatTestUtil.layout(list);

        assertNotNull("the pinned message is listed", ChatsetTestUtil.findText(list.getWindow().getDecorView(), TEXT));
    }

    @Test
    public void reactionShowsUnderTheMessage() {
        screen.finish();
        ChatTestUtil.signIn(bea);
        screen = ChatTestUtil.openChat(chat);
        View row = message(TEXT);
        while (row.getId() != ViewIds2.rootView) {
            row = (View) row.getParent();
        }
        ViewGroup reactions = ((View) row.getParent()).findViewById(R.id.reaction_view);
        ChatsetTestUtil.findText(reactions, "+").performClick();
        ChatTestUtil.idle();

        // The emoji picker answers with the emoji chosen.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(EmojiPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(EmojiPickerActivity.EXTRA_EMOJI, "\uD83D\uDC4D"));
        ChatTestUtil.idle();
        ChatTestUtil.layout(screen);

        assertNotNull("reaction chip shown", message("\uD83D\uDC4D 1"));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private TextView message(String text) {
        return ChatsetTestUtil.findText(screen.getWindow().getDecorView(), text);
    }

    /** Long-presses the message and picks the entry of that id from the menu it opens. */
    private void choose(int menuId) {
        message(TEXT).performLongClick();
        ChatTestUtil.idle();
        HomeTestUtil.choosePopupItem(menuId);
    }
}
