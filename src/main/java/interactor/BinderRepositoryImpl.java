package interactor;

import app.interactor.BinderController;

/**
 * The binder repository the content library makes with no argument: a BinderController whose
 * board is set by loadBinder.
 */
public class BinderRepositoryImpl extends BinderController {
}
