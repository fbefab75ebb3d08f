package controller;

import api.ActionResult;
import app.model2.User;

/**
 * The host app's say on whether the user may open a chat.
 */
public interface AccessChecker {
    boolean check(ActionResult chat, User user);
}
