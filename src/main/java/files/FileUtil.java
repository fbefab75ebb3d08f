package files;

import app.model2.Submission;
import app.model2.User;

/**
 * Rules about board files and their e-sign submissions.
 */
public class FileUtil {

    /** The signee is the signed-in user and has not submitted yet. */
    public static boolean isMyTurnToSign(Submission signee) {
        User actor = signee == null ? null : signee.getActor();
        return actor != null && actor.isCurrentUser() && !signee.isSubmitted() && !signee.isDone();
    }
}
