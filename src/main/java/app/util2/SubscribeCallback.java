/*
 * Final step of the temporary board flow: releases the file import interactor once its upload
 * reports completion or an error, and logs errors under the TempBoardManager tag.
 */
package app.util2;

import com.belrazo.util.Log;

import app.interactor.FileImportInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Document2;

class SubscribeCallback implements ResultCallback<Document2> {

    final WhiteboardFileCallback outer;
    final FileImportInteractorImpl importer;

    SubscribeCallback(WhiteboardFileCallback whiteboardFileCallback, FileImportInteractorImpl fileImportInteractor) {
        this.outer = whiteboardFileCallback;
        this.importer = fileImportInteractor;
    }

    @Override
    public void onCompleted(Document2 file) {
        // The completed document is not read; the importer is released in either case.
        if (importer != null) {
            importer.release();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(TempBoardManager.TAG,"subscribeSubFiles, errorCode={}, message={}",errorCode, message);
        if (importer != null) {
            importer.release();
        }
    }
}
