package app.link;

import android.view.View;

/**
 * A link tapped in rich text: its address, the text it shows and the view it sits in.
 */
public class LinkInfo {
    private final String url;
    private final String text;
    private final View view;

    public LinkInfo(String url, String text, View view) {
        this.url = url;
        this.text = text;
        this.view = view;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public View getView() {
        return view;
    }
}
