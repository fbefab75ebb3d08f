/*
 * Takes all its behaviour from FileImportInteractorImpl and adds nothing.
 */
package app.interactor;

public class VoiceInteractorImpl extends FileImportInteractorImpl implements VoiceInteractor {
}
