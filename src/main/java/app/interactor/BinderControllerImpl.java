/*
 * A concrete BinderController over the given Board that adds no behaviour of its own.
 */
package app.interactor;

import app.model2.Board;

public class BinderControllerImpl extends BinderController {

    public BinderControllerImpl(Board binder) {
        super(binder);
    }
}
