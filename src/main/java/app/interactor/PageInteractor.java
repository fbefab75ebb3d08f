package app.interactor;

/**
 * Page and to-do operations on a board, as InteractorFactory hands them out.
 */
public interface PageInteractor extends TeamApi {
}
