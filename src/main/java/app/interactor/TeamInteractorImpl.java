/*
 * Takes all TeamInteractor behaviour from UserBinderInteractorImpl, plus the interface's
 * forwarding defaults.
 */
package app.interactor;

public class TeamInteractorImpl extends UserBinderInteractorImpl implements TeamInteractor {
}
