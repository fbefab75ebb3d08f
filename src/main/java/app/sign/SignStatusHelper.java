package app.sign;

import app.model2.Submission;
import app.model2.User;

/**
 * State kept while a signee of a sign file is reassigned from the e-sign flow page.
 */
public class SignStatusHelper {

    /**
     * The reassign in progress: the board and step of the sign file, the signee being reassigned
     * (non-null while a reassign runs) and the user who stands behind it now.
     */
    public static class SignStatusState {
        public String binderId;
        public String stepItemId;
        public Submission signee;
        public User signer;
    }
}
