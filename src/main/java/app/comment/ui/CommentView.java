package app.comment.ui;

import app.mvp.BaseView;

/**
 * Declares nothing of its own. Every method the presenter calls on it comes from BaseView.
 */
public interface CommentView extends BaseView {
}
