package annotation.tools;

/**
 * One annotation tool in the tools list: its id and whether the user has it on.
 */
public class ToolItem {
    private final int id;
    private boolean checked;

    public ToolItem(int id, boolean checked) {
        this.id = id;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
