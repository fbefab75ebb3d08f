/*
 * Declares what a presenter offers a file screen: attaching existing files or local URIs to a
 * folder, adding picked or suggested media, renaming and removing feed items, and reporting
 * progress or messages, typed by SRFileView and UserBinder.
 */
package app.binder.feed;

import app.mvp.Presenter;
import android.net.Uri;
import java.util.List;
import vcard.MediaData;
import app.model2.Feed;
import app.model2.Folder;
import app.model2.UserBinder;

public interface SRFilePresenter extends Presenter<SRFileView, UserBinder> {

    void attachFiles(Folder rootFolder, List<String> fileIds);

    void setProgress(int progress);

    void removeFile(Feed feed);

    void addLocalFiles(Folder rootFolder, List<Uri> uris);

    void selectFile(MediaData.ImageData entry, Folder rootFolder);
    void attachResource(MediaData.VideoData resource, Folder rootFolder);

    void onFileRenamed(Feed feed, String newName);

    void addSuggestedFiles(List<MediaData.ImageData> selectedFiles, Folder rootFolder);

    void showMessage(String message);
}
