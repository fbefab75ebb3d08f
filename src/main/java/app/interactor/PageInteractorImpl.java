/*
 * Gives PageInteractor all its behaviour from PageViewInteractorImpl, adding none.
 */
package app.interactor;

public class PageInteractorImpl extends PageViewInteractorImpl implements PageInteractor {
}
