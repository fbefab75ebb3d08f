package meet.share;

import java.util.List;

import app.files.FileInfo;
import app.model2.BinderPage;
import app.model2.Document2;
import app.model2.Document3;

/**
 * The in-meeting share screen's presenter: it starts with the meet board's id, takes its view,
 * shares files and pages into the meeting, and sends chat messages and files.
 */
public interface SelectionListener {

    void start(String boardId);

    void attachView(ShareView view);

    void detachView();

    void release();

    /** This user may share now (host or presenter, or participant, as the org allows). */
    boolean canShare();

    /** Shares a file of the meet board by its public view url. */
    void shareFile(String shareUrl, Document3 file, Document2 pageFile);

    void sendMessage(String text);

    void sendChatItem(FileInfo attachment);

    /** Shares the pages at that url; uploadFile: the page files are uploaded first. */
    void startShare(String url, List<BinderPage> items, boolean uploadFile);
}
