/*
 * Names the view type CommentPresenter drives, adding nothing to FlowDetailsView.
 */
package app.comment.ui;

import app.actionobject.FlowDetailsView;

public interface CommentView extends FlowDetailsView {
}
