package variables;

import androidx.lifecycle.ViewModel;

import app.model2.Board;

/**
 * View model shared by the workspace variables screens: the workspace (board) whose variables are
 * shown and edited, set by WorkspaceVariablesActivity before its fragments are created.
 */
public class FeedInfo extends ViewModel {
    private Board board;

    public void setBoard(Board board) {
        this.board = board;
    }

    public Board getBoard() {
        return board;
    }
}
