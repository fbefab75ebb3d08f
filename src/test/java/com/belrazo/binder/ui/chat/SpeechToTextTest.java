/*
 * Drives speech input end to end on a chat screen. The test signs up, creates a chat, clears the
 * session and signs in again through the main window, then opens the chat from the list tab. The
 * microphone permission is granted and the recorder is given a source that reads in real time.
 * SpeechClient.speak supplies the words between two taps on "Speech to text", and the test polls
 * until the composer fills. It then sends and checks that the composer clears and the words show.
 * After the test, the audio source is cleared so later tests do not inherit it.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;
import app.client.SdkClient;
import app.res.ViewIds2;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import speech.SpeechClient;

/** The mic listens, a second tap stops it, the words heard land in the composer and are sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeechToTextTest {
    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void heardWordsLandInTheComposerAndAreSent() {
        // The session is cleared twice: once before signing up, and once after creating the chat,
        // so that the sign-in goes through the main window.
        SdkClient.getInstance().clearSession();
        String me = ChatTestUtil.signUp("Stella");
        ChatTestUtil.createChat("Spoken notes");
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        ChatTestUtil.idle();
        HomeTestUtil.tapRow(window, "Spoken notes");
        // The chat screen is built from the next started intent, which the row tap on the previous
        // line is expected to have produced.
        Activity chat = ChatTestUtil.showStarted(ChatTestUtil.nextStarted());

        // the user lets the app use the microphone, which hears sound in real time
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read sleeps 20 ms and reports the whole requested size as read. This paces the
        // recording like a live microphone, and the recording never runs out on its own.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                pause();
                return size;
            }
        });
        EditText composer = chat.findViewById(ViewIds2.et_message);
        HomeTestUtil.tapOnScreen(chat, "Speech to text");
        SpeechClient.speak("see you at noon");
        // The second tap is what stops listening, so the recognised words are handed to the
        // composer only after it.
        HomeTestUtil.tapOnScreen(chat, "Speech to text");
        // The loop stops as soon as the composer has any text. At most it makes 6000 rounds of
        // about 20 ms each, which is roughly two minutes, before the assertion below fails.
        for (int i = 0; i < 6000 && composer.getText().length() == 0; i++) {
            pause();
            ChatTestUtil.idle();
        }
        assertEquals("see you at noon", composer.getText().toString());
        SignInSteps.screenshot(chat, "stt-composer");

        HomeTestUtil.tapOnScreen(chat, "Send");
        // A successful send is expected to empty the composer.
        assertEquals("", composer.getText().toString());
        assertNotNull(HomeTestUtil.onScreen(chat, "see you at noon"));
        SignInSteps.screenshot(chat, "stt-sent");
    }

    /** Real time passes (the microphone and the server work on their own threads). */
    private static void pause() {
        // An interrupt is turned into an AssertionError, so the test fails instead of going on
        // without the wait.
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
