/*
 * Gives ChatInteractor callers ACDChannelListInteractor's channel behaviour, adding no code.
 */
package app.interactor;

public class ChatInteractorImpl extends ACDChannelListInteractor implements ChatInteractor {
}
