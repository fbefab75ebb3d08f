package app.interactor;

/**
 * Uploads files (by local path or by URI) into a board's folder, as InteractorFactory hands it out.
 */
public interface VoiceInteractor extends FileInteractor {
}
