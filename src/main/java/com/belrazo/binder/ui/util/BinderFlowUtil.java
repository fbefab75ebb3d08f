/*
 * Turns binder workflow and transaction data into what a feed shows to the user. bindFeedItemView
 * inflates one row for a transaction step and sets its number, assignee avatar, status text and
 * colors from the step type, its logs and the transaction state. getFeedContent and
 * getTransFeedContent map a Feed to a localized sentence by switching on its numeric feed type and
 * filling string resources with actor names, due dates, reference names or signee counts, with
 * some branches handing off to ActionTypeFactory. Every method is static and no state is shared
 * between calls, so they can be called in any order; showAlert is separate from the other three.
 */
package com.belrazo.binder.ui.util;

import app.feed.decision.ActionTypeFactory;
import app.feed.decision.FeedType;
import app.feed.decision.TaskType;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.MepClientInternal;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.ViewIds2;
import app.res.LayoutRes;
import app.res.StringRes;

import core.AppContext;

import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.Binder2;
import app.model2.Submission;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.Transaction.TransactionStep;
import app.model2.Transaction.TransactionStepLog;
import app.model2.User;

import app.util2.AvatarUtil;
import app.util2.BinderActionUtil;
import app.util2.DateFormatter;
import app.util2.DisplayNameUtils;
import app.util2.TimeFormatter;
import app.util2.TransactionMessages;
import app.util2.ReferenceUtil;

import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder of static helpers only; no member reads or writes instance state, so there is no need to
 * create an instance.
 */
public class BinderFlowUtil {
    /**
     * Builds one step row per call and appends it to the container. position is the zero-based row
     * index in the list, currentIndex is compared with step.getIndex() to find the active step,
     * totalSteps is used only to spot the last row, and isCompact picks which set of status rules
     * applies. A caller rendering N steps calls this N times with position 0 to N-1.
     */
    public static void bindFeedItemView(
            Context context,
            ViewGroup container,
            final Transaction transaction,
            final TransactionStep step,
            int currentIndex,
            int totalSteps,
            int position,
            boolean isCompact) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The row is inflated detached and is attached only at the end, and only when a container
        // is given, so with a null container the method builds views that nothing displays.
        View v = layoutInflater.inflate(LayoutRes.F6, null, false);

        MXAvatarImageView userPhoto = (MXAvatarImageView) v.findViewById(ViewIds2.Tf);
        ImageView stepIcon = (ImageView) v.findViewById(ViewIds2.li);
        TextView stepStatus = (TextView) v.findViewById(ViewIds2.yH);
        TextView stepNum = (TextView) v.findViewById(ViewIds2.OF);
        TextView stepName = (TextView) v.findViewById(ViewIds2.VB);

        // Rows are numbered from one for display: position 0 shows "1", position 4 shows "5".
        stepNum.setText(String.valueOf(position + 1));
        BoardUser boardUser = step.getAssignee();
        // When the step has no assignee, the avatar and name keep whatever the layout defines, but
        // the status branches below can still disable the avatar.
        if (boardUser != null) {
            userPhoto.setAvatar(AvatarUtil.getAvatarLabel(boardUser),
                    DisplayNameUtils.getAvatarInitials(boardUser));
            userPhoto.setEnabled(true);
            stepName.setText(DisplayNameUtils.getUserShortName(boardUser));
        }

