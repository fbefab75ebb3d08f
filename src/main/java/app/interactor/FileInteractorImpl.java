/*
 * Declares no members of its own, so all of its behavior comes from FileImportInteractorImpl.
 */
package app.interactor;

public class FileInteractorImpl extends FileImportInteractorImpl {
}
