package model;

import java.util.List;

import app.model2.Binder2;
import app.model2.SignatureElement;
import app.model2.Submission;

/** How far a sign file is: the signature fields of all its signees, and how many are signed. */
public class SignStatus {
    private final int completedCount;
    private final int totalCount;

    public SignStatus(int completedCount, int totalCount) {
        this.completedCount = completedCount;
        this.totalCount = totalCount;
    }

    /** The counts of the elements of the file's signee who signs here (of all its signees for one who doesn't); null without a file. */
    public static SignStatus of(Binder2 signFile) {
        if (signFile == null) {
            return null;
        }
        int completed = 0;
        int total = 0;
        List<Submission> signees = signFile.getSignees();
        Submission mine = signFile.getMySignee();
        for (Submission signee : signees) {
            if (mine != null && !mine.getId().equals(signee.getId())) {
                continue; // another signee's fields: not mine to sign
            }
            for (SignatureElement field : signee.getElements()) {
                completed += field.isSignedFromServer() ? 1 : 0; // the fields the signee has signed
            }
            total += signee.getElementsCount();
        }
        return new SignStatus(completed, total);
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