        // Compact rows hide the step icon and choose the status in a fixed order: existing step
        // logs first, then transaction state 50, then 40, otherwise the Pw string. Because logs
        // are checked first, a step with logs in a state-50 transaction still shows m5.
        if (isCompact) {
            stepIcon.setVisibility(View.GONE);
            List<TransactionStepLog> logs = step.getLogs();
            if (logs != null && !logs.isEmpty()) {
                stepStatus.setText(context.getString(StringRes.m5));
                // Each finished branch disables the avatar and gives the status, name and number
                // texts the same ColorRes2 color, so all three match.
                userPhoto.setEnabled(false);
                stepStatus.setTextColor(context.getResources().getColor(ColorRes2.y));
                stepName.setTextColor(context.getResources().getColor(ColorRes2.y));
                stepNum.setTextColor(context.getResources().getColor(ColorRes2.y));
            } else if (transaction.getState() == 50) {
                // The transaction state is read only when the step has no logs; it is the same for
                // every row of one transaction, so every row without logs gets the same status
                // here.
                stepStatus.setText(context.getString(StringRes.du));
                stepIcon.setVisibility(View.GONE);
                userPhoto.setEnabled(false);
                stepStatus.setTextColor(context.getResources().getColor(ColorRes2.y));
                stepName.setTextColor(context.getResources().getColor(ColorRes2.y));
                stepNum.setTextColor(context.getResources().getColor(ColorRes2.y));
            } else if (transaction.getState() == 40) {
                // Same treatment as state 50, differing only in the status string Yt.
                stepStatus.setText(context.getString(StringRes.Yt));
                stepIcon.setVisibility(View.GONE);
                userPhoto.setEnabled(false);
                stepStatus.setTextColor(context.getResources().getColor(ColorRes2.y));
                stepName.setTextColor(context.getResources().getColor(ColorRes2.y));
                stepNum.setTextColor(context.getResources().getColor(ColorRes2.y));
            } else {
                // No logs and a state other than 50 or 40: only the text changes, so the avatar
                // stays enabled and the layout colors are kept.
                stepStatus.setText(context.getString(StringRes.Pw));
            }
        } else {
            // Full rows check the step's own type before the transaction state; types 20 and 30
            // each show their own icon and status and ignore the transaction state entirely.
            int stepType = step.getType();
            if (stepType == 20) {
                stepIcon.setVisibility(View.VISIBLE);
                stepIcon.setImageResource(DrawableIds.C3);
                stepStatus.setText(context.getString(StringRes.m5));
                userPhoto.setEnabled(false);
                stepStatus.setTextColor(context.getResources().getColor(ColorRes2.y));
                stepName.setTextColor(context.getResources().getColor(ColorRes2.y));
                stepNum.setTextColor(context.getResources().getColor(ColorRes2.y));
            } else if (stepType == 30) {
                // Type 30 mirrors type 20 apart from the icon B3 and the status string X6.
                stepIcon.setVisibility(View.VISIBLE);
                stepIcon.setImageResource(DrawableIds.B3);
                stepStatus.setText(context.getString(StringRes.X6));
                userPhoto.setEnabled(false);
                stepStatus.setTextColor(context.getResources().getColor(ColorRes2.y));
                stepName.setTextColor(context.getResources().getColor(ColorRes2.y));
                stepNum.setTextColor(context.getResources().getColor(ColorRes2.y));
            } else {
                // The status is made visible here only; the other branches leave its visibility as
                // inflated.
                stepStatus.setVisibility(View.VISIBLE);
                // Unlike compact mode, state 30 is checked here as well, and it is checked before
                // 50 and 40.
                if (transaction.getState() == 30) {
                    stepStatus.setText(context.getString(StringRes.hk));
                    stepIcon.setVisibility(View.GONE);
                    userPhoto.setEnabled(false);
                    stepStatus.setTextColor(context.getResources().getColor(ColorRes2.y));
                    stepName.setTextColor(context.getResources().getColor(ColorRes2.y));
                    stepNum.setTextColor(context.getResources().getColor(ColorRes2.y));
                } else if (transaction.getState() == 50) {
                    // Same as the compact state-50 branch, checked only when the state is not 30.
                    stepStatus.setText(context.getString(StringRes.du));
                    stepIcon.setVisibility(View.GONE);
                    userPhoto.setEnabled(false);
                    stepStatus.setTextColor(context.getResources().getColor(ColorRes2.y));
                    stepName.setTextColor(context.getResources().getColor(ColorRes2.y));
                    stepNum.setTextColor(context.getResources().getColor(ColorRes2.y));
                } else if (transaction.getState() == 40) {
                    // State 40 gets the Yt string, as in compact mode.
                    stepStatus.setText(context.getString(StringRes.Yt));
                    stepIcon.setVisibility(View.GONE);
                    userPhoto.setEnabled(false);
                    stepStatus.setTextColor(context.getResources().getColor(ColorRes2.y));
                    stepName.setTextColor(context.getResources().getColor(ColorRes2.y));
                    stepNum.setTextColor(context.getResources().getColor(ColorRes2.y));
                } else {
                    // Still-running transaction: the active step wins over the last-row check.
                    // With totalSteps 3 and currentIndex 1, the step at position 1 with index 1
                    // gets je, position 2 gets Iv, and position 0 gets Pw; if the last step were
                    // the active one it would show je, not Iv.
                    if (currentIndex == step.getIndex()) {
                        stepStatus.setText(context.getString(StringRes.je));
                    } else {
                        if (position == totalSteps - 1) {
                            stepStatus.setText(context.getString(StringRes.Iv));
                        } else {
                            stepStatus.setText(context.getString(StringRes.Pw));
                        }
                    }
                }
            }
        }

