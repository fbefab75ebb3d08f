/*
 * Mutable holder for a link's URL and title plus a selection flag that callers toggle; nothing is
 * validated.
 */
package app.model2;

public class Reference {
    private String url;
    private String title;
    private boolean selected;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public void setTitle(String title) {
        this.title = title;
    }
}
