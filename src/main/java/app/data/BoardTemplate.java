/*
 * Holds the values a new flow step is built from in one immutable object: the constructor takes
 * all ten values in a fixed order and each getter hands its field back unchanged, with no checks
 * or defaults, so any null argument stays null.
 */
package app.data;

import app.model2.Binder2;
import app.model2.Transaction;
import app.model2.User;

/**
 * The template a new flow step (an action, a signature) is made from: the template board with its
 * view token, the signature file or transaction to copy, and who prepares it.
 */
public class BoardTemplate {
    private final String boardId;
    private final String viewToken;
    private final String templateBoardId;
    /**
     * The signature file and the transaction are both stored as given; nothing here requires one
     * or the other to be set.
     */
    private final Binder2 signatureFile;
    private final Transaction transaction;
    private final String customData;
    private final String subType;
    private final boolean preparationEnabled;
    private final User editor;
    private final boolean declineEnabled;

    /**
     * Arguments are positional, and three Strings come first in a row (board id, view token,
     * template board id), so a swapped pair still compiles and goes unnoticed; callers must keep
     * this order, as with the two booleans split by the editor.
     */
    public BoardTemplate(String boardId, String viewToken, String templateBoardId, Binder2 signatureFile,
                         Transaction transaction, String customData, String subType, boolean preparationEnabled,
                         User editor, boolean declineEnabled) {
        this.boardId = boardId;
        this.viewToken = viewToken;
        this.templateBoardId = templateBoardId;
        this.signatureFile = signatureFile;
        this.transaction = transaction;
        this.customData = customData;
        this.subType = subType;
        this.preparationEnabled = preparationEnabled;
        this.editor = editor;
        this.declineEnabled = declineEnabled;
    }

    public String getBoardId() {
        return boardId;
    }

    public String getViewToken() {
        return viewToken;
    }

    public String getTemplateBoardId() {
        return templateBoardId;
    }

    public Binder2 getSignatureFile() {
        return signatureFile;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public String getCustomData() {
        return customData;
    }

    public String getSubType() {
        return subType;
    }

    public boolean isPreparationEnabled() {
        return preparationEnabled;
    }

    public User getEditor() {
        return editor;
    }

    public boolean isDeclineEnabled() {
        return declineEnabled;
    }
}
