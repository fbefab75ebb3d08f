package app.comment.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.actionobject.BaseFlowViewHolder;
import app.model2.PositionComment;

/**
 * The header row of a position comment's page (CommentFragment): holds the position comment the
 * page is about. The page's arguments give the point on the page ("x", "y") a new comment is
 * placed at.
 */
public class FeedInfo extends BaseFlowViewHolder<PositionComment> {
    private int x;
    private int y;

    public FeedInfo(Context context, View itemView, ActionListener listener) {
        super(context, itemView, listener);
    }

    public void init(Bundle args) {
        if (args != null) {
            x = args.getInt("x");
            y = args.getInt("y");
        }
    }

    public void setPositionComment(PositionComment comment) {
        bindItem(comment);
    }

    /** Where on the page the comment is: its own point, or the one the page was opened at. */
    public int getX() {
        return item != null && item.getId() != null ? item.getX() : x;
    }

    public int getY() {
        return item != null && item.getId() != null ? item.getY() : y;
    }
}
