package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.client.SdkClient;
import app.res.DrawableIds;
import app.res.R;
import app.res.ViewIds2;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import contact.FeedRecord;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Holding the record button and letting go on it posts a voice message, shown to the sender and the
 * other member; letting go above it cancels, and a recording with no length is not sent. The other member
 * plays each voice message with a tap on its player and stops it with a second tap.
 * Played again, one played to its end goes on to the next from the same sender.
 * Leaving the chat while one plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VoiceMessageTest {

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
        DataSource.reset();
        ShadowMediaMetadataRetriever.reset();
    }

    @Test
    public void heldRecordingsPostVoiceMessagesBothMembersSee() throws Exception {
        String other = ChatTestUtil.signUp("Ola");
        String me = ChatTestUtil.signUp("Uma");
        ChatTestUtil.createChat("Voice notes", other);
        SdkClient.getInstance().clearSession();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone stand-in: what it recorded is as long as the media player reads it
        DataSource.setFileDescriptorTransform((fd, offset) -> "recording");

        Activity chat = ChatFilesTest.openFromChats(me, "Voice notes");
        View record = chat.findViewById(ViewIds2.btn_audio);
        for (String length : Arrays.asList("2400", "5100")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("recording"),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, length);
            hold(record, 10f);
        }
        hold(record, -80f); // let go above the button: cancelled
        ShadowMediaMetadataRetriever.reset();
        hold(record, 10f); // nothing recorded: refused
        FilesTestUtil.shotOfLatest(chat, "voice-messages-sender");
        assertEquals(Arrays.asList(3000L, 6000L), voiceMessages(chat));
        assertEquals("Read receipt", FilesTestUtil.find(chat.findViewById(ViewIds2.chat_list), R.id.comment_icon).getContentDescription());
        chat.finish();
        SdkClient.getInstance().clearSession();

        Activity theirs = ChatFilesTest.openFromChats(other, "Voice notes");
        FilesTestUtil.shotOfLatest(theirs, "voice-messages-other");
        assertEquals(Arrays.asList(3000L, 6000L), voiceMessages(theirs));
        // each length shows (m:ss), and the sender, named by email as the voice row does
        assertTrue(FilesTestUtil.onScreen(theirs.findViewById(ViewIds2.chat_list), "0:03"));
        assertTrue(FilesTestUtil.onScreen(theirs.findViewById(ViewIds2.chat_list), "0:06"));
        assertTrue(ChatFilesTest.senderShown(theirs.findViewById(ViewIds2.chat_list), me + " - "));

        // The other member plays each (its pause sign shows, its bar fills) and stops it with a second tap
        assertEquals("Voice", FilesTestUtil.find(theirs.findViewById(ViewIds2.chat_list), ViewIds2.playIcon).getContentDescription());
        for (int n = 0; n < 2; n++) {
            int length = (int) (long) voiceMessages(theirs).get(n); // the speaker stand-in: it plays the message's length
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length, 0));
            FlowJobs.tap(players(theirs).get(n));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            FilesTestUtil.shot(theirs, "voice-message-playing-" + n);
            assertEquals("playing", DrawableIds.ic_audio_playing, iconOf(players(theirs).get(n)));
            assertTrue(((ProgressBar) players(theirs).get(n).findViewById(ViewIds2.audio_progress)).getProgress() > 0);
            FlowJobs.tap(players(theirs).get(n));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // a player left running would mark it playing again
            assertEquals("stopped", DrawableIds.ic_audio_play, iconOf(players(theirs).get(n)));
            assertEquals(0, ((ProgressBar) players(theirs).get(n).findViewById(ViewIds2.audio_progress)).getProgress());
        }
        FilesTestUtil.shot(theirs, "voice-messages-stopped");

        // Played again in the same visit, the first plays to its end and goes on to the second (same sender);
        // after the last each row shows its play sign and length, not loading
        Iterator<Long> lengths = voiceMessages(theirs).iterator();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) (long) lengths.next(), 0));
        FlowJobs.tap(players(theirs).get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        FilesTestUtil.shot(theirs, "voice-message-next-playing");
        assertEquals("finished", DrawableIds.ic_audio_play, iconOf(players(theirs).get(0)));
        assertEquals("next playing", DrawableIds.ic_audio_playing, iconOf(players(theirs).get(1)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        FilesTestUtil.shot(theirs, "voice-messages-played-through");
        for (int n = 0; n < 2; n++) {
            View player = players(theirs).get(n);
            assertEquals(DrawableIds.ic_audio_play, iconOf(player));
            assertEquals(View.GONE, player.findViewById(ViewIds2.audio_loading).getVisibility());
            assertEquals(n == 0 ? "0:03" : "0:06", ((TextView) player.findViewById(ViewIds2.audio_duration)).getText().toString());
        }
    }

    /** Leaving the chat (back) while a voice message plays stops it; the app runs on past its end. */
    @Test
    public void leavingTheChatWhileAVoiceMessagePlaysKeepsTheAppRunning() throws Exception {
        String me = ChatTestUtil.signUp("Uma");
        ChatTestUtil.createChat("Voice notes");
        SdkClient.getInstance().clearSession();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("recording"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5100");

        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        window.findViewById(com.belrazo.mepwl.R.id.signin_main_tabs).findViewById(1).performClick();
        ChatTestUtil.idle();
        HomeTestUtil.tapRow(window, "Voice notes");
        ActivityController<OpenChat.ChatActivity> opened =
                Robolectric.buildActivity(OpenChat.ChatActivity.class, ChatTestUtil.nextStarted()).setup();
        OpenChat.ChatActivity chat = opened.get();
        ChatTestUtil.idle();
        hold(chat.findViewById(ViewIds2.btn_audio), 10f);
        FilesTestUtil.layOutScreen(chat);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        FlowJobs.tap(players(chat).get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FilesTestUtil.shot(chat, "voice-message-playing-before-back");
        assertEquals("playing", DrawableIds.ic_audio_playing, iconOf(players(chat).get(0)));

        chat.getOnBackPressedDispatcher().onBackPressed();
        assertTrue("back leaves the chat", chat.isFinishing());
        opened.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // past the message's end
        FilesTestUtil.shot(window, "voice-message-left-playing");
        assertTrue("the chats list still shows", FilesTestUtil.onScreen(window.getWindow().getDecorView(), "Voice notes"));
    }

    /** The players (play sign, bar, length) of the voice messages shown, top to bottom. */
    private static List<View> players(Activity chat) {
        ListView list = chat.findViewById(ViewIds2.chat_list);
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View player = FilesTestUtil.find(list.getChildAt(i), ViewIds2.audioView);
            if (player != null) {
                shown.add(player);
            }
        }
        return shown;
    }

    private static int iconOf(View player) {
        ImageView icon = player.findViewById(ViewIds2.audio_play_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Presses the button, holds it a moment and lets go at y (within the button: > 0). */
    private static void hold(View button, float upY) {
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        ChatTestUtil.idle();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 10f, upY, 0));
        ChatTestUtil.idle();
    }

    /** The lengths of the chat's voice messages (voice rows), shown on the screen. */
    private static List<Long> voiceMessages(Activity chat) {
        ListView list = chat.findViewById(ViewIds2.chat_list);
        List<Long> lengths = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof FeedRecord && ((FeedRecord) row).getItemType() == 10) {
                lengths.add(((FeedRecord) row).getFeed().getBoardComment().getMediaDuration());
            }
        }
        assertTrue("a voice message shows", voiceRow(list));
        return lengths;
    }

    private static boolean voiceRow(View root) {
        if (root.getTag() instanceof FeedRecord && ((FeedRecord) root.getTag()).getItemType() == 10) {
            return root.getGlobalVisibleRect(new Rect());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (voiceRow(((ViewGroup) root).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
