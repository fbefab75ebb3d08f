package app.interactor;

/**
 * The binder controller InteractorFactory.createBinderInteractor hands out.
 */
public class BinderInteractorImpl extends BinderController {
}
