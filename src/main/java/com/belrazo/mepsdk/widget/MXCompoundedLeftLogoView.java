package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The portal's name shown as a logo at the top of a page.
 */
public class MXCompoundedLeftLogoView extends TextView {

    public MXCompoundedLeftLogoView(Context context) {
        this(context, null);
    }

    public MXCompoundedLeftLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextSize(20);
    }

    /**
     * Shows text (the portal's domain or name) as the logo; compact shows it smaller, visible
     * decides whether the logo shows at all.
     */
    public void setupLogo(boolean compact, boolean visible, String text) {
        setText(text);
        setTextSize(compact ? 14 : 20);
        setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Shows the org's logo for account in color. This view draws the logo as text, so the org's
     * name stands for the image at source; with neither, the logo is hidden.
     */
    public void showLogo(String source, int color, app.model2.AccountEntity account) {
        String name = account != null ? account.getOrgDisplayName() : null;
        setTextColor(color);
        setupLogo(false, !android.text.TextUtils.isEmpty(source) || !android.text.TextUtils.isEmpty(name), name);
    }
}
