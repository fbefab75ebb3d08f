package handlers;

import core.AppContext;

/** The action handler the app installs at start. */
public class DefaultActionHandler implements AppContext.ActionHandler {
}