        // A null container is accepted and skips the attach.
        if (container != null) {
            container.addView(v);
        }
    }

    /**
     * Returns the sentence for a general feed. The actor name is looked up once before the switch
     * for every type, and result starts as "" so unhandled types and branches that find nothing to
     * say return an empty string. Most cases return straight from the switch.
     */
    public static String getFeedContent(Feed feed) {
        String actorName = DisplayNameUtils.getActorFullName(feed);
        int feedType = feed.getFeedType();
        String result = "";

        switch (feedType) {
            // Three feed types share one message with the actor name as its only argument.
            case 104:
            case 262:
            case 611:
                return AppContext.getString(StringRes.uB, actorName);

            case 230:
                return AppContext.getString(StringRes.lA, actorName);

            case 240:
                return AppContext.getString(StringRes.TG, actorName);

            // Type 1202 shares the message of 270.
            case 270:
            case 1202:
                return AppContext.getString(StringRes.vi, actorName);

            case 600: {
                BoardUser actor = feed.getActivityTodo().getAssignee();
                if (actor != null) {
                    if (actor.isGroupStatusPending()) {
                        String ret = TransactionMessages.resolveTemplateVar(feed, actor.getDisplayName(), 204);
                        if (!TextUtils.isEmpty(ret)) {
                            result = AppContext.getString(StringRes.Ft, ret);
                        }
                        return result;
                    }
                    // The signed-in user gets It, which takes no name argument.
                    if (actor.isSignedInUser()) {
                        return AppContext.getString(StringRes.It);
                    }
                    String uName = DisplayNameUtils.getUserShortName(actor);
                    result = AppContext.getString(StringRes.Ft, uName);
                }
                return result;
            }

            case 602: {
                // Same pattern as in many other cases: when the feed's actor is active, the ay
                // string stands in for the actor's name.
                String uName = feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName;
                return AppContext.getString(StringRes.sI, uName);
            }

            case 604: {
                // Uses the feed's target user; without one, the message falls back to lL with the
                // actor name.
                BoardUser actor = feed.getTargetUser();
                DisplayNameUtils.getFeedTitle(feed);
                if (actor == null) {
                    return AppContext.getString(StringRes.lL, actorName);
                }
                if (actor.isSignedInUser()) {
                    return AppContext.getString(StringRes.It);
                }
                // A pending group member is named through the 204 template variable; here, unlike
                // case 600, an empty template result is still passed to Ft.
                String uName = actor.isGroupStatusPending()
                        ? TransactionMessages.resolveTemplateVar(feed, actor.getDisplayName(), 204)
                        : DisplayNameUtils.getUserShortName(actor);
                return AppContext.getString(StringRes.Ft, uName);
            }

            case 606: {
                // 606, 1206 and 1231 share the ui template and differ only in which reference of
                // the feed is turned into display text.
                String refName = ReferenceUtil.getDisplayText(feed.getTransactionReference());
                return AppContext.getString(StringRes.ui, actorName, refName);
            }

            case 607: {
                TodoItem todoItem = feed.getActivityTodo();
                long dueTime;
                if (todoItem != null) {
                    dueTime = todoItem.getDueTime();
                } else {
                    dueTime = 0L;
                }
                String uName = feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName;
                if (dueTime == 0L) {
                    return AppContext.getString(StringRes.eF, uName);
                }
                String dueText;
                if (DateFormatter.isEmpty(dueTime)) {
                    dueText = AppContext.getString(StringRes.qG);
                } else {
                    dueText = TimeFormatter.format(dueTime, false);
                }
                // An active actor gets Qy with only the date, anyone else gets HK with the actor
                // name and the date.
                return feed.isActorActive() ? AppContext.getString(StringRes.Qy, dueText)
                        : AppContext.getString(StringRes.HK, actorName, dueText);
            }

            case 608: {
                String uName = feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName;
                return AppContext.getString(StringRes.YH, uName);
            }

            case 609: {
                String uName = feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName;
                return AppContext.getString(StringRes.YI, uName);
            }

            case 610: {
                // Unlike 607, there is no separate check for zero; DateFormatter.isEmpty alone
                // picks the undated nt or the dated lt.
                long dueTime = feed.getTodoDueDate();
                return DateFormatter.isEmpty(dueTime) ? AppContext.getString(StringRes.nt)
                        : AppContext.getString(StringRes.lt, TimeFormatter.format(dueTime, false));
            }

            // Types 801 to 806 map one-to-one onto strings; all but 804 take the actor name.
            case 801:
                return AppContext.getString(StringRes.Ei, actorName);
            case 802:
                return AppContext.getString(StringRes.KF, actorName);
            case 803:
                return AppContext.getString(StringRes.XB, actorName);
            case 804:
                return AppContext.getString(StringRes.Bi);
            case 805:
                return AppContext.getString(StringRes.LA, actorName);
            case 806:
                return AppContext.getString(StringRes.Ci, actorName);

            // Signature feed: picks a sentence by the signature file's status (0, 30, 40 or 20);
            // any other status, and a missing file, give "". The signer name is the ay string when
            // the actor is active.
            case 1200: {
                String signerName;
                if (feed.isActorActive()) {
                    signerName = AppContext.getString(StringRes.ay);
                } else {
                    signerName = actorName;
                }
                Binder2 signatureFile = feed.getFeedSignatureFile();
                if (signatureFile == null) {
                    Log.e("BinderFlowUtil", "feed get signature file is null");
                    return result;
                }
                int status = signatureFile.getStatus();
                // Status 0 says something only once the feed's signee is done; otherwise the empty
                // result is returned.
                if (status == 0) {
                    if (feed.getFeedSignatureSignee().isDone()) {
                        result = AppContext.getString(StringRes.hJ, signerName);
                    }
                    return result;
                }
                if (status == 30) {
                    // Status 30 shows hJ with the signer name for a self-signed feed, and the
                    // fixed p9 string otherwise.
                    return feed.isFeedSelfSign() ? AppContext.getString(StringRes.hJ, signerName)
                            : AppContext.getString(StringRes.p9);
                }
                if (status == 40) {
                    // Status 40 uses qK with the signer name when the file lists any signees, and
                    // m9 when the list is null or empty.
                    return signatureFile.getSignees() != null && !signatureFile.getSignees().isEmpty()
                            ? AppContext.getString(StringRes.qK, signerName)
                            : AppContext.getString(StringRes.m9);
                }
                if (status != 20) {
                    return result;
                }

                // Status 20 on an owner whose transactions are disabled gives pH, built from the
                // actor name and the b9 string, and skips the signee listing.
                if (!feed.getOwner().isTransactionEnabled()) {
                    return AppContext.getString(StringRes.pH, actorName,
                            AppContext.getString(StringRes.b9));
                }

                // Ordered signing names only the first signee: the signed-in user becomes yL,
                // others their full name, and a group uses the 203 template variable unless it
                // resolves to an empty string.
                if (signatureFile.isSignByOrder()) {
                    User user = signatureFile.getSignees().get(0).getActor();
                    String uName = user.isSignedInUser() ? AppContext.getString(StringRes.yL)
                            : DisplayNameUtils.getFullName(user);
                    if (user.isGroup()) {
                        String ret = TransactionMessages.resolveTemplateVar(feed, user.getDisplayName(), 203);
                        if (!TextUtils.isEmpty(ret)) {
                            uName = ret;
                        }
                    }
                    return AppContext.getString(StringRes.d9, uName);
                }

                // Unordered signing collects all signee users and notes whether the signed-in user
                // is anywhere among them. For signees X, the signed-in user and Y, enabled becomes
                // true, so the first user X is shown as yL rather than by name, unless X is a
                // group whose template name is not empty.
                List<Submission> signees = signatureFile.getSignees();
                List<User> users = new ArrayList<>();
                boolean enabled = false;
                for (Submission s : signees) {
                    User u = s.getActor();
                    users.add(u);
                    if (u.isSignedInUser()) {
                        enabled = true;
                    }
                }

                // Lh is kept only when there are no signees; a non-empty list always overwrites
                // it.
                String uName = AppContext.getString(StringRes.Lh);
                if (!users.isEmpty()) {
                    User user = users.get(0);
                    String fallbackName = enabled ? AppContext.getString(StringRes.yL)
                            : DisplayNameUtils.getFullName(user);
                    if (user.isGroup()) {
                        uName = TransactionMessages.resolveTemplateVar(feed, user.getDisplayName(), 203);
                        if (TextUtils.isEmpty(uName)) {
                            uName = fallbackName;
                        }
                    } else {
                        uName = fallbackName;
                    }
                }

                // The count picks the plural form: 0 or 1 signees give d9, 2 give i9, and more
                // give f9 with the number of others, e.g. 4 signees pass 3.
                if (users.size() <= 1) {
                    return AppContext.getString(StringRes.d9, uName);
                }
                if (users.size() == 2) {
                    return AppContext.getString(StringRes.i9, uName);
                }
                return AppContext.getString(StringRes.f9, uName, users.size() - 1);
            }

            case 1201:
                return AppContext.getString(StringRes.sB, actorName);

            case 1204: {
                Binder2 signatureFile = feed.getFeedSignatureFile();
                long dueTime;
                if (signatureFile != null) {
                    dueTime = signatureFile.getDueTime();
                } else {
                    dueTime = 0L;
                }
                String uName = feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName;
                if (dueTime == 0L) {
                    return AppContext.getString(StringRes.eF, uName);
                }
                String dueText;
                if (DateFormatter.isEmpty(dueTime)) {
                    dueText = AppContext.getString(StringRes.qG);
                } else {
                    dueText = TimeFormatter.format(dueTime, false);
                }
                return feed.isActorActive() ? AppContext.getString(StringRes.Qy, dueText)
                        : AppContext.getString(StringRes.HK, actorName, dueText);
            }

            case 1205: {
                // A missing signature file leaves dueTime at 0, which is passed to
                // DateFormatter.isEmpty like any other value.
                long dueTime = 0L;
                Binder2 signatureFile = feed.getFeedSignatureFile();
                if (signatureFile != null) {
                    dueTime = signatureFile.getDueTime();
                }
                return DateFormatter.isEmpty(dueTime) ? AppContext.getString(StringRes.w9)
                        : AppContext.getString(StringRes.t9, TimeFormatter.format(dueTime, false));
            }

            case 1206: {
                // Same ui template as 606, built from the signature reference.
                String refName = ReferenceUtil.getDisplayText(feed.getSignatureReference());
                return AppContext.getString(StringRes.ui, actorName, refName);
            }

            case 1207: {
                String uName = feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName;
                return AppContext.getString(StringRes.nI, uName);
            }

            // Follows the status-20 listing of 1200 without the owner check or the status switch,
            // and the ordered branch here does not resolve group names. A missing file returns "".
            case 1208: {
                Binder2 signatureFile = feed.getFeedSignatureFile();
                if (signatureFile != null) {
                    if (signatureFile.isSignByOrder()) {
                        User user = signatureFile.getSignees().get(0).getActor();
                        String uName = user.isSignedInUser() ? AppContext.getString(StringRes.yL)
                                : DisplayNameUtils.getFullName(user);
                        return AppContext.getString(StringRes.d9, uName);
                    }

                    List<Submission> signees = signatureFile.getSignees();
                    List<User> users = new ArrayList<>();
                    boolean enabled = false;
                    for (Submission s : signees) {
                        User u = s.getActor();
                        users.add(u);
                        if (u.isSignedInUser()) {
                            enabled = true;
                        }
                    }
                    // get(0) is read before any size check, so the count branches below are
                    // reached only with at least one user.
                    User user = users.get(0);
                    String uName;
                    if (enabled) {
                        uName = AppContext.getString(StringRes.yL);
                    } else {
                        uName = DisplayNameUtils.getFullName(user);
                    }

                    if (user.isGroup()) {
                        String ret = TransactionMessages.resolveTemplateVar(feed, user.getDisplayName(), 203);
                        if (!TextUtils.isEmpty(ret)) {
                            uName = ret;
                        }
                    }

                    // With at least one user, exactly 1 gives d9, 2 give i9, and 3 or more give f9
                    // with size minus one.
                    if (users.size() == 1) {
                        result = AppContext.getString(StringRes.d9, uName);
                    } else if (users.size() == 2) {
                        result = AppContext.getString(StringRes.i9, uName);
                    } else {
                        result = AppContext.getString(StringRes.f9, uName, users.size() - 1);
                    }
                }
                return result;
            }

            case 1209: {
                String uName = feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName;
                return AppContext.getString(StringRes.TI, uName, TransactionMessages.getReferenceName(feed));
            }

            case 1213:
            case 1235: {
                String transactionName;
                BoardUser initiator;
                // 1213 names the transaction by the b9 string and takes the initiator from the
                // signature file's editor; 1235 reads both from the feed's transaction and
                // activity transaction.
                if (feedType == 1213) {
                    transactionName = AppContext.getString(StringRes.b9);
                    initiator = feed.getFeedSignatureFile().getEditor();
                } else {
                    Transaction transaction = feed.getTransaction();
                    // Kind 77 has the fixed mx name; other kinds are named by BinderActionUtil.
                    if (transaction.getKind() == 77) {
                        transactionName = AppContext.getString(StringRes.mx);
                    } else {
                        transactionName = BinderActionUtil.getTransactionName(transaction, false);
                    }
                    initiator = feed.getActivityTransaction().getInitiator();
                }
                // A null initiator falls through to qu, the same message as any initiator other
                // than the signed-in user.
                if (initiator != null && initiator.isSignedInUser()) {
                    result = AppContext.getString(StringRes.tu, transactionName);
                } else {
                    result = AppContext.getString(StringRes.qu, transactionName);
                }
                return result;
            }

            case 1214:
            case 1236:
            case 1301: {
                BoardUser actor = feed.getActor();
                String uName = actor != null && actor.isSignedInUser() ? AppContext.getString(StringRes.ay)
                        : DisplayNameUtils.getFullName(actor);
                return AppContext.getString(StringRes.Yv, uName);
            }

            case 1215: {
                String uName = feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName;
                // getTransFeedContent also handles 1215 but passes the reference name where this
                // passes the b9 string, so the text depends on which method the caller uses.
                return AppContext.getString(StringRes.WK, uName, AppContext.getString(StringRes.b9));
            }

            case 1231: {
                String refName = ReferenceUtil.getDisplayText(feed.getTodoReference());
                return AppContext.getString(StringRes.ui, actorName, refName);
            }

            case 1331: {
                // Workflow step change: the step type picks a pair of strings, one for an updated
                // step and one for an added step, and the feed's update action picks between them.
                String uName = actorName;
                if (feed.isActorActive()) {
                    uName = AppContext.getString(StringRes.ay);
                }
                int stepType = feed.getWorkflowStep().getType();
                String workflowUpdateAction = feed.getWorkflowUpdateAction();

                // string resources for an updated step and for an added step
                int updateRes;
                int addRes;
                // Types 60 and 74 share one pair; some entries reuse resources from other feed
                // types, such as sI from 602 and nI from 1207.
                switch (stepType) {
                    case 60:
                    case 74:
                        updateRes = StringRes.sI;
                        addRes = StringRes.uH;
                        break;
                    case 30:
                        updateRes = StringRes.oI;
                        addRes = StringRes.qH;
                        break;
                    case 31:
                        updateRes = StringRes.rI;
                        addRes = StringRes.tH;
                        break;
                    case 20:
                        updateRes = StringRes.pI;
                        addRes = StringRes.rH;
                        break;
                    case 40:
                        updateRes = StringRes.kI;
                        addRes = StringRes.mH;
                        break;
                    case 41:
                        updateRes = StringRes.jI;
                        addRes = StringRes.lH;
                        break;
                    case 50:
                        updateRes = StringRes.nI;
                        addRes = StringRes.oH;
                        break;
                    case 70:
                        updateRes = StringRes.mI;
                        addRes = StringRes.nH;
                        break;
                    case 72:
                        updateRes = StringRes.qI;
                        addRes = StringRes.sH;
                        break;
                    default:
                        // Unlisted step types return the factory text straight away, before the
                        // update action is looked at, so the same text serves both actions.
                        return ActionTypeFactory.instance.forStepType(FeedType.fromValue(stepType))
                                .build(MepClientInternal.getApplication(), feed).getText();
                }
                // TextUtils.equals accepts null, so a null or unrecognized action matches neither
                // constant and returns "".
                if (TextUtils.equals(workflowUpdateAction, "UPDATE_STEP")) {
                    return AppContext.getString(updateRes, uName);
                }
                if (TextUtils.equals(workflowUpdateAction, "ADD_STEP")) {
                    result = AppContext.getString(addRes, uName);
                }
                return result;
            }

            case 1400: {
                // Reassignment: the previous and new assignee names come from TransactionMessages,
                // and the reassigned object's type string picks the template that takes both.
                String from = TransactionMessages.getReassignFromName(MepClientInternal.getApplication(), feed);
                String to = TransactionMessages.getReassignToName(MepClientInternal.getApplication(), feed);
                String todoType = feed.getReassignObjectType();

                switch (todoType) {
                    case "launch_web_app":
                        return AppContext.getString(StringRes.GH, from,
                                to);
                    case "form":
                        return AppContext.getString(StringRes.FH, from,
                                to);
                    case "todo":
                    case "transaction_todo":
                        return AppContext.getString(StringRes.IH, from,
                                to);
                    case "acknowledge":
                        return AppContext.getString(StringRes.AH, from,
                                to);
                    case "signature":
                        return AppContext.getString(StringRes.DH, from,
                                to);
                    case "approval":
                        return AppContext.getString(StringRes.BH, from,
                                to);
                    case "meet_request":
                        return AppContext.getString(StringRes.HH, from,
                                to);
                    case "file_request":
                        return AppContext.getString(StringRes.EH, from,
                                to);
                    default:
                        // Unlisted object types are looked up with TaskType.find and the factory
                        // builds the text for this feed.
                        return ActionTypeFactory.instance.
                                forTaskType(TaskType.find(todoType)).
                                build(MepClientInternal.getApplication(), feed).
                                getText();
                }
            }

            default:
                return result;
        }
    }


    /**
     * Returns the sentence for transaction feeds. Unlike getFeedContent, the actor name comes from
     * TransactionMessages.getActorName and is looked up inside each case that needs it; types
     * without a case return "".
     */
    public static String getTransFeedContent(Feed feed) {
        String result = "";

        switch (feed.getFeedType()) {

            case 1215:
            case 1237: {
                String actorName = TransactionMessages.getActorName(feed);
                String uName = feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName;
                return AppContext.getString(StringRes.WK, uName, TransactionMessages.getReferenceName(feed));
            }

            case 1220:
            case 1232: {
                // The created message is chosen by TransactionMessages from the transaction kind
                // with template variable 204; a missing transaction gives "".
                Transaction transaction = feed.getTransaction();
                if (transaction != null) {
                    return TransactionMessages.getCreatedMessage(MepClientInternal.getApplication(),
                            transaction.getKind(), feed, 204);
                }
                return "";
            }

            case 1225: {
                Transaction transaction = feed.getTransaction();
                if (transaction == null) {
                    // A missing transaction is logged as a warning and yields "" instead of a
                    // sentence.
                    Log.w("###", "getTransFeedContent: invalid transaction!");
                    return "";
                }

                // uName is used only for kind 0; non-zero kinds return the status message from
                // TransactionMessages without it.
                String uName = TransactionMessages.getActorName(feed);
                if (feed.isActorActive()) {
                    uName = AppContext.getString(StringRes.ay);
                }
                if (transaction.getKind() != 0) {
                    return TransactionMessages.getStatusMessage(feed, 204);
                }
                // Kind 0 joins name and status text with one space: actor A with status text S
                // gives "A S".
                return String.format("%1$s %2$s", uName, TransactionMessages.getStatusText(feed));
            }

            case 1227: {
                // Expiration message per transaction kind; a missing transaction returns the empty
                // result.
                Transaction transaction = feed.getTransaction();
                if (transaction != null) {
                    final int type = transaction.getKind();

                    long expireTime = feed.getTransactionExpirationDate();
                    // hasExp holds the isEmpty result, so true selects the variant without a date
                    // and false the variant that takes the formatted date.
                    boolean hasExp = DateFormatter.isEmpty(expireTime);
                    if (!hasExp) {
                        // The formatted date is parked in result first and then passed as the
                        // argument of the kind's dated template below.
                        result = TimeFormatter.format(expireTime, false);
                    }

                    if (type == 10) {
                        if (hasExp) {
                            result = AppContext.getString(StringRes.U1);
                        } else {
                            result = AppContext.getString(StringRes.Q1, result);
                        }
                    } else if (type == 20) {
                        if (hasExp) {
                            result = AppContext.getString(StringRes.H);
                        } else {
                            result = AppContext.getString(StringRes.D, result);
                        }
                    } else if (type == 50) {
                        if (hasExp) {
                            result = AppContext.getString(StringRes.Sc);
                        } else {
                            result = AppContext.getString(StringRes.Oc, result);
                        }
                    } else if (type == 75) {
                        if (hasExp) {
                            result = AppContext.getString(StringRes.F8);
                        } else {
                            result = AppContext.getString(StringRes.B8, result);
                        }
                    } else if (type == 77) {
                        if (hasExp) {
                            result = AppContext.getString(StringRes.Wf);
                        } else {
                            result = AppContext.getString(StringRes.Sf, result);
                        }
                    } else {
                        // Other kinds overwrite any formatted date with the factory text for that
                        // kind.
                        result = ActionTypeFactory.instance.forKind(type)
                                .build(MepClientInternal.getApplication(), feed).getText();
                    }
                }
                return result;
            }

            case 1234:
                // Returns the feed's custom result as it is, with no formatting.
                return feed.getCustomResult();

            case 1222: {
                // Step-update sentence. Whether the transaction is pending for the signed-in user
                // decides between a personal message naming the actor and a message about the
                // other assignees; the state of the activity transaction is used only for kinds 10
                // and 75.
                Transaction transaction = feed.getTransaction();
                Transaction activeTransaction = feed.getActivityTransaction();
                if (transaction == null) {
                    return "";
                }
                boolean assignedMe = feed.isTransactionPending();
                String uName;
                if (feed.isActorActive()) {
                    uName = AppContext.getString(StringRes.ay);
                } else {
                    uName = TransactionMessages.getActorName(feed);
                }
                int kind = transaction.getKind();
                int state = activeTransaction.getState();

                // Kind 10: pending gives kI. Otherwise, if activated steps exist, only the first
                // is consulted: result code 200 gives E1 for a signed-in assignee or A1 for anyone
                // else, and any other code gives w1 with the assignee names. With no activated
                // steps, state 30 gives K1, state 40 gives H1, and any other state returns "".
                if (kind == 10) {
                    if (assignedMe) {
                        result = AppContext.getString(StringRes.kI, uName);
                    } else {
                        List<TransactionStep> activatedSteps = feed.getActivityTransactionSteps();
                        if (activatedSteps != null && !activatedSteps.isEmpty()) {
                            if (activatedSteps.get(0).getResultCode() == 200) {
                                if (activatedSteps.get(0).getAssignee().isSignedInUser()) {
                                    return AppContext.getString(StringRes.E1);
                                }
                                return AppContext.getString(StringRes.A1);
                            }
                            return AppContext.getString(StringRes.w1,
                                    TransactionMessages.getAssigneeNames(feed, 204));
                        }
                        if (state == 30) {
                            return AppContext.getString(StringRes.K1);
                        }
                        if (state == 40) {
                            return AppContext.getString(StringRes.H1);
                        }
                    }
                } else if (kind == 20) {
                    // Kinds 20, 50 and 77 share a shape: not pending with activated steps names
                    // the assignees, not pending without steps gives a fixed string, and pending
                    // gives the personal message with uName.
                    if (!assignedMe) {
                        if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                            return AppContext.getString(StringRes.u, TransactionMessages.getAssigneeNames(feed, 204));
                        }
                        return AppContext.getString(StringRes.z);
                    }
                    result = AppContext.getString(StringRes.jI, uName);
                } else if (kind == 50) {
                    // Kind 50 uses Ec with assignee names, Jc without steps, and pI when pending.
                    if (!assignedMe) {
                        if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                            return AppContext.getString(StringRes.Ec, TransactionMessages.getAssigneeNames(feed, 204));
                        }
                        return AppContext.getString(StringRes.Jc);
                    }
                    result = AppContext.getString(StringRes.pI, uName);
                } else if (kind == 75) {
                    // Kind 75 follows kind 10 without the result-code check: any activated steps
                    // give l8 with the names, and without steps states 30 and 40 give x8 and u8,
                    // while other states return "".
                    if (assignedMe) {
                        result = AppContext.getString(StringRes.mI, uName);
                    } else {
                        if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                            return AppContext.getString(StringRes.l8, TransactionMessages.getAssigneeNames(feed, 204));
                        }
                        if (state == 30) {
                            return AppContext.getString(StringRes.x8);
                        }
                        if (state == 40) {
                            return AppContext.getString(StringRes.u8);
                        }
                    }
                } else if (kind == 77) {
                    // Kind 77 uses ag even when steps exist, so no assignee names are shown.
                    if (!assignedMe) {
                        if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                            return AppContext.getString(StringRes.ag);
                        }
                        return AppContext.getString(StringRes.Of);
                    }
                    result = AppContext.getString(StringRes.qI, uName);
                } else {
                    // Any other kind takes its text from the factory.
                    result = ActionTypeFactory.instance.forKind(kind)
                            .build(MepClientInternal.getApplication(), feed).getText();
                }
                return result;
            }

            case 1223: {
                String actorName = TransactionMessages.getActorName(feed);
                String uName = feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName;
                // Same TI template as case 1209 of getFeedContent, with the actor named through
                // TransactionMessages.
                return AppContext.getString(StringRes.TI, uName,
                        TransactionMessages.getReferenceName(feed));
            }

            case 1229: {
                String actorName = TransactionMessages.getActorName(feed);
                return AppContext.getString(StringRes.XI,
                        feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName);
            }

            case 1230: {
                String actorName = TransactionMessages.getActorName(feed);
                // Same due-time logic as 607 and 1204, reading the transaction's expiration date:
                // 0 gives eF with no date, isEmpty gives the qG text, and otherwise the date is
                // formatted.
                long dueTime = feed.getTransactionExpirationDate();
                String uName = feed.isActorActive() ? AppContext.getString(StringRes.ay) : actorName;
                if (dueTime == 0L) {
                    return AppContext.getString(StringRes.eF, uName);
                }
                String dueText;
                if (DateFormatter.isEmpty(dueTime)) {
                    dueText = AppContext.getString(StringRes.qG);
                } else {
                    dueText = TimeFormatter.format(dueTime, false);
                }
                if (feed.isActorActive()) {
                    return AppContext.getString(StringRes.Qy, dueText);
                }
                return AppContext.getString(StringRes.HK, actorName, dueText);
            }

            default:
                return "";
        }
    }


    // Dismiss callback of the alert; intentionally does nothing.
    private static void doNothing() {
    }


    /**
     * Shows a dialog built from two resolved strings, is and gk, and the resource id J7 passed
     * unresolved; the callback is doNothing, so no code of this class runs afterwards.
     */
    public static void showAlert(Context context) {
        MXAlertDialog.showAlertDialog(context,
                context.getString(StringRes.is),
                context.getString(StringRes.gk),
                StringRes.J7,
                BinderFlowUtil::doNothing
        );
    }
}
