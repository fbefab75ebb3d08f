package com.belrazo.binder.ui.chat;

import adapters.BaseRecyclerAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import app.res.DrawableIds;
import app.res.ViewIds2;
import app.res.StringRes;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.util.Log;

import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.model2.User;
import app.model2.WorkflowStep;
import app.model2.BaseObject;
import app.model2.Feed;
import app.model2.Binder2;
import app.model2.BinderReference;
import app.model2.UserBinder;
import app.model2.Document3;
import app.model2.Submission;
import app.model2.BinderPage;
import app.model2.MediaItem;
import app.model2.Document2;
import app.model2.FlowItem;
import app.model2.BoardUser;
import app.model2.Transaction;
import app.model2.TaskEntity;

import app.util2.BinderActionUtil;
import app.util2.LaunchWebAppCallback;
import app.util2.TransactionMessages;
import app.util2.BinderUtil;
import app.util2.DateFormatter;
import app.util2.DisplayNameUtils;
import app.util2.FileRules;

import contact.FeedRecord;
import contact.PlaybackState;
import vcard.VCardLoader;
import app.feed.decision.ActionTypeFactory;
import app.feed.decision.FeedType;
import core.AppContext;
import files.FileUtil;

public class ChatListViewAdapter extends BaseRecyclerAdapter<FeedRecord> implements View.OnClickListener, View.OnLongClickListener {
    private ActionListener listener;
    private Bitmap cachedBitmap;
    private Bitmap cachedBitmap2;
    private Bitmap cachedBitmap3;
    private Bitmap cachedBitmap4;
    private BitmapDrawable cachedDrawable;
    /**
     * A value of 0 means no color has been set, and color setters skip it.
     */
    private int mActiveTextColor = 0;
    private int defaultColor = 0;
    private int headerColor = 0;
    private int secondaryColor = 0;
    private int disabledColor = 0;

    /**
     * Loads are keyed by content path. An entry is removed once its card has been delivered.
     */
    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();
    private int mState = 0;
    private Context mContext;
    /**
     * One flag per row, read by position alongside the adapter items.
     */
    private List<Boolean> selectionStates;

