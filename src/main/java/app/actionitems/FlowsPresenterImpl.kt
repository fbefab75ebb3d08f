package app.actionitems

/** The flows presenter under its implementation's name. */
typealias FlowsPresenterImpl = FlowsPresenter
