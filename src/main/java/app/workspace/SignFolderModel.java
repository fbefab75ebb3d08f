package app.workspace;

import java.util.ArrayList;
import java.util.List;

import app.interactor.ResultCallback;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;

/**
 * The folder model of a signature file's folder (a {@link app.model2.SignFolder}): its "folders"
 * are the pages of the file it holds.
 */
public class SignFolderModel extends FolderModel {

    public SignFolderModel(Board binder) {
        super(binder, null);
    }

    @Override
    public void listFolders(Folder parent, ResultCallback<List<BinderPage>> callback) {
        List<BinderPage> pages = new ArrayList<>();
        if (parent != null) {
            for (Document2 file : parent.getFiles()) {
                if (file instanceof Binder2) {
                    pages.addAll(((Binder2) file).getPages());
                }
            }
        }
        if (callback != null) {
            callback.onCompleted(pages);
        }
    }
}
