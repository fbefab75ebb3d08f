package app.interactor;

/**
 * This interface describe how the app update it statistics to server. It use no user token.
 */
public interface AppStatisticsInteractor {

    /**
     * Update app statistics
     *
     * @param appStats The statistics info represent by json string
     * @param callback  The call back once complete.
     */
    void updateAppStatistics2(String appStats, Callback<Boolean> callback);

}
