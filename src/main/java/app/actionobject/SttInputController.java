/*
 * Drives a chat composer's input row: a text field with send, add, mention and expand buttons, and
 * a voice button that records audio clips or starts speech to text. `bind` must run first, because
 * it stores the activity and view model, wires every view in `initViews`, and then observes the
 * view model's speech-to-text state and final text. Touches on the voice button feed one gesture
 * detector. A long press records while held, a double tap records hands-free, and a single tap
 * toggles the voice row. The flags `recording`, `longPressed`, `textMode` and `tapped` are shared
 * by the touch listeners, the `timerHandler` messages and the record, stop and cancel methods.
 * Results go out only through the `SttListener` set with `setListener`.
 */
package app.actionobject;


import app.res.AppRegistry;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.workspace.MepCoreManager;

import core.AppContext;
import core.BinderEvents;

import app.util.StringUtils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.Placeholders;
import app.res.StringRes;
import app.res.ViewIds2;

import app.color.ThemeColors;

import app.util2.BinderUtil;
import app.util2.MemberListUtils;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.chat.ChatViewModel;
import com.belrazo.binder.ui.chat.EditorViewModel;
import com.belrazo.binder.ui.chat.MentionDialog;
import com.belrazo.binder.ui.chat.MXSpeechRecognizer;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.chat.AudioRecorder;
import com.belrazo.binder.ui.chat.SttState;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import layer.LayerHolder;
import resource.Resource;
import app.res.FeatureFlags;
import org.apache.commons.lang3.time.DurationFormatUtils;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Instances are made by `create()` and configured through chained setters that return `this`. Most
 * setters touch views, so they need `bind` to have run first.
 */
public class SttInputController {

    private static final String tag = "n0";
    /**
     * Set to true only by a double-tap start. While it is true, `resumeRecordingIfNeeded` restarts
     * recording, message 4 is ignored, and the slide-to-cancel indicator accepts drags.
     */
    private boolean textMode = false;
    /**
     * Set by a single tap that is confirmed. It makes `setTextOrVoiceMode(true)` show the status
     * text and schedule the 3-second revert. Every reset path clears it again.
     */
    private boolean tapped = false;
    private EmojiconAutoMentionedTextView inputText;
    private MaterialButton textButton;
    private MaterialButton sendButton;
    private LinearLayout sttLayout;
    private RelativeLayout slideLayout;
    private TextView statusText, timerText;
    private ImageView floatingVoiceIcon;
    private Button expandButton;
    /**
     * Mirrors the last mode that `setTextOrVoiceMode` actually applied. Callers re-read it because
     * a live meeting can refuse voice mode.
     */
    private boolean textOrVoiceClicked = false;
    /**
     * True only while a hold-to-record gesture is active. It gates dragging the voice button and
     * the delayed stop when the finger is lifted.
     */
    private boolean longPressed;
    private boolean recording;
    /**
     * Stored by `setSttVisible`. The add button shows through `updateTextButtonVisibility` only
     * when this is true.
     */
    private boolean micVisible = false;
    /**
     * Set only through `setSttEnabled`. It is one of the three conditions in `canUseStt`.
     */
    private boolean sttEnabled = false;

    private ChatViewModel viewModel;
    private FragmentActivity activity;
    private Button mentionButton;

    private SttListener listener;

    private LayerHolder mentionAdapter;
    private STTViewHelper sttHelper;
    private MaterialButton voiceButton;
    private ViewGroup containerView;

    /**
     * These are the resting x positions of the voice button and the slide layout, captured on the
     * first touch. A value of 0 means "not captured yet". `resetVoiceButton` animates both views
     * back to these positions.
     */
    private float voiceStartX = 0, textStartX = 0;
    private int[] windowLocation = new int[2];
    /**
     * A value of 0 tells the first timer tick to take the current time as the start of the
     * recording.
     */
    private long startTimeMillis = 0;

    private ImageView recordIndicator;
    private AlphaAnimation blinkAnimation;

