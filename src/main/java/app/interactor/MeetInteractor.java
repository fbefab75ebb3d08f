package app.interactor;

/**
 * A live meeting session, as InteractorFactory hands it out.
 */
public interface MeetInteractor extends MeetSession2 {
}
