package app.interactor;

/**
 * The chat channels of the current org, as InteractorFactory hands them out.
 */
public interface ChatInteractor extends ChannelService {
}
