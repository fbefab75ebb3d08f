/*
 * Middle step of the temporary board flow. Once the whiteboard file exists, it uploads a file into
 * the board using the width, height and name held by CreateTempBoardCallback. It passes the
 * importer to SubscribeCallback, which releases it when the upload ends.
 */
package app.util2;

import com.belrazo.util.Log;

import java.util.List;

import app.interactor.FileImportInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.Document2;

class WhiteboardFileCallback implements ResultCallback<List<Document2>> {

    final CreateTempBoardCallback outer;
    final Board board;

    WhiteboardFileCallback(CreateTempBoardCallback createTempBoardCallback, Board board) {
        this.outer = createTempBoardCallback;
        this.board = board;
    }

    @Override
    public void onCompleted(List<Document2> files) {
        // The created file list is not read; each completion makes a new importer bound to the
        // board.
        FileImportInteractorImpl fileImportInteractor = new FileImportInteractorImpl();
        fileImportInteractor.setBinder(board);
        CreateTempBoardCallback w = outer;
        fileImportInteractor.uploadFile(null, w.width, w.height, w.name,
                false, null, new SubscribeCallback(this, fileImportInteractor));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(TempBoardManager.TAG,"createWhiteboardFile, errorCode={}, message={}",errorCode, message);
    }

}