    private void bindContactItem(final ChatItemHolder holder, final FeedRecord wrapper, final Context context) {
        // The recycled holder is reset before any asynchronous load, so stale contact text and
        // avatars from an earlier row are not shown.
        TextView textView2 = holder.readStatusText;
        if (textView2 != null) {
            textView2.setText("");
            holder.readStatusText.setVisibility(8);
        }
        View view2 = holder.avatarView;
        if (view2 != null) {
            view2.setVisibility(8);
        }
        View view3 = holder.editedText;
        if (view3 != null) {
            view3.setTag(wrapper);
        }

        // An already parsed card is bound at once with no download. Only records without one fetch
        // the content and parse it off the UI thread.
        VCard vCard = wrapper.getVCard();
        if (vCard != null) {
            bindVCardContent(holder, wrapper, vCard);
            View view = holder.editedText;
            if (view != null) {
                // This is a keyed tag, so the record stored as the default tag above stays in
                // place.
                view.setTag(ViewIds2.tag_vcard, wrapper.getVCard());
            }
            return;
        }
        final Document3 document3 = wrapper.getFeed().getResource();
        document3.ensureContentPath(new BaseObject.Callback() {

            // This runs when the loader reports back. The record is marked loaded even when the
            // card is null. bindVCardContent then turns a null card into a plain-file fallback
            // instead of binding it.
            private void applyLoadedVCard(FeedRecord feed2, ChatItemHolder holder, String contentPath, VCard vcard) {
                feed2.setLoaded(true);
                bindVCardContent(holder, feed2, vcard);
                if (pendingTasks != null) {
                    pendingTasks.remove(contentPath);
                }
            }

            @Override
            public void onProgress(String requestId, long read, long total) {
            }

            @Override
            public void onError(String requestId, int errorCode, String error) {
                Log.e("OnDownloadListener", "download errorCode={},errorMessage={}", Integer.valueOf(errorCode), error);
            }

            @Override
            public void onReady(String requestId, final String contentPath) {
                // large files are parsed in a lighter mode
                AsyncTask<String, Void, VCard> task2 = new VCardLoader(document3.getContentLength() > 64000L, new VCardLoader.OnVCardLoadedListener() {
                    @Override
                    public void onVCardLoaded(VCard vCard) {
                        applyLoadedVCard(wrapper, holder, contentPath, vCard);
                    }
                });
                // The task starts before it is stored. Tasks are keyed by content path, so two
                // rows with the same path leave only the later task in the map. The earlier task
                // still runs and still binds its own holder.
                task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{contentPath});
                pendingTasks.put(contentPath, task2);
            }
        });
    }

    private boolean shouldShowHeader2(int position) {
        if (position < getCount() - 1) {
            int kind = getItem(position + 1).getKind();
            Feed feed = getItem(position + 1).getFeed();
            Feed feed2 = getItem(position).getFeed();

            // A row gets no header only when the next row is a plain kind (not 20, 21, 3, 30 or
            // 31), has the same actor display name, and is not selected. The last row always gets
            // a header. selectionStates must hold at least getCount() entries.
            if (kind != 20 &&
                    kind != 21 &&
                    kind != 3 &&
                    kind != 30 &&
                    kind != 31 &&
                    (TextUtils.equals(feed.getActor2().getDisplayName(), feed2.getActor2().getDisplayName())) &&
                    !selectionStates.get(position + 1)) {
                return false;
            }

        }
        return true;
    }


    /**
     * Own messages use the active color and others use the header color. A color of 0 counts as
     * unset and is never applied.
     */
    private void applyTextColor(FeedRecord wrapper, View view) {
        int color;
        if (wrapper != null && view != null) {
            if (wrapper.isMine()) {
                color = this.mActiveTextColor;
            } else {
                color = this.headerColor;
            }
            if (view instanceof FlexibleRichTextView) {
                if (color != 0) {
                    ((FlexibleRichTextView) view).setTextColor(color);
                }
            } else if ((view instanceof TextView) && color != 0) {
                ((TextView) view).setTextColor(color);
            }
        }
    }


    /**
     * Matches the scheme followed by the run of non-whitespace characters after "://". A link
     * stops at the first space.
     */
    public static final Pattern BELRAZO_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", new Object[]{"belrazo"}));

    private void bindVCardContent(final ChatItemHolder holder, final FeedRecord wrapper, VCard vCard) {
        if (vCard == null) {
            if (holder.readStatusText != null) {
                // The fallback is posted to the view's queue, so it runs on the UI thread after
                // the current bind finishes.
                holder.readStatusText.post(new Runnable() {
                    @Override
                    public void run() {
                        markVcfAsFile(wrapper);
                    }
                });
            }
            return;
        }
        try {
            if (holder.editedText != null) {
                holder.editedText.setTag(ViewIds2.tag_vcard, vCard);
            }
            wrapper.setVCard(vCard);
            SimpleProperty formattedName = vCard.getFormattedName();
            String fullName = "";
            if (formattedName != null) {
                fullName = (String) formattedName.getValue();
            }
            StructuredName structuredName = vCard.getStructuredName();
            String firstName = "";
            String lastName = "";
            if (structuredName != null) {
                firstName = structuredName.getGiven();
                lastName = structuredName.getFamily();
            }
            List<Photo> photos = vCard.getPhotos();
            // With no photo the avatar shows only initials built from the given and family names.
            // Both names default to empty when the card has no structured name.
            if (photos == null || photos.isEmpty()) {
                if (holder.avatarView != null) {
                    holder.avatarView.setVisibility(0);
                    holder.avatarView.setAvatar(
                            null,
                            DisplayNameUtils.buildInitials(firstName, lastName)
                    );
                }

            } else {
                // Only the first photo is used. The initials are still passed along with it.
                byte[] avatar = photos.get(0).getData();
                if (holder.avatarView != null) {
                    holder.avatarView.setVisibility(View.VISIBLE);
                    holder.avatarView.setPhoto(
                            avatar,
                            DisplayNameUtils.buildInitials(firstName, lastName)
                    );
                }
            }
            if (holder.readStatusText != null) {
                holder.readStatusText.setText(fullName);
                holder.readStatusText.setVisibility(0);
            }
            if (holder.progressIndicator != null) {
                holder.progressIndicator.setVisibility(8);
            }


        } catch (Exception e) {
            if (holder.readStatusText != null) {
                holder.readStatusText.post(new Runnable() {
                    @Override
                    public void run() {
                        markVcfAsFileRetry(wrapper);
                    }
                });
            }

        }
    }

    private void bindCommonViews(ChatItemHolder holder, FeedRecord wrapper, Context context) {
        bindImage(holder, wrapper);
        bindDescription(holder, wrapper, context);
        ImageView imageView;
        if (holder.typeIcon != null) {
            // The type icon is hidden while the record is in progress, and the more icon is shown
            // instead.
            holder.typeIcon.setVisibility(wrapper.isInProgress() ? 8 : 0);
            holder.typeIcon.setTag(wrapper);
        }
        Object playbackState = wrapper.getPlaybackState();
        // The instanceof check also skips a null state, leaving the icon image unchanged.
        if (playbackState instanceof PlaybackState) {
            PlaybackState playbackState2 = (PlaybackState) playbackState;
            if (holder.typeIcon != null) {
                if (playbackState2 == PlaybackState.PLAYING) {
                    holder.typeIcon.setImageResource(DrawableIds.ic_audio_pause);
                } else {
                    holder.typeIcon.setImageResource(DrawableIds.ic_audio_play);
                }
            }
        }
        if (holder.uploadProgress != null) {
            BinderPage page = wrapper.getFeed().getFirstPage();
            // Progress is shown while the first page is missing or not yet on the server. The type
            // icon stays disabled for that time.
            boolean showProgress = page == null || !page.isServerPage();
            holder.uploadProgress.setVisibility(showProgress ? 0 : 8);
            if (holder.typeIcon != null) {
                holder.typeIcon.setEnabled(showProgress ^ true);
            }
        }
        imageView = holder.moreIcon;
        if (imageView != null) {
            imageView.setVisibility(wrapper.isInProgress() ? 0 : 8);
        }
        if (holder.loadingProgress != null) {
            holder.loadingProgress.setVisibility(wrapper.isInProgress() ? 0 : 8);
            // The percentage is truncated to a whole number, so 99.9 shows as 99.
            holder.loadingProgress.setProgress((int) wrapper.getFeed().getProgressPercent());
        }
    }

    private void bindActionItem(ChatItemHolder holder, FeedRecord wrapper, Context context) {
        boolean enabled = true;
        Feed feed = wrapper.getFeed();
        if (holder.actionTimeText != null) {
            holder.actionTimeText.setText(DateFormatter.formatTimestamp(feed.getTimestamp()));
        }
        int actionType = wrapper.getActionType();
        if (actionType == 600) {
            Transaction transaction = feed.getTransaction();
            if (transaction != null) {
                if (holder.actionTitleText != null) {
                    holder.actionTitleText.setText(transaction.getTitle());
                    holder.actionTitleText.setEnabled(true);
                }
                if (holder.actionContainer != null) {
                    holder.actionContainer.setEnabled(true);
                }
            }
            BoardUser owner = feed.getBoard().getOwner();
            String description = null;
            if (owner != null) {
                if (owner.isExternal()) {
                    // An external owner with no role name leaves description null, so the
                    // description view is cleared.
                    String roleName = TransactionMessages.getRoleName(feed, owner.getDisplayName(), 203);
                    if (!TextUtils.isEmpty(roleName)) {
                        description = AppContext.getFormattedString(StringRes.action_by, roleName);
                    }
                } else if (owner.isMyself()) {
                    description = AppContext.getString(StringRes.action_by_you);
                } else {
                    String ownerName = DisplayNameUtils.getShortName(owner);
                    description = AppContext.getFormattedString(StringRes.action_by, ownerName);
                }
            }
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
        } else if (actionType == 604) {
            // The description stays empty unless both a transaction and a creator exist.
            String description = "";
            Transaction transaction = feed.getTransaction();
            if (transaction != null) {
                BoardUser creator = feed.getCreator();
                if (creator != null) {
                    if (creator.isMyself()) {
                        description = AppContext.getString(StringRes.action_by_you);
                    } else {
                        String creatorName = DisplayNameUtils.getShortName(creator);
                        // For external creators a non-empty role name replaces the short name.
                        // Otherwise the short name stays.
                        if (creator.isExternal()) {
                            String roleName = TransactionMessages.getRoleName(feed, creator.getDisplayName(), 203);
                            if (!TextUtils.isEmpty(roleName)) {
                                creatorName = roleName;
                            }
                        }
                        description = AppContext.getFormattedString(StringRes.action_by, creatorName);
                    }
                }
                if (holder.actionTitleText != null) {
                    holder.actionTitleText.setText(transaction.getTitle());
                    holder.actionTitleText.setEnabled(true);
                }
                if (holder.actionContainer != null) {
                    holder.actionContainer.setEnabled(true);
                }
            }
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
        } else if (actionType == 1200) {
            String description = "";
            Binder2 binder = feed.getBinder();
            Binder2 targetBinder = feed.getTargetBinder();
            if (holder.actionTitleText != null) {
                if (binder != null) {
                    holder.actionTitleText.setText(targetBinder.getTitle());
                }
                holder.actionTitleText.setEnabled(true);
            }
            if (holder.actionContainer != null) {
                holder.actionContainer.setEnabled(true);
            }
            if (binder != null) {
                // A single assignee is described by name. An external assignee's role name
                // replaces the name when it is non-empty.
                if (binder.hasSingleAssignee()) {
                    User assignee = ((Submission) binder.getAssignees().get(0)).getUser();
                    String assigneeName = assignee.isMyself() ? AppContext.getString(StringRes.you_assignee) : DisplayNameUtils.getDisplayName(assignee);
                    if (assignee.isExternal()) {
                        String roleName = TransactionMessages.getRoleName(feed, assignee.getDisplayName(), 203);
                        if (!TextUtils.isEmpty(roleName)) {
                            assigneeName = roleName;
                        }
                    }
                    description = AppContext.getFormattedString(StringRes.assigned_one, assigneeName);
                } else {
                    List<Submission> submissions = binder.getAssignees();
                    List<User> assignees = new ArrayList<>();
                    boolean includesMe = false;
                    for (Submission submission : submissions) {
                        assignees.add(submission.getUser());
                        if (FileUtil.isMySubmission(submission)) {
                            includesMe = true;
                        }
                    }
                    String firstName = context.getString(StringRes.assignee_default);
                    if (!assignees.isEmpty()) {
                        User first = assignees.get(0);
                        // If any submission is mine, the first slot uses the "you" label, even
                        // when the first assignee is someone else. For an external first assignee,
                        // a non-empty role name still takes precedence.
                        String name = includesMe ? context.getString(StringRes.you_assignee) : DisplayNameUtils.getDisplayName(first);
                        if (first.isExternal()) {
                            firstName = TransactionMessages.getRoleName(feed, first.getDisplayName(), 203);
                            if (TextUtils.isEmpty(firstName)) {
                                firstName = name;
                            }
                        } else {
                            firstName = name;
                        }
                    }
                    // A list of zero or one assignee falls back to the one-assignee text. With
                    // four assignees the many-assignee text gets the first name and 3.
                    if (assignees.size() <= 1) {
                        description = AppContext.getFormattedString(StringRes.assigned_one, firstName);
                    } else if (assignees.size() == 2) {
                        description = AppContext.getFormattedString(StringRes.assigned_two, firstName);
                    } else {
                        description = AppContext.getFormattedString(StringRes.assigned_many, firstName, assignees.size() - 1);
                    }
                }
            }
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
        } else if (actionType == 1220) {
            String description = "";
            TaskEntity task = feed.getTaskItem();
            if (holder.actionTitleText != null) {
                if (task != null) {
                    holder.actionTitleText.setText(task.getTitle());
                }
                holder.actionTitleText.setEnabled(true);
            }
            if (holder.actionContainer != null) {
                holder.actionContainer.setEnabled(true);
            }
            if (task != null) {
                description = TransactionMessages.getActionText(mContext, task.getStatus(), feed, 203);
            }
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
        } else if (actionType == 1301) {
            WorkflowStep step = feed.getWorkflowStep();
            BoardUser actor = feed.getActor2();
            String actorName = actor != null && actor.isMyself() ? AppContext.getString(StringRes.you) : DisplayNameUtils.getDisplayName(actor);
            String stepTitle = BinderActionUtil.getStepTitle(step, false);
            String description = AppContext.getFormattedString(StringRes.step_action_by, actorName, stepTitle);
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
        } else if (actionType == 1310 || actionType == 1320 || actionType == 1321) {
            if (feed.getWorkflow() != null) {
                if (holder.actionTitleText != null) {
                    String workflowTitle = BinderUtil.getWorkflowTitle(feed);
                    // A workflow with no title gets empty text, so a recycled row does not keep an
                    // earlier title.
                    if (!TextUtils.isEmpty(workflowTitle)) {
                        holder.actionTitleText.setText(workflowTitle);
                    } else {
                        holder.actionTitleText.setText("");
                    }
                    holder.actionTitleText.setEnabled(true);
                }
                int workflowAction = wrapper.getActionType();
                if (workflowAction == 1310) {
                    if (holder.actionDescText != null) {
                        holder.actionDescText.setText(mContext.getString(StringRes.workflow_action_1310));
                    }
                } else if (workflowAction == 1320) {
                    if (holder.actionDescText != null) {
                        holder.actionDescText.setText(mContext.getString(StringRes.workflow_action_1320));
                    }
                } else if (workflowAction == 1321) {
                    if (holder.actionDescText != null) {
                        holder.actionDescText.setText(mContext.getString(StringRes.workflow_action_1321));
                    }
                }
                if (holder.actionContainer != null) {
                    holder.actionContainer.setEnabled(true);
                }
            }
        } else if (actionType == 1331) {
            String description = "";
            BoardUser actor = feed.getActor2();
            String actorName;
            if (actor.isMyself()) {
                actorName = context.getString(StringRes.you);
            } else {
                actorName = DisplayNameUtils.getDisplayName(actor);
            }
            WorkflowStep step = feed.getWorkflowStep();
            String title;
            boolean titleVisible;
            // TextUtils.equals accepts a null step action, which then falls to the empty-title
            // branch.
            if (TextUtils.equals(feed.getStepAction(), "DELETE_STEP")) {
                int stepCount = feed.getStepCount();
                // A delete of more than one step gets the counted message, unless the step type is
                // 75. For example, stepCount 3 with type 40 gives step_deleted_multiple with the
                // actor and 3. stepCount 1, or any count with type 75, gives the single-step text
                // naming the step.
                if (stepCount > 1 && step.getStepType() != 75) {
                    description = AppContext.getFormattedString(StringRes.step_deleted_multiple, actorName, stepCount);
                    enabled = false;
                } else {
                    description = AppContext.getFormattedString(StringRes.step_deleted, TransactionMessages.getStepName(feed), actorName);
                }
                title = step.getName();
                // a removed step is shown but can no longer be opened
                titleVisible = enabled;
                // Order matters here: titleVisible has to copy enabled before this reset.
                // Afterwards a multi-step delete hides the title, and a single-step delete keeps
                // it visible but disabled.
                enabled = false;
            } else {
                if (TextUtils.equals(feed.getStepAction(), "ADD_STEP")) {
                    int stepType = feed.getWorkflowStep().getStepType();
                    // Types 60 and 74 share the same added text. Unlisted types get their text
                    // from the action type factory.
                    if (stepType == 60) {
                        description = AppContext.getFormattedString(StringRes.step_added_60, actorName);
                    } else if (stepType == 74) {
                        description = AppContext.getFormattedString(StringRes.step_added_60, actorName);
                    } else if (stepType == 30) {
                        description = AppContext.getFormattedString(StringRes.step_added_30, actorName);
                    } else if (stepType == 31) {
                        description = AppContext.getFormattedString(StringRes.step_added_31, actorName);
                    } else if (stepType == 20) {
                        description = AppContext.getFormattedString(StringRes.step_added_20, actorName);
                    } else if (stepType == 40) {
                        description = AppContext.getFormattedString(StringRes.step_added_40, actorName);
                    } else if (stepType == 41) {
                        description = AppContext.getFormattedString(StringRes.step_added_41, actorName);
                    } else if (stepType == 50) {
                        description = AppContext.getFormattedString(StringRes.step_added_50, actorName);
                    } else if (stepType == 70) {
                        description = AppContext.getFormattedString(StringRes.step_added_70, actorName);
                    } else if (stepType == 72) {
                        description = AppContext.getFormattedString(StringRes.step_added_72, actorName, context.getString(StringRes.step_added_72_name));
                    } else {
                        description = ActionTypeFactory.INSTANCE.forType(FeedType.fromValue(stepType)).buildAddedText(mContext, feed).getText();
                    }
                    // The display title is preferred, and the step name is used when it is empty.
                    String displayTitle = step.getDisplayTitle();
                    title = TextUtils.isEmpty(displayTitle) ? step.getName() : displayTitle;
                } else {
                    // Step actions other than add or delete show an empty but visible title with
                    // no description.
                    title = "";
                }
                titleVisible = true;
            }
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
            if (holder.actionTitleText != null) {
                holder.actionTitleText.setText(title);
                holder.actionTitleText.setEnabled(enabled);
                holder.actionTitleText.setVisibility(titleVisible ? 0 : 8);
            }
            if (holder.actionContainer != null) {
                holder.actionContainer.setEnabled(enabled);
            }
        }
    }

    // a meet between exactly two members that has no scheduled start time
    private static boolean isUnstartedPairMeet(FeedRecord feedRecord) {
        Feed feed;
        // Only kind 30 records with a meet qualify. Any missing piece returns false.
        if (feedRecord.getKind() != 30 || (feed = feedRecord.getFeed()) == null || feed.getMeet() == null) {
            return false;
        }
        UserBinder meet = feed.getMeet();
        BoardUser host = meet.getHost();
        // The host must exist and still be on the board. The board must have exactly two members,
        // and a scheduled start time of 0 means none was set.
        if (host == null || host.isDeletedFromBoard() || meet.getBoard().getMembers().size() != 2 || meet.getScheduledStartTime() != 0) {
            return false;
        }
        return true;
    }

    private void bindStatusViews(ChatItemHolder holder, FeedRecord wrapper, Context context) {
        bindHeaderSection(holder, wrapper, context);
        refreshContent(holder, wrapper);
    }

    private static void bindSenderAvatars(ChatItemHolder holder, List<BinderReference> mediaItems) {
        // The caller must pass at least one reference, because the first element is read without a
        // check. The preview and title views are shown only when that reference has a related
        // object. Otherwise they keep whatever state they had.
        List<BaseObject> relations = mediaItems.get(0).getReferences();
        BaseObject object = (relations == null || relations.isEmpty()) ? null : relations.get(0);
        BinderPage page = null;
        String title = null;
        if (object != null) {
            if (object instanceof Document2) {
                Document2 doc = (Document2) object;
                page = doc.getFirstPage();
                title = doc.getName();
            } else if (object instanceof BinderPage) {
                page = (BinderPage) object;
                title = page.getName();
            }

            if (TextUtils.isEmpty(title)) {
                // An untitled page of type 60 is labelled with the host of its URL. Any other
                // untitled object, including a null page, uses the file-rule display name.
                if (page == null || page.getPageType() != 60) {
                    title = FileRules.getDisplayName(page);
                } else {
                    title = Uri.parse(page.getUrl()).getHost();
                }
            }
            holder.previewImage.setVisibility(View.VISIBLE);
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(title);
        }
        if (mediaItems.size() > 1) {
            holder.sizeLabelText.setVisibility(View.VISIBLE);
            // Two to ten items show "+1" to "+9", so ten items show "+9". Eleven or more all show
            // "9+". A single item hides the label.
            if (mediaItems.size() > 10) {
                holder.sizeLabelText.setText("9+");
            } else {
                holder.sizeLabelText.setText(String.format("+%d", new Object[]{Integer.valueOf(mediaItems.size() - 1)}));
            }
        } else {
            holder.sizeLabelText.setVisibility(View.GONE);
        }
    }

    /**
     * A null feed is never visible. Type 200 depends on its transaction state, the listed types
     * are always hidden, and every other type is shown.
     */
    private boolean isVisibleItem(Feed feed) {
        if (feed == null) {
            return false;
        }
        switch (feed.getFeedType()) {
            case 200:
                // transactions in state 5 or 6 are hidden
                int stateCode = TransactionMessages.getStateCode(feed);
                return 5 != stateCode && 6 != stateCode;
            case 100:
            case 101:
            case 102:
            case 250:
            case 270:
            case 271:
            case 272:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 700:
            case 701:
            case 702:
            case 703:
                return false;
            default:
                return true;
        }
    }

    private void bindFileDescription(final ChatItemHolder holder, FeedRecord feedRecord, Context context) {
        if (feedRecord == null) {
            return;
        }
        Feed feed = feedRecord.getFeed();
        final FlowItem flow = feed.getFlow();
        // Records without a flow bind nothing. Only media items set the description text.
        if (flow == null) {
            return;
        }
        final BaseObject object = flow.getBaseObject();
        if (object instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) object;
            bindTextContent(holder, mediaItem.hasMedia() ? AppContext.getString(StringRes.media_title_default) : LaunchWebAppCallback.getMediaTitle(mediaItem));
        }
    }
}
