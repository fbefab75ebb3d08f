package app.workspace;

import java.util.ArrayList;
import java.util.List;

import app.interactor.BinderFolderService;
import app.interactor.ResultCallback;
import app.model2.BaseObject;
import app.model2.Board;
import app.model2.Folder;

/**
 * The folder model of a transaction's folder (a {@link app.model2.TxnFolder}): its files are those
 * the transaction references; changes of the board's files are passed on only for them.
 */
public class TxnFolderModel extends FolderModel {

    private Folder folder;

    public TxnFolderModel(Board binder, BinderFolderService.FileFolderBaseListener listener) {
        super(binder, listener);
    }

    @Override
    public boolean shouldAccept(BaseObject entity) {
        return folder != null && folder.getFiles().contains(entity);
    }

    /** Lists the folder's files and follows the board's files for changes to them. */
    @Override
    public void subscribeFiles2(Folder parent, ResultCallback<List<BaseObject>> callback) {
        folder = parent;
        super.subscribeFiles2(null, null);
        if (callback != null) {
            callback.onCompleted(parent == null ? new ArrayList<>() : new ArrayList<BaseObject>(parent.getFiles()));
        }
    }
}
