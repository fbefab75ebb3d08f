/*
 * Models one signee on a signature file: stored fields are read by key, while originator,
 * position, lock, note and dirty flags live only on this object. getActor resolves the stored
 * actor id to a board user when one matches, falling back to a plain User, and getUser,
 * getSignerUser and getCreator go through it. getElements asks the server for the signee's
 * elements, and countSignedElements counts them once. getStateForUser combines the signee's own
 * submission with the current signature's status and signing order into a small state code.
 */
package app.model2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import com.belrazo.util.StringUtils;

public class Submission extends BaseObject {
    private User originator;
    private int position;
    private int currentIndex;

    private boolean locked;
    private User lastActorUser;
    private BoardUser actor;
    private String note;
    private boolean dirty;
    private int signedElementCount = -1;

    /**
     * Builds a Board with only this object's context and searches its users by the given email or
     * user id; an empty key returns null without a lookup.
     */
    private BoardUser findActor(String actorStr) {
        if (StringUtils.isEmpty(actorStr)) {
            return null;
        }

        Board board = new Board();
        board.setContext(context);
        return board.findBoardUser(actorStr);
    }

    public int getElementsCount() {
        return super.getInt("elements_count");
    }

    public int getSubmittedElementsCount() {
        return super.getInt("submitted_elements_count");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public User getActor() {
        String actorStr = super.getString("actor");
        if (!StringUtils.isEmpty(actorStr)) {
            // The lookup runs only when the actor id changes; when the stored actor is empty, the
            // last resolved actor is returned unchanged.
            if (lastActorUser == null || !Objects.equals(lastActorUser.getId(), actorStr)) {
                lastActorUser = new User(context, actorStr);
                String str = lastActorUser.getEmail();
                // The email is preferred as the lookup key; an empty email falls back to the user
                // id.
                actor = findActor(StringUtils.isEmpty(str) ? lastActorUser.getUserId() : str);
            }
        }
        // A matching board user wins over the plain User built from the id.
        return actor == null ? lastActorUser : actor;
    }

    public String getMessage() {
        return getString("msg");
    }


    public String getOrderNumber() {
        return super.getString("order_number");
    }

    public boolean isAnonymous() {
        return super.getBoolean("is_anonymous");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public boolean isDone() {
        return isSubmitted();
    }

    public User getOriginator() {
        return originator;
    }

    /** The user who made this signee (the request's originator; the signee itself when none is known). */
    public User getCreator() {
        // With no originator set, the actor stands in as creator.
        return originator != null ? originator : getActor();
    }

    public boolean isSubmitted() {
        return super.getBoolean("is_submitted");
    }

    /** The signee still has its turn: it has not submitted yet. */
    public boolean hasTurn() {
        return !isSubmitted();
    }

    public boolean isLocked() {
        return locked;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /** The board the signee belongs to. */
    public void setOwnerId(String ownerId) {
        setObjectId(ownerId);
    }

    /** The signee this submission stands for (its id). */
    public void setElementId(String elementId) {
        setId(elementId);
    }

    public void setOriginator(User originator) {
        this.originator = originator;
    }

    public int getPosition() {
        return position;
    }

    public int countSignedElements() {
        // -1 marks not yet counted; after the first call the total is kept, and neither setDirty
        // nor the other setters reset it.
        if (signedElementCount < 0) {
            signedElementCount = 0;
            List<SignatureElement> elements = getElements();
            for (SignatureElement element : elements) {
                // Read-only elements count without a signature check; for example, one read-only,
                // one valid and one invalid element give 2.
                if (element.isReadonly()) {
                    signedElementCount++;
                } else if (element.isSignatureValid()) {
                    signedElementCount++;
                }
            }
        }
        return signedElementCount;
    }

    public List<SignatureElement> getElements() {
        List<SignatureElement> signatures = new ArrayList<>();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(id);
        request.setContext(context);
        request.addParam("property", "elements");
        // Elements are added only inside this callback, and only for a SUCCESS response carrying
        // an elements array; each gets just its id and this context.
        serviceClient.sendRequest(request, (r, e) -> {
            if (r.getStatus() == Response.ResponseStatus.SUCCESS) {
                List<ResponseData> arr = r.getData().getArray("elements");
                if (arr != null) {
                    for (ResponseData jsObj : arr) {
                        String id = jsObj.getString("id");
                        SignatureElement element = new SignatureElement();
                        element.setId(id);
                        element.setContext(context);
                        signatures.add(element);
                    }
                }
            }
        });
        return signatures;
    }

    public Binder2 getCurrentSignature() {
        String signatureId = getString("current_signature");
        if (!StringUtils.isEmpty(signatureId)) {
            // A fresh Binder2 is built on every call; an empty id gives null.
            Binder2 signature = new Binder2();
            signature.setId(signatureId);
            signature.setContext(context);
            return signature;
        }
        return null;
    }

    public int getStateForUser() {
        Binder2 signature = getCurrentSignature();

        // is not the signee yet
        if (!signature.getSignedSignees().contains(this)) {
            return 0;
        }

        // Checked before the signature's status, so a submitted signee gets 3 (nothing submitted)
        // or 4 whatever that status is.
        if (isSubmitted()) {
            // has no any signed elements
            if (getSubmittedElementsCount() == 0) {
                return 3;
            } else {
                return 4;
            }
        }

        // Status 10 yields 1 and status 40 yields 5 before signing order is looked at.
        if (signature.getStatus() == 10) {
            return 1;
        }

        if (signature.getStatus() == 40) {
            return 5;
        }

        // can sign any time
        if (!signature.isSignByOrder()) {
            return 2;
        }

        // sign by order is allowed, and current signee is this one
        if (signature.getSignee().equals(this)) {
            return 2;
        }

        // sign by order is allowed, but this is not our turn
        return 1;
    }

    /** The signee (the user who signs). */
    public User getUser() {
        return getActor();
    }

    public boolean isCompleted() {
        return isSubmitted();
    }

    public User getSignerUser() {
        return getActor();
    }

    public Binder2 getSignFile() {
        return getCurrentSignature();
    }

    public boolean getDirty() {
        return dirty;
    }

    /** The signee was taken off the file. */
    public boolean isRemoved() {
        return super.getBoolean("is_deleted");
    }
}
