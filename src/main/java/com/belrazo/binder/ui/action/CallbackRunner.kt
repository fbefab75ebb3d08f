/*
 * Wraps a BinderController as a no-argument function that releases the controller each time it is
 * invoked.
 */
package com.belrazo.binder.ui.action

import app.interactor.BinderController

internal class CallbackRunner(
    private val controller: BinderController,
) :
    () -> Unit {

    override fun invoke() {
        controller.release()
    }
}