    /**
     * Created with the no-argument `Handler` constructor, so it runs on the looper of the thread
     * that builds the controller. It also posts the delayed focus after a speech-to-text result.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Timer tick. It reschedules itself every 200 ms while recording and writes the
                // elapsed time in m:ss. For example, 1200 ms shows "0:01". Once 59800 ms have
                // passed, it stops the recording instead of rescheduling.
                case 0:
                    long currentTimeMillis = System.currentTimeMillis();
                    if (startTimeMillis == 0) {
                        startTimeMillis = currentTimeMillis;
                    }
                    long time = currentTimeMillis - startTimeMillis;
                    if (time >= 59800) {
                        stopRecording();
                    } else if (recording) {
                        if (timerText != null) {
                            timerText.setText(DurationFormatUtils.formatDuration(time, "m:ss"));
                        }
                        Message message = obtainMessage(0);
                        sendMessageDelayed(message, 200);
                    }
                    break;
                // Sent 3000 ms after a single tap opened voice mode. It clears the gesture flags
                // and returns the row to text input.
                case 3:
                    timerHandler.removeMessages(3);
                    longPressed = false;
                    textMode = false;
                    tapped = false;
                    if (!longPressed && !textMode) {
                        setTextOrVoiceMode(false);
                    }
                    break;

                // Sent 300 ms after a held voice button is released. It does nothing when a double
                // tap has set `textMode`. Otherwise it stops any recording and returns the row to
                // text input.
                case 4:
                    timerHandler.removeMessages(4);
                    if (textMode) {
                        return;
                    }
                    longPressed = false;
                    textMode = false;
                    tapped = false;
                    if (recording) {
                        stopRecording();
                    }
                    setTextOrVoiceMode(false);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Called only from `bind`, after `activity` and `viewModel` are set. The gesture detector, the
     * floating icon and `STTViewHelper` all need those two fields.
     */
    private void initViews(View root) {
        sttHelper = new STTViewHelper(activity, root, viewModel, activity);
        textButton = root.findViewById(ViewIds2.textButton);
        textButton.setOnClickListener(this::onTextButtonClick);
        containerView = root.findViewById(ViewIds2.container);
        sttLayout = root.findViewById(ViewIds2.sttLayout);
        statusText = root.findViewById(ViewIds2.statusText);
        timerText = root.findViewById(ViewIds2.timerText);
        slideLayout = root.findViewById(ViewIds2.slideLayout);
        recordIndicator = root.findViewById(ViewIds2.recordIndicator);
        voiceButton = root.findViewById(ViewIds2.voiceButton);
        expandButton = root.findViewById(ViewIds2.expandButton);
        expandButton.setOnClickListener(this::onMentionClick);
        mentionButton = root.findViewById(ViewIds2.mentionButton);
        if (AppRegistry.isLoggedIn()) {
            mentionButton.setVisibility(View.VISIBLE);
        } else {
            mentionButton.setVisibility(View.GONE);
        }
        // The mention button is shown only for a logged-in user with an empty field. Clicking it
        // routes to `onSttIconClick`, which starts the speech-to-text engine.
        mentionButton.setOnClickListener(this::onVoiceButtonClick);

        sendButton = root.findViewById(ViewIds2.sendButton); //send message
        sendButton.setOnClickListener(this::onSendClick);

        inputText = root.findViewById(ViewIds2.inputText);
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit recomputes the controls. A non-empty field hides the voice and
                // mention buttons and shows an enabled send button, subject to the access and STT
                // checks.
                boolean hasText = !TextUtils.isEmpty(s);
                updateSendButton();
                updateVoiceButtonVisibility(!hasText);
                if (textButton != null) {
                    updateAddButton();
                }
                if (mentionButton != null) {
                    mentionButton.setVisibility(!hasText && AppRegistry.isLoggedIn() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The expand button, which opens the larger editor dialog, appears once the text
                // wraps to 4 or more lines.
                if (inputText.getLineCount() >= 4) {
                    expandButton.setVisibility(View.VISIBLE);
                } else {
                    expandButton.setVisibility(View.GONE);
                }
            }
        });

        inputText.setOnFocusChangeListener(this::onInputFocusChanged);
        inputText.setOnLongClickListener(this::onInputLongClick);
        inputText.setOnClickListener(this::onInputClick);
        TextView slideCancelIndicator = root.findViewById(ViewIds2.slideCancelIndicator);

        // Lays out the row in text mode before any touch handler can change the mode.
        setTextOrVoiceMode(false); //default mode is text input mode

        if (slideCancelIndicator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (AndroidUtils.isDarkMode(AppContext.getTopActivity())) {
                    TextViewCompat.setCompoundDrawableTintList(slideCancelIndicator, ColorStateList.valueOf(Color.WHITE));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(slideCancelIndicator, null);
                }
            }

