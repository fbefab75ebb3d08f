/*
 * Handles the result of creating a temporary binder. It builds a Board for the new binder id and
 * arranges for the first created file to open once its content reports status 0. It then asks for
 * a whiteboard file, whose result goes to WhiteboardFileCallback. The width, height and name are
 * not used here; WhiteboardFileCallback reads them from this object for the later upload.
 */
package app.util2;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.util.Log;

import java.util.List;

import core.AppContext;
import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderFolderService;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.Document2;
import app.model2.UserBinder;

class CreateTempBoardCallback implements ResultCallback<UserBinder> {

    final int width;
    final int height;
    final String name;

    CreateTempBoardCallback(int width,int height,String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    @Override
    public void onCompleted(final UserBinder binder) {
        Board board = new Board();
        board.setBinderId(binder.getId());
        AttachmentManagerImpl attachmentManager = new AttachmentManagerImpl();
        attachmentManager.init(board, new BinderFolderService.BinderFileFolderListener() {
            @Override
            public void onFilesCreated(List<Document2> list) {
                // Only the first file in the list is checked, and the attachment manager is
                // cleaned up only after that file has been opened.
                Document2 file = list.get(0);
                if (file != null && file.getContent() != null && file.getContent().getStatus() == 0) {
                    Navigator.openFile(AppContext.getAppContext(), board, file, true);
                    if (attachmentManager != null) {
                        attachmentManager.cleanup();
                    }
                }
            }
        }, null);
        attachmentManager.createWhiteboardFile(null, new WhiteboardFileCallback(this, board));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(TempBoardManager.TAG,"createTempBoard, errorCode={}, message={}",errorCode, message);
    }
}
