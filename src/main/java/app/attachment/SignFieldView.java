/*
 * A sign field chip with a field name, a leading icon and a check icon inflated into this
 * FrameLayout. setSignInfo sets the text and icon, stores the sign and fill colors, then calls
 * setEnabled. When enabled, setEnabled fills the background with the sign color and shows a check
 * icon tinted with the fill color. When disabled, it uses a fixed background and hides the check.
 * Because setEnabled reads the stored colors, they must be set before it runs, which setSignInfo
 * does.
 */
package app.attachment;

import core.AppContext;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.ColorRes2;
import app.res.Placeholders;
import app.res.DrawableIds;
import app.res.ViewIds2;
import app.res.LayoutRes;

public class SignFieldView extends FrameLayout {
    private View rootView;
    private LayoutInflater inflater;
    private TextView fieldNameView;
    private ImageView checkIcon;
    private ImageView leadingIcon;

    /**
     * Tint applied to the check icon.
     */
    private int fillColor;
    /**
     * Background fill and stroke color while enabled; getSignColor exposes it.
     */
    private int signColor;

    public SignFieldView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.inflater = LayoutInflater.from(context);
        // With this view as the root, inflate attaches the layout and returns the root, so
        // rootView is this view itself.
        this.rootView = this.inflater.inflate(LayoutRes.view_sign_field, this);
        this.checkIcon = this.rootView.findViewById(ViewIds2.check_icon);
        this.leadingIcon = this.rootView.findViewById(ViewIds2.leading_icon);
        this.fieldNameView = this.rootView.findViewById(ViewIds2.field_name);
    }


    public void setSignInfo(String signName, int iconId, int signColor, int fillColor, boolean enable) {
        if (fieldNameView != null) {
            fieldNameView.setText(signName);
        }
        if (leadingIcon != null) {
            leadingIcon.setImageResource(iconId);
        }

        // Stored before setEnabled because it builds the background and check tint from these
        // values.
        this.signColor = signColor;
        this.fillColor = fillColor;

        setEnabled(enable);
    }

    public int getSignColor() {
        return this.signColor;
    }

    public String getSignFieldName() {
        return fieldNameView.getText().toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Text and leading icon share the same enabled or disabled color.
        int textColor = AppContext.getColor(enabled ? ColorRes2.enabled_content : ColorRes2.disabled_content);
        int leadingIconColor = AppContext.getColor(enabled ? ColorRes2.enabled_content : ColorRes2.disabled_content);

        // 背景
        if (rootView != null) {
            if (enabled) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(signColor);
                // 圆角
                gd.setCornerRadius(AppContext.getDimensionPixelSize(Placeholders.border_size));
                // 边框宽度, 边框颜色
                gd.setStroke(1, signColor);
                rootView.setBackgroundDrawable(gd);
            } else {
                rootView.setBackgroundResource(DrawableIds.sign_field_disabled_bg);
            }
        }

        // check按钮
        if (checkIcon != null) {
            // INVISIBLE keeps the icon's space, so the layout does not shift when toggled.
            checkIcon.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            checkIcon.setColorFilter(fillColor);
        }

        // 图标
        if (leadingIcon != null) {
            leadingIcon.setColorFilter(leadingIconColor);
        }

        // 字段名
        if (fieldNameView != null) {
            fieldNameView.setTextColor(textColor);
        }
    }
}
