package app.interactor;

import java.util.List;

import app.model2.TemplateEntity;

/**
 * Fetches the channel list of the group whose id is passed in.
 */
public interface SRChannelListInteractor {
    void retrieveChannels(String sr_channels, ResultCallback<List<TemplateEntity>> entityResultCallback);
}
