/*
 * Starts creating and deleting a temporary binder through a team interactor obtained from
 * InteractorFactory. Creation continues in CreateTempBoardCallback, while deletion only logs its
 * outcome. TAG is shared by the callbacks' logs.
 */
package app.util2;

import com.belrazo.util.Log;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.model2.Folder;

public class TempBoardManager {

    public static final String TAG = "o1";

    /**
     * Width, height and name travel inside the callback to the later upload step.
     */
    public static void createTempBoard(Folder folder, final int width, final int height, final String name) {
        InteractorFactory.getInstance().createTeamInteractor()
                .createTempBoard(new CreateTempBoardCallback(width,height, name));
    }

    public static void deleteTempBinder() {
        InteractorFactory.getInstance().createTeamInteractor()
                .deleteTempBinder(new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.d(TAG,"delete temp binder success");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG,"delete temp binder failed");
                    }
                });
    }
}
