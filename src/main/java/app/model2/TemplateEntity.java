/*
 * Holds an org template's properties, read by key, plus a board reference that callers attach with
 * setBoard; nothing here loads that board.
 */
package app.model2;

public class TemplateEntity extends BaseObject {
    /**
     * Null until setBoard is called.
     */
    private UserBinder board;

    /** A template of the org: object = the org. */
    public void setOrgId(String orgId) {
        setObjectId(orgId);
    }

    public UserBinder getBoard() {
        return board;
    }

    public String getBinder() {
        return this.getString("binder");
    }

    public String getTemplateBoardId() {
        return this.getString("template_board_id");
    }

    public String getTemplateVariableName() {
        return this.getString("template_variable_name");
    }

    public String getTemplateBoardViewToken() {
        return this.getString("template_board_viewtoken");
    }

    public String getName() {
        return this.getString("name");
    }

    public String getOrderNum() {
        return this.getString("order_num");
    }

    public long getPictureSequence() {
        return this.getLong("picture_sequence");
    }

    @Override
    public String toString() {
        // The string form is just the name property.
        return this.getName();
    }

    public long getSequence() {
        return this.getLong("sequence");
    }

    public boolean hasBot() {
        return this.getBoolean("has_bot");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isUnassignedClientOnly() {
        return this.getBoolean("unassigned_client_only");
    }

    public void setBoard(UserBinder board) {
        this.board = board;
    }
}
