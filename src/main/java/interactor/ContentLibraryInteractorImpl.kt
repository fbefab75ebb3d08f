package interactor

import app.interactor.UserBinderInteractorImpl

/**
 * ContentLibraryInteractor through the user's binder requests.
 */
class ContentLibraryInteractorImpl : UserBinderInteractorImpl(), ContentLibraryInteractor