            // Lets the user drag the recording strip during a hands-free (double-tap) recording. A
            // move of more than a third of the screen width to the left cancels the recording.
            slideCancelIndicator.setOnTouchListener(new View.OnTouchListener() {
                float lastX = 0;
                float startX = 0;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = event.getRawX();
                            // `startX` keeps the press position for the whole gesture. A value of
                            // 0 means no gesture is in progress, and it is reset after a cancel or
                            // on lift.
                            if (startX == 0) {
                                startX = lastX;
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (recording && textMode) {
                                float XDiff = lastX - event.getRawX();
                                slideTextLayout(XDiff);
                                lastX = event.getRawX();
                                // The threshold uses integer division. For example, on a 1080 px
                                // wide screen it is -360, so a drag from 900 to 530 (-370) cancels
                                // the recording.
                                if ((event.getRawX() - startX) < -(FragmentNavigator.getScreenSize(activity).width / 3)) {
                                    cancelRecording();
                                    if (startX != 0) {
                                        startX = 0;
                                        resetVoiceButton();
                                    }
                                }
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            if (startX != 0) {
                                startX = 0;
                                resetVoiceButton();
                            }
                            break;

                        default:
                    }

                    return true;
                }
            });
        }

        if (voiceButton != null) {
            final GestureDetectorCompat voiceButtonGestureDetector = new GestureDetectorCompat(activity, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                // Hold-to-record starts here. It is ignored during hands-free recording and
                // whenever the listener refuses permission.
                @Override
                public void onLongPress(MotionEvent e) {
                    if (textMode) {
                        return;
                    }
                    if (!runIfAllowed(null)) {
                        return;
                    }
                    timerHandler.removeMessages(3);
                    longPressed = true;
                    textMode = false;
                    tapped = false;
                    // Voice mode has to be active before recording. `textOrVoiceClicked` is
                    // checked again because `setTextOrVoiceMode(true)` clears it during a live
                    // meeting, and then the long press is abandoned.
                    if (!textOrVoiceClicked) {
                        setTextOrVoiceMode(true);
                        if (!textOrVoiceClicked) {
                            longPressed = false;
                            return;
                        }
                    }
                    // Icon 103 keeps the current background. The floating 88dp microphone is
                    // centred over the button so it can follow the finger while the button slides.
                    updateVoiceButtonIcon(103);
                    startRecording();
                    positionFloatingIcon();
                    floatingVoiceIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });

            voiceButtonGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // `tapped` blocks a second confirmed tap until a reset. A tap during
                    // hands-free recording stops it and returns to text mode. Any other tap opens
                    // voice mode with the status text and the 3-second revert.
                    if (!tapped) {
                        tapped = true;
                        if (textMode) {
                            longPressed = false;
                            textMode = false;
                            tapped = false;
                            if (recording) {
                                stopRecording();
                            }
                            setTextOrVoiceMode(false);
                        } else {
                            setTextOrVoiceMode(true);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

                // A double tap toggles hands-free recording. Flags are cleared before
                // `stopRecording` so that `resumeRecordingIfNeeded` does not restart it.
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!runIfAllowed(null)) {
                        return false;
                    }
                    if (recording) {
                        longPressed = false;
                        textMode = false;
                        tapped = false;
                        stopRecording();
                        setTextOrVoiceMode(false);
                    } else {
                        // Cancels any pending 3-second revert before it can close voice mode in
                        // the middle of a recording. If a live meeting refuses voice mode,
                        // `textMode` is rolled back.
                        timerHandler.removeMessages(3);
                        longPressed = false;
                        textMode = true;
                        tapped = false;
                        if (!textOrVoiceClicked) {
                            setTextOrVoiceMode(true);
                            if (!textOrVoiceClicked) {
                                textMode = false;
                                return true;
                            }
                        }
                        updateVoiceButtonIcon(104);
                        startRecording();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            // All touches on the voice button pass through this listener. It handles
            // slide-to-cancel itself, then forwards every event to the gesture detector and
            // consumes it by returning true.
            voiceButton.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;
                float lastX = 0;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The resting positions are read lazily on the first touch, after layout has
                    // placed the views.
                    if (voiceStartX == 0) voiceStartX = voiceButton.getX();
                    if (textStartX == 0) textStartX = slideLayout.getX();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // While recording, the press position is not reset. This keeps the
                            // second tap of a double tap from disturbing a drag origin.
                            if (!recording) {
                                lastX = event.getRawX();
                                if (startX == 0) {
                                    startX = lastX;
                                }
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Only a hold-to-record gesture drags the voice button. The cancel
                            // threshold is a third of the screen width, as on the slide indicator.
                            if (recording && longPressed) {
                                float XDiff = lastX - event.getRawX();
                                slideVoiceButton(XDiff);
                                lastX = event.getRawX();
                                if ((event.getRawX() - startX) < -(FragmentNavigator.getScreenSize(activity).width / 3)) {
                                    cancelRecording();
                                    if (startX != 0) {
                                        startX = 0;
                                        resetVoiceButton();
                                    }
                                }
                            }
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (listener != null) {
                                listener.onTouchReleased();
                            }
                            // A delayed message 4 stops the held recording instead of an immediate
                            // stop. It is discarded if a double tap has set `textMode` in the
                            // meantime.
                            if (longPressed) {
                                timerHandler.sendEmptyMessageDelayed(4, 300);
                                if (startX != 0) {
                                    startX = 0;
                                    resetVoiceButton();
                                }
                            }
                            floatingVoiceIcon.setVisibility(View.GONE);
                            break;

                        default:
                    }

                    voiceButtonGestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(tag, "setTextOrVoiceButtonClick(), mTextOrVoiceButton is null.");
        }

        // The floating icon is added straight to the window's decor view, so its translation is
        // measured in window coordinates. This matches `getLocationInWindow` in
        // `positionFloatingIcon`.
        floatingVoiceIcon = new ImageView(activity);
        floatingVoiceIcon.setImageResource(DrawableIds.micIcon);
        floatingVoiceIcon.setScaleType(ImageView.ScaleType.CENTER);

        Drawable background = ResourcesCompat.getDrawable(activity.getResources(), DrawableIds.circleBackground, null);
        // The filter multiplies the RGB channels by zero and then adds the theme tint, which
        // paints the whole circle in the background-tint colour.
        background.setColorFilter(new LightingColorFilter(0xFF000000, ThemeColors.getThemeColor(activity, ColorRes.backgroundTint, 0)));

        floatingVoiceIcon.setBackground(background);
        floatingVoiceIcon.setColorFilter(ThemeColors.getThemeColor(activity, ColorRes.iconTint, 0));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(floatingVoiceIcon, FragmentNavigator.dpToPx(activity, 88.0f), FragmentNavigator.dpToPx(activity, 88.0f));
        // A missing ACL manager counts as "allowed" in both checks. STT also needs the global
        // feature flag. Note that `canUseStt` here does not include `sttEnabled`, unlike the
        // `canUseStt()` method.
        floatingVoiceIcon.setVisibility(View.GONE);
        boolean canPerformAction = MepCoreManager.getInstance().getAclManager() != null ? MepCoreManager.getInstance().getAclManager().canView() : true;
        boolean canUseStt = (MepCoreManager.getInstance().getAclManager() != null ? MepCoreManager.getInstance().getAclManager().canLinkMeet() : true) && FeatureFlags.isSttEnabled();
        // Send starts disabled when the field is empty. Without view permission, the send button
        // and the text field are removed from the layout.
        sendButton.setEnabled(canPerformAction && !TextUtils.isEmpty(inputText.getText().toString()));
        sendButton.setVisibility(canPerformAction ? View.VISIBLE : View.GONE);
        if (voiceButton != null) {
            voiceButton.setEnabled(canUseStt);
            voiceButton.setVisibility(canUseStt ? View.VISIBLE : View.GONE);
        }
        inputText.setFocusable(canPerformAction);
        inputText.setEnabled(canPerformAction);
        inputText.setVisibility(canPerformAction ? View.VISIBLE : View.GONE);
    }

    /**
     * Each speech-to-text state change from the view model is passed to the listener unchanged.
     */
    private void onSttMessage(SttState msg) {
        if (listener != null) {
            listener.onSttResult(msg);
        }
    }

    public static SttInputController create() {
        return new SttInputController();
    }

    /**
     * Only a COMPLETED resource is applied. The recognised text replaces the field, input is
     * unblocked, and focus moves after 100 ms so the new text is laid out first.
     */
    private void onSttStateChanged(FragmentActivity fragment, Resource state) {
        if (state != null) {
            if (state.getStatus() == Resource.ResourceStatus.COMPLETED) {
                if (inputText != null) {
                    unblockInput();
                    inputText.setText((CharSequence) state.getData());
                    timerHandler.postDelayed(() -> focusInputAndShowKeyboard(fragment), 100);
                }
            } else {
                Log.w(tag, "onViewCreated: state ignored!");
            }
        }
    }

    /**
     * Puts the cursor after the last character before focusing and showing the keyboard.
     */
    private void focusInputAndShowKeyboard(FragmentActivity fragment) {
        inputText.setSelection(inputText.getText().length());
        inputText.requestFocus();
        FragmentNavigator.focusAndShowKeyboard(fragment, inputText);
    }

    /**
     * On every focus change, gained or lost, the window is set to resize for the keyboard. A
     * missing activity skips this entirely.
     */
    private void onInputFocusChanged(View v, boolean hasFocus) {
        if (activity == null) {
            return;
        }
        if (hasFocus) {
            if (listener != null) {
                listener.onInputActive();
            }
        }

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Returning false lets the field's own long-click handling, such as text selection, still run.
     */
    private boolean onInputLongClick(final View view) {
        if (listener != null) {
            listener.onInputActive();
        }
        focusInput(true);
        return false;
    }

    private void onInputClick(View view) {
        if (listener != null) {
            listener.onInputActive();
        }
    }

    /**
     * Clicking the unselected add button hides the keyboard before the listener reacts, for
     * example to open a file selector.
     */
    private void onTextButtonClick(View view) {
        if (!view.isSelected()) {
            focusInput(false);
        }
        if (listener != null) {
            listener.onButtonClicked(view);
        }
    }

    /**
     * Opens the mention dialog through an activity-scoped `EditorViewModel`. The current text,
     * cursor position and adapter go in, and the text, selection and send callbacks bring edits
     * back to this field.
     */
    private void onMentionClick(View view) {
        EditorViewModel vm = new ViewModelProvider(activity).get(EditorViewModel.class);
        vm.setMentionAdapter(mentionAdapter);
        vm.setInitialText(inputText.getText().toString());
        vm.setTextUpdater(this::setInputText);
        vm.setSelectionUpdater(this::setInputSelection);
        vm.setSendHandler(this::performSendClick);
        MentionDialog.FACTORY.show(activity.getSupportFragmentManager(), activity.getString(StringRes.sttTitle), Selection.getSelectionStart(inputText.getText()));
    }

    private void onVoiceButtonClick(View view) {
        onSttIconClick(view);
    }

    /**
     * Text that is empty after removing spaces and newlines is ignored. For example, " \n " is not
     * sent. Otherwise the field is cleared and the original, untrimmed text goes to the listener.
     */
    private void onSendClick(View view) {
        String strInputText = inputText.getText().toString();
        if (!TextUtils.isEmpty(strInputText) && !TextUtils.isEmpty(strInputText.replace(" ", "").replace("\n", ""))) {
            inputText.setText("");
            if (!TextUtils.isEmpty(strInputText) && listener != null) {
                listener.onTextSubmitted(strInputText);
            }
        }
    }

    /**
     * Callback for the mention editor. It replaces the field's text with the dialog's text.
     */
    private kotlin.Unit setInputText(CharSequence text) {
        inputText.setText(text);
        return null;
    }

    /**
     * Copies the cursor position from the dialog's text into the field.
     */
    private kotlin.Unit setInputSelection(CharSequence text) {
        int idx = Selection.getSelectionStart(text);
        Selection.setSelection(inputText.getText(), idx);
        return null;
    }

    /**
     * Sending from the dialog reuses the send button's click path, so the same whitespace check
     * applies. The message argument is not read.
     */
    private kotlin.Unit performSendClick(String message) {
        sendButton.performClick();
        return null;
    }

    /**
     * `false` lays out the full-width text row and resets the icon. `true` collapses the text row
     * to 1×1 px for voice mode, unless a live meeting is in progress, in which case a warning is
     * shown and the mode stays unchanged.
     */
    private void setTextOrVoiceMode(boolean isClicked) {
        Log.d(tag, "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (voiceButton == null) {
            return;
        }

        textOrVoiceClicked = isClicked;
        if (!isClicked) {
            timerHandler.removeMessages(3);
            sttLayout.setVisibility(View.VISIBLE);
            // The end margin leaves room for the voice button, but only while that button is
            // actually shown.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (voiceButton.isShown()) {
                params.setMarginEnd(activity.getResources().getDimensionPixelSize(Placeholders.sttSpacing));
            }
            sttLayout.setLayoutParams(params);
            updateVoiceButtonIcon(101);
            statusText.setVisibility(View.GONE);
        } else {
            if (MeetManager.isInMeeting() && MeetManager.getCurrentMeeting().isLive()) {
                MXAlertDialog.showMessage(AppContext.getTopActivity(), AppContext.getString(StringRes.sttInMeetingWarning), null);
                textOrVoiceClicked = false;
                return;
            }
            sttLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
            sttLayout.setLayoutParams(params);
            updateVoiceButtonIcon(102);
            // Only a tap, not a long press or double tap, schedules the automatic return to text
            // mode after 3 seconds.
            if (tapped) {
                timerHandler.sendEmptyMessageDelayed(3, 3000);
            }
            statusText.setVisibility(tapped ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Speech to text starts only from the idle state. The listener receives `startSttEngine` as a
     * deferred action and may run it later. A true result starts the engine immediately.
     */
    private void onSttIconClick(View view) {
        Log.d(tag, "performSttIconClick: ");
        switch (viewModel.currentSttState()) {
            case STT_IDLE:
                if (runIfAllowed(() -> startSttEngine())) {
                    startSttEngine();
                }
                break;
            default:
                Log.w(tag, "performSttIconClick: status ignored!");
        }
    }

    /**
     * Any running speech recogniser is stopped first. Then the recorder is prepared, the
     * slide-to-cancel strip is shown, and the listener gets the file path, which may be null,
     * before capture begins.
     */
    private void startRecording() {
        broadcastStopStt();

        AudioRecorder.getInstance().prepareRecording();
        String filePath = AudioRecorder.getInstance().getRecordAbsPath();
        if (filePath == null) {
            Log.e(tag, "getRecordAbsPath() returns null");
        }
        showRecordingState(true);
        if (listener != null) {
            listener.onRecordPathReady(filePath);
        }

        beginRecording();
    }

    /**
     * Centres the floating icon over the voice button. For example, a 120 px button at window
     * (900,1800) has its centre at (960,1860), so a 264 px icon is translated to (828,1728).
     */
    private void positionFloatingIcon() {
        voiceButton.getLocationInWindow(windowLocation);

        int centerX = windowLocation[0] + voiceButton.getWidth() / 2;
        int centerY = windowLocation[1] + voiceButton.getHeight() / 2;

        float x = (centerX - floatingVoiceIcon.getWidth() / 2f);
        float y = (centerY - floatingVoiceIcon.getHeight() / 2f);

        floatingVoiceIcon.setTranslationX(x);
        floatingVoiceIcon.setTranslationY(y);
    }

    /**
     * Both the argument and `micVisible` must be true. `updateAddButton` also sets this button's
     * visibility, so the most recent call decides.
     */
    private void updateTextButtonVisibility(boolean visible) {
        if (visible && micVisible) {
            textButton.setVisibility(View.VISIBLE);
        } else {
            textButton.setVisibility(View.GONE);
        }
    }

    /**
     * 101 and 102 clear the background and show the microphone, 103 shows the microphone only, and
     * 104 shows the recording icon. Any other value changes nothing.
     */
    private void updateVoiceButtonIcon(int state) {
        if (voiceButton == null) {
            return;
        }
        switch (state) {
            case 101:
            case 102:
                voiceButton.setBackgroundResource(0);
                voiceButton.setIconResource(DrawableIds.micIcon);
                break;
            case 103:
                voiceButton.setIconResource(DrawableIds.micIcon);
                break;
            case 104:
                voiceButton.setIconResource(DrawableIds.recordingIcon);
                break;
        }
    }

    /**
     * The record indicator fades from fully visible to invisible and back every 700 ms, repeating
     * until the animation is cancelled.
     */
    private void startBlinkAnimation() {
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(700);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        recordIndicator.startAnimation(blinkAnimation);
    }


    /**
     * While recording, the slide-to-cancel strip replaces the status text. Afterwards the status
     * text is shown again.
     */
    private void showRecordingState(boolean show) {
        if (show) {
            statusText.setVisibility(View.GONE);
            slideLayout.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.VISIBLE);
            slideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The voice button shows only when the caller allows it and `canUseStt()` passes.
     */
    private void updateVoiceButtonVisibility(boolean visible) {
        if (visible && canUseStt()) {
            voiceButton.setVisibility(View.VISIBLE);
        } else {
            voiceButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the voice button and the strip by the same amount and keeps the floating icon on top
     * of the button.
     */
    private void slideVoiceButton(float xDiff) {
        animateSlideViews(xDiff, xDiff);
        positionFloatingIcon();
        floatingVoiceIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The views move by the given deltas. A positive delta moves them left. The voice button is
     * clamped to the screen: with a 1080 px screen and a 120 px button, it stays between 0 and
     * 960. The strip is not clamped.
     */
    private void animateSlideViews(float XDiff, float XDiffText) {
        float destinationX = voiceButton.getX() - XDiff;
        if (destinationX < 0) {
            destinationX = 0;
        } else if (destinationX > FragmentNavigator.getScreenSize(activity).width - voiceButton.getWidth()) {
            destinationX = FragmentNavigator.getScreenSize(activity).width - voiceButton.getWidth();
        }

        float destinationXText = slideLayout.getX() - XDiffText;

        ObjectAnimator animatorText = ObjectAnimator.ofFloat(slideLayout, "x", slideLayout.getX(), destinationXText);
        ObjectAnimator animatorVoiceButton = ObjectAnimator.ofFloat(voiceButton, "x", voiceButton.getX(), destinationX);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorVoiceButton, animatorText);
        // A zero duration makes each move jump straight to the finger position.
        set.setDuration(0);
        set.start();
    }

    /**
     * Used only by the slide indicator. It moves the strip alone, because the voice button stays
     * put during hands-free recording.
     */
    private void slideTextLayout(float xDiff) {
        float destinationXText = slideLayout.getX() - xDiff;
        ObjectAnimator animatorText = ObjectAnimator.ofFloat(slideLayout, "x", slideLayout.getX(), destinationXText);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorText);
        set.setDuration(0);
        set.start();
    }

    /**
     * Finishes a recording normally. The listener is notified, the recorder is stopped with
     * `false` (where `cancelRecording` passes `true`), orientation is unlocked except on Android
     * 8.0, and the clip is measured and reported.
     */
    private void stopRecording() {
        if (listener != null) {
            listener.onRecordingStopped();
        }
        AudioRecorder.getInstance().stopRecording(false);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockOrientation(false, activity);
        }
        recording = false;
        uploadRecording();
        showRecordingState(false);
        blinkAnimation.cancel();
        // If `textMode` is still set at this point, for example when the 59.8 s limit ends a
        // hands-free recording, a new recording starts at once.
        resumeRecordingIfNeeded();
    }

    /**
     * The broadcast is sent synchronously, so receivers have stopped the recogniser before the
     * recorder takes the microphone.
     */
    private void broadcastStopStt() {
        if (MXSpeechRecognizer.INSTANCE.isRecording()) {
            // Send a stop broadcast to notify
            Log.d(tag, "stopSttRecording: broadcasting...");
            Intent localIntent = new Intent(BinderEvents.ACTION_STOP_STT);
            LocalBroadcastManager.getInstance(activity).sendBroadcastSync(localIntent);
        }
    }

    /**
     * Reads the clip's duration from its metadata. If reading fails, it logs and reports nothing.
     * If there is no path or activity, it also does nothing.
     */
    private void uploadRecording() {
        String path = AudioRecorder.getInstance().getRecordAbsPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }

        if (activity != null) {
            long duration = 0L;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try (FileInputStream inputStream = new FileInputStream(path)) {
                retriever.setDataSource(inputStream.getFD());

                String durationMillis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!StringUtils.isEmpty(durationMillis)) {
                    duration = Long.parseLong(durationMillis);
                }
            } catch (Throwable e) {
                Log.e(tag, "uploadRecording()", e);
                return;
            } finally {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.release();
                    } else {
                        retriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Clips of 0.8 s or less are discarded through `cancelRecording`. For example, 800 ms
            // is cancelled and 801 ms is reported with its path and duration.
            double seconds = duration / 1000.0;
            // too short
            if (seconds <= 0.8) {
                cancelRecording();
                return;
            }
            if (listener != null) {
                listener.onRecordingSaved(path, duration);
            }
        }
    }

    /**
     * Moves each view back by its offset from the resting position. For example, a button at 700
     * with a resting position of 900 gives XDiff = -200, so its destination is 700 - (-200) = 900.
     */
    private void resetVoiceButton() {
        float XDiff = voiceButton.getX() - voiceStartX;
        float XDiffText = slideLayout.getX() - textStartX;
        animateSlideViews(XDiff, XDiffText);
        // Both scale animators run from 1.0 to 1.0, so the button always ends at normal size.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(voiceButton, "scaleX", 1.0f, 1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(voiceButton, "scaleY", 1.0f, 1.0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorX, animatorY);
        set.setDuration(500);
        set.start();
        positionFloatingIcon();
        floatingVoiceIcon.setVisibility(View.GONE);
    }

    /**
     * Any running recogniser is stopped before `STTViewHelper` starts a new session.
     */
    private void startSttEngine() {
        Log.d(tag, "beforeStartStt: ");
        broadcastStopStt();
        sttHelper.start();
    }

    /**
     * Without a listener, nothing that needs permission can start: long press, double tap and
     * speech to text all stop here.
     */
    private boolean runIfAllowed(Runnable caller) {
        if (listener != null) {
            return listener.tryStartRecording(caller);
        }
        return false;
    }

    /**
     * Send shows when there is text, or when STT is unavailable so no voice button would fill its
     * place. It is enabled only with text and view permission. When send is hidden, the text row
     * gets an end margin instead.
     */
    private void updateSendButton() {
        boolean hasText = !TextUtils.isEmpty(this.inputText.getText());
        boolean sendVisible = hasText || !canUseStt();
        if (sendButton != null) {
            boolean canTalk = MepCoreManager.getInstance().getAclManager() != null ?
                    MepCoreManager.getInstance().getAclManager().canView() : true;
            sendButton.setVisibility(sendVisible && canTalk ? View.VISIBLE : View.GONE);
            sendButton.setEnabled(canTalk && hasText);
            ViewGroup.MarginLayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (!sendVisible) {
                layoutParams.setMargins(0, 0, activity.getResources().getDimensionPixelSize(Placeholders.sttSpacing), 0);
            } else {
                layoutParams.setMargins(0, 0, 0, 0);
            }
            sttLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Public, and also called at the end of every `stopRecording`.
     */
    public void resumeRecordingIfNeeded() {
        if (recording || textMode) {
            startRecording();
        }
    }

    /*
        Cancels the current recording and resets the voice input state.
     */
    private void cancelRecording() {
        AudioRecorder.getInstance().stopRecording(true); //cancel recording
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockOrientation(false, activity);
        }
        // Every gesture flag except `tapped` is cleared before the row returns to text mode. This
        // way `resumeRecordingIfNeeded` and message 4 cannot restart or stop anything afterwards.
        recording = false;
        longPressed = false;
        textMode = false;
        showRecordingState(false);
        setTextOrVoiceMode(false);
        blinkAnimation.cancel();
        if (listener != null) {
            listener.onRecordingCancelled();
        }
    }

    /**
     * All three conditions must hold. A missing ACL manager counts as permitting meetings.
     */
    private boolean canUseStt() {
        boolean feasibleSession = MepCoreManager.getInstance().getAclManager() != null ?
                MepCoreManager.getInstance().getAclManager().canLinkMeet() : true;
        return sttEnabled && feasibleSession && FeatureFlags.isSttEnabled();
    }

    /**
     * Updates the selection only when it actually changes.
     */
    public void setSelectedState(boolean selected) {
        if (textButton != null && textButton.isSelected() != selected) {
            textButton.setSelected(selected);
        }
    }

    /**
     * Records the flag and applies it to the add button at once.
     */
    public SttInputController setSttVisible(boolean visible) {
        micVisible = visible;
        updateTextButtonVisibility(micVisible);
        return this;
    }

    /**
     * Needs `bind` first, because `inputText` is assigned there.
     */
    public SttInputController setHintRes(int hintRes) {
        inputText.setHint(hintRes);
        return this;
    }

    public SttInputController setListener(SttListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The adapter is always stored for the expand dialog. It is attached to the field only if
     * `bind` has already run. Typing a mention filters the adapter, and dismissing the list
     * refreshes member status.
     */
    public SttInputController setMentionAdapter(LayerHolder memberAdapter) {
        this.mentionAdapter = memberAdapter;

        if (inputText != null) {
            inputText.setAdapter(mentionAdapter);

            inputText.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMention(CharSequence mentionedText) {
                    if (mentionAdapter != null) {
                        mentionAdapter.setFilter(mentionedText.toString());
                    }
                }

                @Override
                public void onMentionDismiss() {
                    if (mentionAdapter != null) {
                        MemberListUtils.refreshMemberStatus(mentionAdapter);
                    }
                }
            });
        }
        return this;
    }

    /**
     * Refreshes both the voice button and the send button layout, since each depends on
     * `canUseStt()`.
     */
    public SttInputController setSttEnabled(boolean enabled) {
        sttEnabled = enabled;
        updateVoiceButtonVisibility(sttEnabled);
        updateSendButton();
        return this;
    }

    /**
     * `true` focuses the field and shows the keyboard. `false`, or a missing field, hides the
     * keyboard and clears focus.
     */
    protected void focusInput(boolean focus) {
        if (focus && inputText != null) {
            inputText.requestFocus();
            AndroidUtils.showSoftKeyboard(activity, inputText);
        } else {
            AndroidUtils.hideSoftKeyboard(activity, inputText);
            if(inputText!=null){
                inputText.clearFocus();
            }
        }
    }

    /**
     * Does nothing after `release`, because `sttHelper` is then null.
     */
    public void startEditing() {
        Log.d(tag, "startEditing: ");
        if (sttHelper != null) {
            sttHelper.prepareEditing();
        }
    }

    /**
     * Sets `recording` before the first timer tick, which only reschedules while it is true.
     * Orientation is locked except on Android 8.0. `startTimeMillis` is zeroed so the tick counts
     * from now.
     */
    public void beginRecording() {
        recording = true;
        if (listener != null) {
            listener.onRecordingStarted();
        }
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockOrientation(true, activity);
        }
        AudioRecorder.getInstance().start();
        startTimeMillis = 0;
        timerHandler.sendEmptyMessage(0);
        startBlinkAnimation();
    }

    /**
     * A running recording is cancelled, not saved, and pending timer ticks are dropped. The
     * keyboard is closed in every case.
     */
    public void endRecording() {
        if (recording) {
            cancelRecording();
            if (timerHandler != null) {
                timerHandler.removeMessages(0);
            }
        }
        focusInput(false);
    }

    /**
     * Safe to call more than once, because the helper is released once and then set to null.
     */
    public void release() {
        if (sttHelper != null) {
            sttHelper.release();
            sttHelper = null;
        }
    }

    /**
     * Blocks input on the field. `unblockInput` reverses this, and it also runs when a
     * speech-to-text result arrives.
     */
    public void hideKeyboard() {
        AndroidUtils.blockInput(inputText);
    }

    public void unblockInput() {
        AndroidUtils.unblockInput(inputText);
    }

    /**
     * Fields are set before `initViews` because the view wiring uses them. Observers are
     * registered last, against the given activity's lifecycle.
     */
    public SttInputController bind(FragmentActivity fragment, View root, ChatViewModel model) {
        activity = fragment;
        viewModel = model;
        initViews(root);

        viewModel.getSttState().observe(fragment, this::onSttMessage);
        viewModel.getTextResult().observe(fragment, state -> onSttStateChanged(fragment, state));
        return this;
    }

    // The names the flow-details page (AbsFlowDetailsFragment) calls.

    public SttInputController attach(FragmentActivity fragment, View root, ChatViewModel model) {
        // Same as `bind`.
        return bind(fragment, root, model);
    }

    public void enterEditMode() {
        startEditing();
    }

    public void showInput(boolean show) {
        focusInput(show);
    }

    /** Leaving the page (or its back stack changing) closes the keyboard. */
    public void dismissPopup() {
        focusInput(false);
    }

    /** The add (attachment) button, textButton, shows while adding is allowed and the page takes attachments. */
    public SttInputController setAddButtonEnabled(boolean enabled) {
        addButtonEnabled = enabled;
        updateAddButton();
        return this;
    }

    public SttInputController setAttachmentEnabled(boolean enabled) {
        attachmentEnabled = enabled;
        updateAddButton();
        return this;
    }

    /** The file selector is open: the add button (textButton) shows as selected. */
    public void setFileSelectorShown(boolean shown) {
        setSelectedState(shown);
    }

    /** Speech to text listens: the voice button shows recording. */
    public void onSttListening() {
        updateVoiceButtonIcon(104);
    }

    /** Speech to text stopped: the voice button is the microphone again. */
    public void onSttIdle() {
        updateVoiceButtonIcon(102);
    }

    /**
     * Both default to true, so the add button shows until a page turns either one off.
     */
    private boolean addButtonEnabled = true;
    private boolean attachmentEnabled = true;

    /**
     * The add button needs both flags.
     */
    private void updateAddButton() {
        if (textButton != null) {
            textButton.setVisibility(addButtonEnabled && attachmentEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Callbacks run on the threads that deliver touches, handler messages and LiveData, so no
     * locking is done here.
     */
    public interface SttListener {
        void onInputActive();

        void onButtonClicked(View view);

        void onRecordPathReady(String path);

        void onRecordingStarted();

        void onRecordingStopped();

        void onRecordingSaved(String path, long duration);

        void onRecordingCancelled();

        void onTouchReleased();

        /**
         * Its result gates every start. `defer` is null for voice-button gestures and
         * `startSttEngine` for the speech-to-text button.
         */
        boolean tryStartRecording(final Runnable defer);

        /**
         * Delivers a speech-to-text result.
         */
        void onSttResult(SttState msg);

        void onTextSubmitted(String message);
    }
}
