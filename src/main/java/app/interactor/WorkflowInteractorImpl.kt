/*
 * A concrete WorkflowInteractor that adds and overrides nothing.
 */
package app.interactor

class WorkflowInteractorImpl : WorkflowInteractor()
