package app.data;

import app.interactor.AppSession;
import app.model2.ChatConfig;

/**
 * The signed-in user's data as the term download reads it.
 */
public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public ChatConfig getCurrentUser() {
        return AppSession.getInstance().getCurrentUser();
    }
}
