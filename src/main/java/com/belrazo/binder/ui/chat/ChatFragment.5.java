package com.belrazo.binder.ui.chat;

import layer.LayerHolder;

import style.ChatListener;

import support.ChatSupport;

import core.AppContext;
import core.BinderEvents;

import mvp.MvpFragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Selection;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import androidx.lifecycle.ViewModelProvider;

import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import app.color.ThemeColors;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import file.browser.AttachmentCallbacks;

import app.actionobject.AudioPlaybackManager;

import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.BinderReference;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.MediaItem;
import app.model2.User;

import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import helpers.DraftFormatter;
import app.util2.FileOpener;

import contact.FeedRecord;

import app.chat.ChatController;
import extension.ChatExtension;
import app.core.UserModel;
import app.event.BusEvent;
import bus.EventHub;
import data.Resource;
import parcel.ParcelUtil;

/**
 * ChatFragment, used to manage a conversation session with a Chat.
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener,
        View.OnFocusChangeListener, ChatListViewAdapter.ActionListener, View.OnTouchListener,
        AudioPlaybackManager.PlaybackCallback, ChatStatusPanel.StatusActionListener, PageListener.Listener {
    private static final String TAG = "ChatFragment";

    private static final String TAG_DELETE_POSITION_COMMENT = "tag_delete_position_comment";

    private static final int MSG_LONG_CLICK = 3;
    private static final int MSG_LONG_CLICK_UP = 4;

    private boolean isRecording;
    private LayerHolder chatContext;
    private boolean autoSend;
    private boolean isSticky;
    private STTViewHelper sttHelper;
    private AudioPlaybackManager attachmentHelper;
    private ChatController chatController;
    private ChatExtension chatExtension;
    private ChatSupport chatSupport;

    private EmojiconAutoMentionedTextView messageInput;
    private Button sendButton;
    private TextView statusText;
    private PingUserAlertsManager attachmentController;
    private LoadingDialog loadingDialog;
    private boolean canSendMessages;
    // selection resolved from the tapped message
    FeedRecord pendingFeed = null;
    Document2 pendingResource = null;
    BinderPage pendingPage = null;
    private Handler handler;
    private Feed currentMessage = null;
    private ListView messageList;
    private LinearLayout actionContainer;
    private MaterialButton inputModeButton;
    private View emptyHeader;
    private String draftText = null;
    private FeedAdapter messageAdapter;
    private RelativeLayout inputContainer;
    private ImageView badgeView;
    private float alphaValue = 0;
    private float downY = 0;
    private boolean headerAdded = false;

    private int inputMode = 2;


    private View emptyView;
    private View footerView;
    private Button audioButton;
    private boolean recording;
    private View headerView;

    private enum PageType {NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE}

    /**
     * Receives only the STT reset action; any other action, or a broadcast that arrives before
     * sttHelper exists, is ignored.
     */
    class ChatBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            String action = intent.getAction();
            if (sttHelper != null && BinderEvents.ACTION_STT_RESET.equals(action)) {
                sttHelper.reset();
            }
        }
    }

    // Wires the text/voice toggle and the hold-to-record gestures
    private void setupButtons(View view, boolean isConversation) {

        inputModeButton = view.findViewById(ViewIds2.btn_text_or_voice);
        if (!canRecordVoice()) {
            inputModeButton.setVisibility(View.GONE);
        }
        // Non-default styles get only a click toggle and return here, so the gesture handlers and
        // the floating badge below are set up only for the default style.
        if (!isDefaultStyle()) {
            inputModeButton.setOnClickListener(this::onControlBarToggleClick);
            return;
        }

        TextView recordingHint = (TextView) view.findViewById(ViewIds2.tv_recording_hint);

        // The bar is set to its false state before any gesture handler below can fire.
        onTextOrVoiceClicked(false);
        if (null != recordingHint) {
            // The hint's drawable tint is set only on Q and later; on older releases the drawable
            // keeps its own tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (AndroidUtils.isDarkMode(AppContext.getApplicationContext())) {
                    TextViewCompat.setCompoundDrawableTintList(recordingHint, ColorStateList.valueOf(Color.WHITE));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(recordingHint, null);
                }
            }
            // Despite their names, valueY and downY hold raw X coordinates. valueY is the last X,
            // used for step-by-step drag deltas. downY is the X of the first press and is kept
            // until it is reset to 0, so a press at exactly X = 0 counts as having no anchor.
            recordingHint.setOnTouchListener(new View.OnTouchListener() {
                float valueY = 0;
                float downY = 0;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            valueY = event.getRawX();
                            if (downY == 0) {
                                downY = valueY;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Dragging the hint moves the layout only while a sticky (double-tap)
                            // recording runs.
                            if (recording && isSticky) {
                                float deltaX = valueY - event.getRawX();
                                animateVoiceLayoutX(deltaX);
                                valueY = event.getRawX();
                                boolean dele = false;
                                // The cancel distance is one third of the screen width, for
                                // example 360 px on a 1080 px screen. Classic style cancels on a
                                // drag to the right, other styles on a drag to the left.
                                if (getChatStyle() == ChatListener.ChatStyle.STYLE_CLASSIC) {
                                    dele = (event.getRawX() - downY > (FragmentNavigator.getScreenSize(getHostActivity()).width / 3.0F));
                                } else {
                                    dele = (event.getRawX() - downY < -(FragmentNavigator.getScreenSize(getHostActivity()).width / 3.0F));
                                }
                                if (dele) {
                                    // 退出输入，不保存
                                    discardRecording();
                                    // Setting downY back to 0 makes the reset animation run once
                                    // per drag, even though MOVE events keep arriving after the
                                    // cancel.
                                    if (downY != 0) {
                                        downY = 0;
                                        resetButtonAnimation();
                                    }

                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (downY != 0) {
                                downY = 0;
                                resetButtonAnimation();
                            }
                            break;
                    }
                    // Every event is consumed, so the hint never passes touches on to views
                    // beneath it.
                    return true;
                }
            });
        }

        if (null != inputModeButton) {
            // Only long press, single tap and double tap act; the other callbacks return false and
            // leave those events unhandled.
            final GestureDetectorCompat belrazoGesture = new GestureDetectorCompat(getHostActivity(), new GestureDetector.OnGestureListener() {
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

                @Override
                public void onLongPress(MotionEvent e) {
                    // 如果当前处于粘贴模式，长按无效果
                    if (isSticky) {
                        return;
                    }
                    if (!checkRecordPermission(null)) {
                        return;
                    }
                    // A queued MSG_LONG_CLICK is dropped so it cannot act on this press after
                    // recording has started.
                    handler.removeMessages(MSG_LONG_CLICK);
                    // Hold-to-record mode: isRecording marks a held recording, and isSticky is
                    // cleared so the drag handler on the button, not the one on the hint, applies.
                    isRecording = true;
                    isSticky = false;
                    autoSend = false;
                    // When messages cannot be sent, the bar is switched with true before recording
                    // starts.
                    if (!canSendMessages) {
                        onTextOrVoiceClicked(true);
                    }
                    updateModeIcon(103);
                    startRecording();
                    updateFloatingIconPosition();
                    // The badge shows only during a held recording; every UP or CANCEL on the
                    // button hides it again.
                    badgeView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
            belrazoGesture.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // autoSend blocks repeat single taps. It is reset to false only in the sticky
                    // branch, by a long press or by a double tap, so after a non-sticky tap later
                    // single taps return false until one of those runs.
                    if (autoSend) {
                        return false;
                    }
                    autoSend = true;
                    if (isSticky) {
                        if (recording) {
                            stopRecording();
                        }
                        isRecording = false;
                        isSticky = false;
                        autoSend = false;
                        onTextOrVoiceClicked(false);
                    } else {
                        onTextOrVoiceClicked(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!checkRecordPermission(null)) {
                        return false;
                    }
                    if (recording) {
                        stopRecording();
                        isRecording = false;
                        isSticky = false;
                        autoSend = false;
                        onTextOrVoiceClicked(false);
                        return true;
                    }

                    handler.removeMessages(MSG_LONG_CLICK);
                    isRecording = false;
                    isSticky = true;
                    autoSend = false;
                    if (!canSendMessages) {
                        onTextOrVoiceClicked(true);
                    }
                    updateModeIcon(104);
                    startRecording();
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });
            inputModeButton.setOnTouchListener(new View.OnTouchListener() {
                // This downY shadows the fragment field of the same name; it holds the raw X where
                // the press began.
                float downY = 0;
                float lastY = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The button's and the container's resting X values are cached on the first
                    // touch. resetButtonAnimation later moves them back by the difference, and a
                    // resting X of exactly 0 is captured again on every touch.
                    if (alphaValue == 0) {
                        alphaValue = inputModeButton.getX();
                    }
                    if (ChatFragment.this.downY == 0) {
                        ChatFragment.this.downY = inputContainer.getX();
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // 这次点击不是录音
                            if (!recording) {
                                lastY = event.getRawX();
                                if (downY == 0) {
                                    downY = lastY;
                                }
                                // Sending is enabled only for the length of a press that is not a
                                // recording, and disabled again on UP or CANCEL.
                                if (presenter != null) {
                                    presenter.setSendEnabled(true);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The button moves with the finger only in hold mode (isRecording);
                            // sticky recordings are dragged by the hint instead.
                            if (recording && isRecording) {
                                float deltaX = lastY - event.getRawX();
                                animateInputX(deltaX);
                                lastY = event.getRawX();
                                boolean dele = false;
                                if (getChatStyle() == ChatListener.ChatStyle.STYLE_CLASSIC) {
                                    dele = (event.getRawX() - downY > (FragmentNavigator.getScreenSize(getHostActivity()).width / 3.0F));
                                } else {
                                    dele = (event.getRawX() - downY < -(FragmentNavigator.getScreenSize(getHostActivity()).width / 3.0F));
                                }
                                if (dele) {
                                    // 退出输入，不保存
                                    discardRecording();
                                    if (downY != 0) {
                                        downY = 0;
                                        resetButtonAnimation();
                                    }

                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (isRecording) {
                                // On release during a held recording, MSG_LONG_CLICK_UP is posted
                                // with a 300 ms delay rather than stopping at once.
                                handler.sendEmptyMessageDelayed(MSG_LONG_CLICK_UP, 300);
                                if (downY != 0) {
                                    downY = 0;
                                    resetButtonAnimation();
                                }
                            }
                            if (!recording && presenter != null) {
                                presenter.setSendEnabled(false);
                            }
                            badgeView.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                    // Every event also reaches the gesture detector after the switch, so long
                    // press and double tap see the same stream. Returning true keeps the rest of
                    // the gesture coming to this listener.
                    belrazoGesture.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }


        // The badge is an 88 dp square added straight to the window's decor view, so it floats
        // above the fragment layout. It starts hidden.
        badgeView = new ImageView(getContext());
        badgeView.setImageResource(DrawableIds.ic_mic);
        badgeView.setScaleType(ImageView.ScaleType.CENTER);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.hint_bg, null);
        // Multiplying by black zeroes the drawable's RGB, and the theme colour is then added, so
        // the background becomes a flat badgeBackgroundColor. If that colour is missing, the
        // transparent fallback adds nothing and leaves it black.
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeColors.getThemeColor(getContext(), ColorRes.badgeBackgroundColor, Color.TRANSPARENT)));
        badgeView.setBackground(drawable);
        badgeView.setColorFilter(ThemeColors.getThemeColor(getContext(), ColorRes.badgeIconColor, Color.TRANSPARENT));
        ViewGroup rootView = (ViewGroup) getHostActivity().getWindow().getDecorView();
        rootView.addView(badgeView, FragmentNavigator.dpToPx(getHostActivity(), 88.0F), FragmentNavigator.dpToPx(getHostActivity(), 88.0F));
        badgeView.setVisibility(View.GONE);
    }

    private void stopRecordingIfActive() {
        if (isRecording || isSticky) {
            startRecording();
        }
    }

    /**
     * The helper is created lazily; if it is still null afterwards, the tap does nothing.
     */
    private void bindItem(FeedRecord item) {
        if (attachmentHelper == null) {
            ensureAttachmentHelper();
        }
        if (attachmentHelper != null) {
            attachmentHelper.togglePlay(item);
        }
    }


    private void postRefreshEvent() {
        BusEvent event = new BusEvent(215);
        EventHub.getDefault().post(event);
    }

    /**
     * Only one target opens, in the order record, file, page. The presenter must implement
     * AttachmentCallbacks or the cast throws. On error, loading is hidden only while the fragment
     * is still added.
     */
    private void showItemDialog(int position) {
        if (null != pendingFeed) {
            FileOpener.openRecord(getHostActivity(), (AttachmentCallbacks) this.presenter, pendingFeed.getFeed(), new FileOpener.Callback() {
                @Override
                public void onStartLoading() {
                    showLoading();
                }

                @Override
                public void onFinishLoading(Object filePath) {
                    hideLoading();
                }

                @Override
                public void onDismiss() {
                    hideLoading();
                }

                @Override
                public void onError(Throwable tr) {
                    if (isAdded()) {
                        hideLoading();
                    }
                }
            });
        } else if (null != pendingResource) {
            FileOpener.openFile(getHostActivity(), (AttachmentCallbacks) this.presenter, pendingResource, new FileOpener.Callback() {
                @Override
                public void onStartLoading() {
                    showLoading();
                }

                @Override
                public void onFinishLoading(Object filePath) {
                    hideLoading();
                }

                @Override
                public void onDismiss() {
                    hideLoading();
                }

                @Override
                public void onError(Throwable tr) {
                    if (isAdded()) {
                        hideLoading();
                    }
                }
            });
        } else if (null != pendingPage) {
            FileOpener.openPage(getHostActivity(), (AttachmentCallbacks) this.presenter, pendingPage, new FileOpener.Callback() {
                @Override
                public void onStartLoading() {
                    showLoading();
                }

                @Override
                public void onFinishLoading(Object filePath) {
                    hideLoading();
                }

                @Override
                public void onDismiss() {
                    hideLoading();
                }

                @Override
                public void onError(Throwable tr) {
                    if (isAdded()) {
                        hideLoading();
                    }
                }
            });
        }
    }

    /**
     * Menus are ignored during recording. When the controller has a contact handler, it takes the
     * tap and nothing else happens.
     */
    private void showItemMenu(FeedRecord info, View anchor) {
        if (info != null && !recording) {
            if (chatController != null && chatController.getContact() != null) {
                BoardUser actor = info.getFeed().getActor2();
                UserModel userModel = new UserModel(actor);
                chatController.getContact().onContactClick(anchor, userModel);
                return;
            }
            // A mention is inserted only once per record.
            if (!info.isMentioned()) {
                insertMention(info.getFeed());
            }
            actionContainer.setVisibility(View.VISIBLE);
            if (!isDefaultStyle() && canRecordVoice()) {
                footerView.setVisibility(View.VISIBLE);
                audioButton.setVisibility(View.INVISIBLE);
                inputModeButton.setIconResource(DrawableIds.ic_mic);
            }
        }
    }

    private void applyDraftText(FeedRecord item, MediaItem content) {
        // Any reply target is cleared before the draft replaces the input text.
        clearReplyTarget();
        currentMessage = item.getFeed();
        if (inputMode == 0) {
            resetToDefault();
        }

        if (sttHelper != null) {
            sttHelper.stop();
        }
        setControlBarVisible(true);
        if (currentMessage != null && messageInput != null && content != null) {
            draftText = DraftFormatter.format(content);
            updateInputVisibility(true);
            messageInput.setText(draftText);
            // The cursor is placed after the last character of the draft.
            messageInput.setSelection(draftText.length());

            // The keyboard is shown 200 ms later, after the visibility and text changes above.
            messageInput.postDelayed(this::showKeyboard, 200);
        }
    }

    private void showKeyboard() {
        messageInput.requestFocus();
        FragmentNavigator.showSoftKeyboard(messageInput.getContext(), messageInput);
    }

    private void showCancelUploadDialog(Feed chatMessage) {
        if (chatMessage == null) {
            return;
        }
        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        builder.setMessage(AppContext.getString(StringRes.cancel_uploading_message));
        builder.setPositiveButton(StringRes.cancel_upload, this);
        builder.setNegativeButton(StringRes.cancel, this);
        // objectId and itemId identify the message to this fragment when it handles the dialog
        // button.
        Bundle arguments = new Bundle();
        arguments.putString("objectId", chatMessage.getObjectId());
        arguments.putString("itemId", chatMessage.getId());
        builder.setArguments(arguments);
        loadingDialog = builder.build();
        super.showDialog(loadingDialog, "cancel_uploading_dlg");
    }

    private void scrollToBottom2() {
        if (null != messageAdapter) {
            // With an empty adapter this passes -1 as the selection.
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
    }


    private void openRecordingPage(Feed info) {
        if (info == null) {
            return;
        }
        handleTargetAction(info, PageType.RECORDING_PAGE);
    }

    /**
     * show delete option dialog
     */
    private void showDeleteMessageDialog(Feed info) {
        if ((info == null)) {
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = AppContext.getString(StringRes.delete_message_title);
        String message = AppContext.getString(StringRes.delete_message_text);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel, this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", info.getObjectId());
        arguments.putString("itemId", info.getId());
        builder.setArguments(arguments);
        super.showDialog(builder.build(), "delete_chat_message_dlg");
    }

    private void scrollToPosition2(int position) {
        // The item is placed 50 px below the top of the list.
        messageList.setSelectionFromTop(position, 50);
    }

    private void showDeleteMessageDialogV2(Feed info) {
        if ((info == null)) {
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = AppContext.getString(StringRes.delete_confirm_title);
        String message = AppContext.getString(StringRes.delete_confirm_text);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppContext.getString(StringRes.delete), this);
        builder.setNegativeButton(AppContext.getString(StringRes.cancel), this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", info.getObjectId());
        arguments.putString("itemId", info.getId());
        builder.setArguments(arguments);
        super.showDialog(builder.build(), "delete_chat_message_dlg");
    }

    /**
     * The header is inflated once and reused. headerAdded keeps it from being added to the list
     * twice.
     */
    private void setHeaderVisible(boolean show) {
        if (show) {
            if (emptyHeader == null) {
                LayoutInflater inflater = LayoutInflater.from(requireContext());
                emptyHeader = inflater.inflate(LayoutRes.chat_list_header, null);
            }
            if (!headerAdded) {
                messageList.addHeaderView(emptyHeader);
                headerAdded = true;
            }
        } else {
            if (emptyHeader != null) {
                messageList.removeHeaderView(emptyHeader);
                headerAdded = false;
            }
        }
    }


    /**
     * Statuses other than these three leave the loading state as it is.
     */
    private void onRequestStateChanged(Resource resource) {
        Resource.Status status = resource.getStatus();
        if (status == Resource.Status.REQUESTING) {
            showLoading();
        } else if (status == Resource.Status.COMPLETED) {
            hideLoading();
        } else if (status == Resource.Status.FAILED) {
            hideLoading();
            AndroidUtils.showOkAlert(getHostActivity(), null);
        }
    }

    /**
     * Picks the first file, or else the first page, referenced by the selected message.
     *
     * @param item references of the selected message
     */
    private void onItemsLoaded(BinderReference item) {
        List<Document2> resourceItems = new ArrayList<>();
        List<BinderPage> pagesItems = new ArrayList<>();
        for (BaseObject baseObject : item.getReferences()) {
            if (baseObject instanceof Document2) {
                resourceItems.add((Document2) baseObject);
            } else if (baseObject instanceof BinderPage) {
                pagesItems.add((BinderPage) baseObject);
            }
        }
        // Files win over pages, whatever their order in the references. If the message references
        // neither, earlier pendingResource and pendingPage values stay as they were.
        if (!resourceItems.isEmpty()) {
            pendingResource = resourceItems.get(0);
        } else if (!pagesItems.isEmpty()) {
            pendingPage = pagesItems.get(0);
        }
        // pendingFeed is cleared so showItemDialog opens the file or page rather than the record.
        pendingFeed = null;
        showSelectionPicker();
    }

    /**
     * show delete comment dialog
     */
    private void showDeleteConfirmDialog(Feed info, String target) {
        if ((info == null)) {
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = AppContext.getString(StringRes.delete_comment_title);
        String message = AppContext.getString(StringRes.delete_comment_text);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppContext.getString(StringRes.delete), this);
        builder.setNegativeButton(AppContext.getString(StringRes.cancel), this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", info.getObjectId());
        arguments.putString("itemId", info.getId());
        builder.setArguments(arguments);
        super.showDialog(builder.build(), target);
    }

    /**
     * The animation moves the views back by their offset from the cached resting X. Scaling from 1
     * to 1 only sets the scale back to 1.
     */
    private void resetButtonAnimation() {
        // 如果已经发送了，但是x坐标没有恢复需要重置

        animateViewsX(inputModeButton.getX() - alphaValue, inputContainer.getX() - downY);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(inputModeButton, "scaleX", 1f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(inputModeButton, "scaleY", 1f, 1f);
        // 2.合成动画
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        // 3.执行动画
        animatorSet.setDuration(500).start();
        updateFloatingIconPosition();
        badgeView.setVisibility(View.GONE);
    }

    /**
     * The alert is dismissed when its backup user is among the new mentions.
     */
    private void refreshAttachments(List<User> mentions) {
        if (null != attachmentController) {
            User backupUser = attachmentController.getBackupUser();
            if (null != backupUser) {
                if (BinderUtil.containsMember(mentions, backupUser)) {
                    attachmentController.dismiss();
                }
            }
        }
    }

    private void openPage(Feed info, PageType action) {
        if (info == null) {
            return;
        }
        openMessageFile(info, info.getSignatureReference(), action);
    }

    /**
     * show delete comment dialog
     */
    private void showDeleteCommentDialog(Feed info) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = getResources().getString(StringRes.delete_position_comment_title);
        String message = getResources().getString(StringRes.delete_message_text);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel);
        Bundle arguments = new Bundle();
        BinderFeedVO binderFeedVO = new BinderFeedVO();
        binderFeedVO.copyFrom(info);
        Parcelable bfeed= ParcelUtil.wrap(binderFeedVO);
        arguments.putParcelable("BinderFeedVO",bfeed);
        builder.setArguments(arguments);
        super.showDialog(builder.build(), TAG_DELETE_POSITION_COMMENT);
    }

    private void showMentionPicker(View anchor) {
        MentionViewModel viewModel = new ViewModelProvider(requireActivity()).get(MentionViewModel.class);
        viewModel.setChatContext(chatContext);
        viewModel.setQuery(messageInput.getText().toString());
        viewModel.setOnInsert(mention -> setInputText(mention));
        viewModel.setOnRestore(text -> restoreSelection(text));
        viewModel.setOnSend(text -> performSendClick(text));
        // The picker receives the cursor start in the input, which is -1 when the text has no
        // selection.
        MentionPicker.Companion.show(getParentFragmentManager(), null, Selection.getSelectionStart(messageInput.getText()));
    }

    private void showRecallDialog(Feed info, String target) {
        if ((info == null)) {
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = AppContext.getString(StringRes.delete_confirm_title);
        String message = AppContext.getString(StringRes.recall_confirm_text);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppContext.getString(StringRes.delete), this);
        builder.setNegativeButton(AppContext.getString(StringRes.cancel), this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", info.getObjectId());
        arguments.putString("itemId", info.getId());
        builder.setArguments(arguments);
        super.showDialog(builder.build(), target);
    }

    private void onOverflowClicked(View view) {
        onSttIconClick(view);
    }

    private void showMissedCallDialog(BoardUser userItem) {
        if (userItem == null) {
            return;
        }

        // Users removed from the board get no missed-call dialog.
        if (userItem.isDeletedFromBoard()) {
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        String title = AppContext.getString(StringRes.missed_call_title);
        String message = AppContext.formatString(StringRes.missed_call_text, DisplayNameUtils.getUserDisplayName(userItem));
        builder.setTitle(title).setMessage(message);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", userItem.getObjectId());
        arguments.putString("itemId", userItem.getId());
        builder.setArguments(arguments);
        builder.setPositiveButton(StringRes.call_back, this);
        builder.setNegativeButton(StringRes.cancel, this);
        super.showDialog(builder.build(), "dial_missed_call_dlg");
    }


    private void onCheckChanged(CheckBox checkBox, View anchor) {
        if (checkBox.isChecked()) {
            showChatMessages();
        } else {
            hideAdapterItems();
        }
    }

}
