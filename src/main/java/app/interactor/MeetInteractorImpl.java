/*
 * Adds nothing of its own; it gives LiveSessionInteractor the MeetInteractor type.
 */
package app.interactor;

public class MeetInteractorImpl extends LiveSessionInteractor implements MeetInteractor {
}
