package app.model2;

import android.text.TextUtils;

import java.util.List;

/**
 * A feed (an activity entry) of a board, as the chat, the timeline and the action screens read it:
 * everything {@link FeedInfo} reads, plus the derived facts those screens ask for.
 * object = the board, id = the feed item.
 */
public class Feed extends FeedInfo {

    public Feed() {
    }

    public Feed(String objectId, String id) {
        this();
        setObjectId(objectId);
        setId(id);
    }

    public String getFeedId() {
        return getId();
    }

    public String getBinder() {
        return getObjectId();
    }

    public int getType() {
        return getFeedType();
    }

    /** The actor is an active member (not deactivated, disabled or deleted). */
    public boolean isActorActive() {
        User actor = getActor2();
        return actor != null && !TextUtils.isEmpty(actor.getId()) && actor.isActive();
    }

    public boolean isSentFromMyself() {
        return isActorMyself();
    }

    public boolean isFromMe() {
        return isActorMyself();
    }

    public String getActorName() {
        User actor = getActor2();
        return actor == null ? "" : actor.getDisplayName();
    }

    /** The transaction this feed is about is still waiting (not yet started or in progress). */
    public boolean isTransactionPending() {
        int status = getTransactionStatus();
        return status == 10 || status == 20;
    }

    public List<Transaction.TransactionStep> getSteps() {
        Transaction transaction = getTransaction();
        return transaction == null ? null : transaction.getSteps();
    }
}
